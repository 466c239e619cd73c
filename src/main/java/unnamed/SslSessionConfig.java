package unnamed;

/**
 * Options of one SslTunnel. The app opens its tunnels with the defaults, so none are set here.
 */
public class SslSessionConfig {
}
