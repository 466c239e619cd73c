package unnamed;

import com.google.android.gms.internal.play_billing.zzjd;

/**
 * Out of the build (pom.xml exclude): the run() cases taken out of TaskRunnable, Play Billing
 * internals (purchase token request, async timeout logging, purchase service calls) that no job
 * reaches. The other library cases of TaskRunnable (WorkManager, Cronet, Crashlytics) were deleted.
 */
public final class TaskRunnableLibraryRoles {
    public final void run() {
        switch (kind) {
            case 1: {
                String purchaseToken = (String) first;
                // The request is submitted only when a token is present.
                if (purchaseToken != null) {
                    Message request = new Message(7);
                    request.payload = purchaseToken;
                    ((PurchaseClient) third).service.submit(request, (ConfigHandler) second);
                } else {
                    Checks.fail("Purchase token must be set");
                }
                return;
            }
            case 12: {
                Message purchaseMessage = (Message) third;
                ConfigHandler configHandler = (ConfigHandler) second;
                zzjd timeoutEvent = zzjd.EXECUTE_ASYNC_TIMEOUT;
                BillingOutcome eventLog = BillingConstants.logEvent;
                ((BillingManager) first).recordEvent(4, eventLog, timeoutEvent);
                configHandler.logEvent(eventLog, purchaseMessage.payload);
                return;
            }
            case 13:
                PurchaseService.handlePurchase((PurchaseService) first, (QueryParams) second, (QueryListener) third);
                return;
            // Every kind not listed above, including any value above 13, is handled as a request.
            default:
                PurchaseService.handleRequest((PurchaseService) first, (Message) second, (ConfigHandler) third);
        }
    }
}
