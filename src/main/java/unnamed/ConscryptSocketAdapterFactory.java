/*
 * Builds a Conscrypt socket adapter only when Conscrypt adapters are supported and the socket
 * itself is a Conscrypt socket; the built adapter ignores the socket.
 */
package unnamed;

import javax.net.ssl.SSLSocket;

import org.conscrypt.Conscrypt;

public final class ConscryptSocketAdapterFactory implements SocketAdapterFactory {
    @Override
    public final boolean matchesSocket(SSLSocket sslSocket) {
        return ConscryptAdapter.isSupported && Conscrypt.isConscrypt(sslSocket);
    }

    @Override
    public final h42 buildSocketAdapter(SSLSocket sslSocket) {
        return new ConscryptAdapter();
    }
}
