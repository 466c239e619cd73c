/*
 * Sorts Cronet provider entries for selection. An entry named as the fallback provider is pushed
 * after the other, and any other pair is ordered by version.
 */
package org.chromium.net;

import java.util.Comparator;

import unnamed.ProviderEntry;

/**
 * Orders provider entries by descending version. The fallback provider always comes last.
 */
public final class a implements Comparator {
    @Override
    public final int compare(Object p1, Object p2) {
        ProviderEntry provider1 = (ProviderEntry) p1;
        ProviderEntry provider2 = (ProviderEntry) p2;

        if ("Fallback-Cronet-Provider".equals(provider1.provider.getName())) {
            return 1;
        }
        if ("Fallback-Cronet-Provider".equals(provider2.provider.getName())) {
            return -1;
        }
        // Negating the version comparison turns ascending order into descending order.
        return -CronetEngine.Builder.compareVersions(provider1.provider.getVersion(),
                provider2.provider.getVersion());
    }
}
