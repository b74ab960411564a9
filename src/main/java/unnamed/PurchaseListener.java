package unnamed;

/**
 * Told the outcome of each purchase that PaymentManager handles.
 */
public interface PurchaseListener {
    void onPurchaseFailed();

    void onPurchaseSucceeded(Purchase purchase);
}
