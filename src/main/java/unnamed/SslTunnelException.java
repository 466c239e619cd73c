package unnamed;

import java.io.IOException;

/**
 * A TLS record or handshake step that an SslTunnel cannot carry on with.
 */
public class SslTunnelException extends IOException {
    public SslTunnelException(String message) {
        super(message);
    }
}
