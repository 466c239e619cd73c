/*
 * Turns a VPN error state into a small integer: a switch over the enum returns 0 to 12 for the
 * thirteen named states, and context is never read.
 */
package unnamed;

import android.content.Context;

import org.melrera.linkvpn.logic.VpnStateService;

/**
 * Numbers the error states for the status report (/api/connectionLog.json "code"); 0 is a success.
 */
public final class ErrorCodes {
    public static int toCode(Context context, VpnStateService.ErrorState error) {
        // A null error throws NullPointerException, since a switch on an enum calls its ordinal().
        switch (error) {
            case NO_ERROR:
                return 0;
            case AUTH_FAILED:
                return 1;
            case PEER_AUTH_FAILED:
                return 2;
            case LOOKUP_FAILED:
                return 3;
            case UNREACHABLE:
                return 4;
            case CERTIFICATE_UNAVAILABLE:
                return 5;
            case GENERIC_ERROR:
                return 6;
            case ACQUIRE_FAIL:
                return 7;
            case VIP_EXPIRED:
                return 8;
            case PURCHASE_REQUIRED:
                return 9;
            case CHARON_START_ERROR:
                return 10;
            case TCP_CONNECT_ERROR:
                return 11;
            case JNI_LOADED_ERROR:
                return 12;
            // Any state the switch does not name gets -1, apart from 0 (success) and from 1 to 12.
            default:
                return -1;
        }
    }
}
