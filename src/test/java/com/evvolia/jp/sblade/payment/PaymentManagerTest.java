/*
 * Tests PaymentManager inside the launched game: purchase requests sent as message 24, store
 * updates passed to onPurchasesUpdated, receipt verdicts passed to onVerifySignatureResponse, and
 * the restore on launch. Purchases are placed in the store with addPurchase and read back with
 * held(). Outcomes are read from isPremiumItemCodeUser (1 once a request is taken, 2 on failure, 0
 * after success), purchaseEndFlag, skuId and the PaymentManager log.
 */
package com.evvolia.jp.sblade.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ServiceConnection;
import android.os.Looper;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.evvolia.jp.sblade.GameHost;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

public class PaymentManagerTest extends GameHost {
    private PaymentManager payments() {
        return PaymentManager.getInstance(activity);
    }

    // A purchase as the store sends it; in its JSON, state 4 is pending and any other purchased
    private static Purchase bought(String sku, String token, int state, boolean acknowledged) {
        try {
            return new Purchase(new JSONObject().put("packageName", "com.evvolia.jp.sblade").put("productId", sku)
                    .put("purchaseToken", token).put("purchaseState", state).put("acknowledged", acknowledged)
                    .toString(), "");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    private static BillingResult answer(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    private List<Purchase> held() {
        // Queries the store through the manager's own billing client, so it shows what is still
        // held after a consume or an acknowledge.
        return payments().billingClient.queryPurchases("inapp").getPurchasesList();
    }

    private static long count(String tag, String prefix) {
        return log(tag).stream().filter(message -> message.startsWith(prefix)).count();
    }

    @Test
    public void purchaseFlowThatTheStoreLeavesUnpaidFails() {
        launch();
        // arg1 2 is the item index; running a single task shows the request taken (1) before the
        // billing flow runs.
        bridge().mainHandler.obtainMessage(24, 2, 0).sendToTarget();
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(1, bridge().isPremiumItemCodeUser);
        idle();
        // The store returns response 1 for the flow, so the code becomes 2 and purchaseEndFlag
        // stays 0.
        assertEquals(1, count("PaymentManager", "launchBillingFlow: BillingResponse 1"));
        assertEquals(2, bridge().isPremiumItemCodeUser);
        assertEquals(0, bridge().purchaseEndFlag);
    }

    @Test
    public void outOfRangeOrDisabledPurchaseStartsNoFlow() {
        launch();
        // Index 6 is past the six products, so it fails at once with 2; with paymentEnabled false,
        // index 0 fails too, and neither request starts a flow.
        send(24, 6, 0, null);
        assertEquals(2, bridge().isPremiumItemCodeUser);
        bridge().isPremiumItemCodeUser = 0;
        activity.paymentEnabled = false;
        send(24, 0, 0, null);
        assertEquals(2, bridge().isPremiumItemCodeUser);
        assertEquals(0, count("PaymentManager", "launchBillingFlow"));
    }

    @Test
    public void receiptCheckFailsClosedWhenTheServerCannotBeReached() {
        launch();
        // An owned, unacknowledged purchase goes to the receipt server; when the connection is
        // refused the check fails with 2, and the purchase stays in the store unconsumed.
        store.addPurchase("jp.sblade_dia_5000", "token-5000", 0, false);
        payments().onPurchasesUpdated(answer(0), held());
        await(() -> bridge().isPremiumItemCodeUser == 2);
        assertEquals(1, log("PaymentManager").stream().filter(message -> message.contains("Connection refused")).count());
        assertEquals(0, bridge().purchaseEndFlag);
        assertEquals("token-5000", held().get(0).getPurchaseToken());
    }

    @Test
    public void shopPricesGoToTheEngineFromLowToHigh() {
        launch();
        assertEquals(6, payments().skuDetailsList.size());
        // The engine receives all six prices in one setChargePrices call, ascending and joined
        // with |.
        assertTrue(log("Engine").contains("setChargePrices(¥370|¥610|¥1,220|¥3,680|¥6,100|¥12,000)"));
    }

    @Test
    public void restoreVerifiesOnlyOwnedPurchasesThatNeedIt() {
        // State 0 is owned and state 4 pending: on launch only the owned purchase is sent for
        // verification, and the pending one is only logged.
        store.addPurchase("jp.sblade_dia_3000", "owned", 0, false);
        store.addPurchase("jp.sblade_dia_5000", "pending", 4, false);
        launch();
        PaymentManager manager = payments();
        await(() -> bridge().isPremiumItemCodeUser == 2);
        assertEquals(1, count("PaymentManager", "VerifySignatureValidAsyncTask create()"));
        assertEquals(1, count("PaymentManager", "purchase PENDING"));

        // An acknowledged non-consumable and a pending purchase are both skipped, so the
        // verification count stays at 1.
        manager.nonConsumableSkuIdList.add("jp.sblade_dia_10000");
        manager.handlePurchase(bought("jp.sblade_dia_10000", "kept", 0, true));
        manager.handlePurchase(bought("jp.sblade_dia_3000", "waiting", 4, false));
        assertEquals(1, count("PaymentManager", "VerifySignatureValidAsyncTask create()"));
    }

    @Test
    public void verifiedPurchaseIsConsumedOrAcknowledged() {
        launch();
        PaymentManager manager = payments();
        store.addPurchase("jp.sblade_dia_30000", "t-30000", 0, false);
        store.addPurchase("jp.sblade_dia_100000", "t-100000", 0, false);
        // Listing this product as non-consumable means it is acknowledged rather than consumed.
        manager.nonConsumableSkuIdList.add("jp.sblade_dia_100000");

        List<Purchase> purchases = held();
        // A positive verdict sets purchaseEndFlag to 1 and skuId to the product's index, 3 here
        // and 5 for the second purchase.
        manager.onVerifySignatureResponse(true, purchases.get(0));
        assertEquals(1, bridge().purchaseEndFlag);
        assertEquals(3, bridge().skuId);
        manager.onVerifySignatureResponse(true, purchases.get(1));
        assertEquals(5, bridge().skuId);
        // The consumable is gone from the store and the non-consumable remains, acknowledged; on
        // success the code stays 0.
        await(() -> held().size() == 1 && held().get(0).isAcknowledged());
        assertEquals("t-100000", held().get(0).getPurchaseToken());
        assertEquals(0, bridge().isPremiumItemCodeUser);
    }

    @Test
    public void failedConsumeOrAcknowledgeReportsFailure() {
        launch();
        PaymentManager manager = payments();
        Purchase unknown = bought("jp.sblade_dia_3000", "not-held", 0, false);
        // The store does not hold this purchase, so the consume fails and reports 2; once the
        // product is listed as non-consumable, the acknowledge fails the same way.
        manager.onVerifySignatureResponse(true, unknown);
        assertEquals(1, bridge().purchaseEndFlag);
        await(() -> bridge().isPremiumItemCodeUser == 2);

        bridge().isPremiumItemCodeUser = 0;
        manager.nonConsumableSkuIdList.add("jp.sblade_dia_3000");
        manager.onVerifySignatureResponse(true, unknown);
        await(() -> bridge().isPremiumItemCodeUser == 2);
    }

    @Test
    public void purchaseUpdatesFailExceptAnOwnedItem() {
        launch();
        PaymentManager manager = payments();
        // A null result, code 1 (user cancelled) and code 6 (error) all fail with 2, while code 7
        // (item already owned) leaves the request at 1.
        BillingResult[] results = {null, answer(1), answer(6), answer(7)};
        int[] codes = {2, 2, 2, 1};
        for (int i = 0; i < results.length; i++) {
            bridge().isPremiumItemCodeUser = 1;
            manager.onPurchasesUpdated(results[i], null);
            assertEquals(codes[i], bridge().isPremiumItemCodeUser);
        }

        // The store's service goes away, as when its app is stopped
        for (ServiceConnection connection : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()) {
            // Calling onServiceDisconnected on each bound connection clears isServiceConnected;
            // code -1 then fails the request, and the manager reconnects without further calls.
            connection.onServiceDisconnected(null);
        }
        assertFalse(PaymentManager.isServiceConnected);
        manager.onPurchasesUpdated(answer(-1), null);
        assertEquals(2, bridge().isPremiumItemCodeUser);
        await(() -> PaymentManager.isServiceConnected);
    }

    @Test
    public void setupGuardsKeepTheFirstListenersAndIdsAndWaitForDetails() {
        launch();
        PaymentManager manager = payments();
        BillingClientStateListener first = manager.connectionListener;
        // A second initialize with nulls keeps the first listener, and a null id list keeps the
        // activity's skuIds.
        manager.initialize(null, null, null);
        assertSame(first, manager.connectionListener);
        manager.setProductIdList(null);
        assertEquals(Arrays.asList(activity.skuIds), manager.productIdList);

        // Without product details, a purchase request is still taken (1), but no flow starts.
        manager.skuDetailsList = null;
        send(24, 0, 0, null);
        assertEquals(1, bridge().isPremiumItemCodeUser);
        assertEquals(0, count("PaymentManager", "launchBillingFlow"));
    }

    @Test
    public void failedDetailsQueryKeepsThePreviousList() {
        launch();
        PaymentManager manager = payments();
        List<SkuDetails> before = manager.skuDetailsList;
        // With the connection ended, the details query fails, so the old list stays in place and
        // setChargePrices is not sent a second time.
        manager.billingClient.endConnection();
        manager.querySkuDetailsAsync();
        idle();
        assertSame(before, manager.skuDetailsList);
        assertEquals(1, count("Engine", "setChargePrices"));
    }
}
