package unnamed;

/**
 * Stand-in for the billing library's connection listener.
 */
public interface BillingConnectionListener {
    void onBillingSetupFinished(BillingResult result);

    void onBillingServiceDisconnected();
}
