/*
 * Concrete subclass of ExtensionBase with no members or overrides.
 */
package unnamed;

public final class NoOpExtension extends ExtensionBase {

}
