package unnamed;

/**
 * Told whether the receipt server accepted a purchase.
 */
public interface VerifySignatureCallback {
    void onVerifySignatureResponse2(boolean result, Purchase purchase);
}
