package unnamed;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

/**
 * TLS contexts for the gateway tunnel: the platform's key and trust managers.
 */
public final class SslContexts {
    public static SSLContext createContext() throws GeneralSecurityException {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, null, null);
        return context;
    }
}
