/*
 * Interface that adds nothing to SettingsBase.
 */
package unnamed;

public interface SettingsInterface extends SettingsBase {
}
