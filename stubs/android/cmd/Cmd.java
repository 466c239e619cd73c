// Stand-in for the Go binding cmd.Cmd (gomobile, library "gojni"): the Hysteria2 client. Its methods
// are native as in the binding; the native library is absent here, so Hy2Connection.HY2_JNI_LOADED
// stays false and the app never calls them.
package cmd;

public abstract class Cmd {
    public static native void registerVpnServiceCB(VpnServiceCB cb);

    public static native void setLogger(LoggerBridge logger);

    public static native void startSuperHy2(String configPath, ConnectionCB cb);

    public static native void closeSuperHy2();
}
