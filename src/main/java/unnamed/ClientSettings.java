package unnamed;

/**
 * Settings of the API's HTTP client; it holds none (see NetUtil.newClientBuilder).
 */
public class ClientSettings {
}
