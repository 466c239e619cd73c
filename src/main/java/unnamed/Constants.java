/*
 * Holds one constant, CONFIG_ENTRY, which refers to aq0.a.
 */
package unnamed;

public interface Constants {

  public static final ads_mobile_sdk.aq0 CONFIG_ENTRY = ads_mobile_sdk.aq0.a;
}
