/*
 * Subclass with no members that forwards its config to the parent constructor.
 */
package unnamed;

public final class AdSdkRequestWrapper extends ads_mobile_sdk.pp0 {
    public AdSdkRequestWrapper(ads_mobile_sdk.rp0 config) {
        super(config);
    }
}
