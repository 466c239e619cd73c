package com;

/**
 * Stand-in for the ad-network shim the app calls where an ad is loaded or shown: no ad network
 * here, so it does nothing.
 */
public final class PinkiePie {
    public static void DianePie() {
    }
}
