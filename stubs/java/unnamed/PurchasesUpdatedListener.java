package unnamed;

import java.util.List;

/**
 * Stand-in for the billing library's listener that hears how a purchase flow ended.
 */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
}
