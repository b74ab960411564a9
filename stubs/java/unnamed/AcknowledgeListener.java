package unnamed;

/**
 * Stand-in for the billing library's acknowledge listener.
 */
public interface AcknowledgeListener {
    void onAcknowledgePurchaseResponse(BillingResult result);
}
