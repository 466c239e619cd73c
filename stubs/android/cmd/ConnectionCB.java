// Stand-in for the Go binding interface cmd.ConnectionCB: Hysteria2 connection events.
package cmd;

public interface ConnectionCB {
    void onConnected();

    void onError(long code);

    void onFinish();
}
