package unnamed;

/**
 * What BillingManager tells its screen about the connection to the billing service.
 */
public interface BillingStateListener {
    void onBillingStarted();

    void onBillingSetupFailed();

    void onBillingDisconnected();

    void onBillingIdle();
}
