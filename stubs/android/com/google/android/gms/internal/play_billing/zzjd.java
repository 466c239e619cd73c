package com.google.android.gms.internal.play_billing;

/**
 * Stand-in for Play Billing's internal failure reasons that the client logs.
 */
public enum zzjd {
    MISSING_RESULT_FROM_EXECUTE_ASYNC,
    EXECUTE_ASYNC_TIMEOUT
}
