package unnamed;

/**
 * Stand-in for the billing library's consume listener.
 */
public interface ConsumeListener {
    void onConsumeResponse(BillingResult result, String purchaseToken);
}
