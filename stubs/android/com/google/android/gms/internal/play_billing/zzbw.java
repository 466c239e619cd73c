package com.google.android.gms.internal.play_billing;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Play Billing's internal immutable list: zzk() is the empty list.
 */
public final class zzbw {
    public static List zzk() {
        return Collections.emptyList();
    }
}
