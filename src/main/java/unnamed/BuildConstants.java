/*
 * Sets DEFAULT_MODE to 0; class initialization also calls
 * StartupRegistry.instance.ensureInitialized.
 */
package unnamed;

public abstract class BuildConstants {
    public static final int DEFAULT_MODE;

    static {
        DEFAULT_MODE = 0;
        StartupRegistry.instance.ensureInitialized();
    }
}
