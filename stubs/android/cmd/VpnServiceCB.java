// Stand-in for the Go binding interface cmd.VpnServiceCB: the Go side asks the VpnService for a TUN
// descriptor and to protect its sockets.
package cmd;

public interface VpnServiceCB {
    long makeTUN();

    boolean protect(long fd);
}
