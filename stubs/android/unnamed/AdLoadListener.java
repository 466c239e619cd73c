package unnamed;

/**
 * Stand-in for the ads SDK's load callback (obfuscated into this package): told the loaded ad or
 * why none loaded.
 */
public interface AdLoadListener {
    void onAdLoaded(Object ad);

    void onAdFailedToLoad(AdLoadError error);
}
