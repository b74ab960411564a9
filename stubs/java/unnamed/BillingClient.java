package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the store's billing client, which cannot be had here. It connects at once, answers
 * product details from the small catalogue below, holds no purchases and ends every purchase flow
 * unpaid (code 1). Only a test's own addPurchase call gives it a purchase: the next flow for that
 * product returns it (code 0) and queryPurchases lists it. Answers arrive on the main thread.
 */
public class BillingClient {
    // The six products, listed out of price order: id, price, description
    static final String[][] CATALOGUE = {
            {"jp.sblade_dia_10000", "¥1,220", "10000 dia"},
            {"jp.sblade_dia_3000", "¥370", "3000 dia"},
            {"jp.sblade_dia_100000", "¥12,000", "100000 dia"},
            {"jp.sblade_dia_5000", "¥610", "5000 dia"},
            {"jp.sblade_dia_50000", "¥6,100", "50000 dia"},
            {"jp.sblade_dia_30000", "¥3,680", "30000 dia"},
    };

    private final PurchasesUpdatedListener listener;
    private final List<Purchase> owned = Collections.synchronizedList(new ArrayList<>());
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingConnectionListener connectionListener) {
        ready = true;
        main.post(() -> connectionListener.onBillingSetupFinished(new BillingResult(0, "")));
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsListener detailsListener) {
        if (!ready) {
            main.post(() -> detailsListener.onSkuDetailsResponse(new BillingResult(-1, "not connected"), null));
            return;
        }
        List<SkuDetails> details = new ArrayList<>();
        for (String[] product : CATALOGUE) {
            if (params.getSkusList().contains(product[0])) {
                details.add(new SkuDetails(product[0], params.getType(), product[1], product[2]));
            }
        }
        main.post(() -> detailsListener.onSkuDetailsResponse(new BillingResult(0, ""), details));
    }

    public Purchase.PurchasesResult queryPurchases(String type) {
        return new Purchase.PurchasesResult(new ArrayList<>(owned));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (params.getSkuDetails() == null) {
            return new BillingResult(5, "unknown product");
        }
        Purchase bought = null;
        for (Purchase purchase : new ArrayList<>(owned)) {
            if (purchase.getProductId().equals(params.getSkuDetails().getSku())) {
                bought = purchase;
            }
        }
        List<Purchase> purchases = bought == null ? null : Collections.singletonList(bought);
        BillingResult result = bought == null ? new BillingResult(1, "unpaid") : new BillingResult(0, "");
        main.post(() -> listener.onPurchasesUpdated(result, purchases));
        return new BillingResult(0, "");
    }

    public void acknowledgePurchase(AcknowledgeParams params, AcknowledgeListener acknowledgeListener) {
        Purchase purchase = find(params.getPurchaseToken());
        if (purchase != null) {
            purchase.acknowledged = true;
        }
        main.post(() -> acknowledgeListener.onAcknowledgePurchaseResponse(
                new BillingResult(purchase == null ? 8 : 0, "")));
    }

    public void consumeAsync(ConsumeParams params, ConsumeListener consumeListener) {
        Purchase purchase = find(params.getPurchaseToken());
        owned.remove(purchase);
        main.post(() -> consumeListener.onConsumeResponse(
                new BillingResult(purchase == null ? 8 : 0, ""), params.getPurchaseToken()));
    }

    // For a test only: the store now holds this purchase
    public void addPurchase(Purchase purchase) {
        owned.add(purchase);
    }

    private Purchase find(String token) {
        for (Purchase purchase : new ArrayList<>(owned)) {
            if (purchase.getPurchaseToken().equals(token)) {
                return purchase;
            }
        }
        return null;
    }
}
