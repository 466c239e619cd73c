package unnamed;

/**
 * Stand-in for the User Messaging Platform's ConsentRequestParameters: the app sends the defaults.
 */
public class ConsentParams {
}
