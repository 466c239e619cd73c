/*
 * Thin subclass that passes its config straight to the superclass constructor.
 */
package unnamed;

public final class ConfigWrapper extends ads_mobile_sdk.pp0 {
    public ConfigWrapper(ads_mobile_sdk.rp0 config) {
        super(config);
    }
}
