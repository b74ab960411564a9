package unnamed;

import java.util.List;

/**
 * Stand-in for the billing library's purchase. State 1 is purchased, 2 pending.
 */
public class Purchase {
    private final String packageName;
    private final String productId;
    private final String purchaseToken;
    private final int purchaseState;
    boolean acknowledged;

    public Purchase(String packageName, String productId, String purchaseToken, int purchaseState, boolean acknowledged) {
        this.packageName = packageName;
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
        this.acknowledged = acknowledged;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getProductId() {
        return productId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchasesList;

        public PurchasesResult(List<Purchase> purchasesList) {
            this.purchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
