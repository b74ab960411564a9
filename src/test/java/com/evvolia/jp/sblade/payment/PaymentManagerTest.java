package com.evvolia.jp.sblade.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evvolia.jp.sblade.GameHost;
import com.evvolia.jp.sblade.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import unnamed.BillingConnectionListener;
import unnamed.BillingResult;
import unnamed.Purchase;
import unnamed.SkuDetails;

public class PaymentManagerTest extends GameHost {
    private PaymentManager payments() {
        return PaymentManager.getInstance(activity);
    }

    private static Purchase bought(String sku, String token, int state, boolean acknowledged) {
        return new Purchase("com.evvolia.jp.sblade", sku, token, state, acknowledged);
    }

    private static long count(String tag, String prefix) {
        return log(tag).stream().filter(message -> message.startsWith(prefix)).count();
    }

    @Test
    public void purchaseFlowThatTheStoreLeavesUnpaidFails() {
        launch();
        bridge().mainHandler.obtainMessage(24, 2, 0).sendToTarget();
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(1, bridge().isPremiumItemCodeUser);
        idle();
        assertEquals(1, count("PaymentManager", "launchBillingFlow: BillingResponse 0"));
        assertEquals(2, bridge().isPremiumItemCodeUser);
        assertEquals(0, bridge().purchaseEndFlag);
    }

    @Test
    public void outOfRangeOrDisabledPurchaseStartsNoFlow() {
        launch();
        send(24, 6, 0, null);
        assertEquals(2, bridge().isPremiumItemCodeUser);
        bridge().isPremiumItemCodeUser = 0;
        activity.paymentEnabled = false;
        send(24, 0, 0, null);
        assertEquals(2, bridge().isPremiumItemCodeUser);
        assertEquals(0, count("PaymentManager", "launchBillingFlow"));
    }

    @Test
    public void receiptCheckFailsClosedWhenTheServerCannotBeReached() throws InterruptedException {
        launch();
        Purchase purchase = bought("jp.sblade_dia_5000", "token-5000", 1, false);
        payments().billingClient.addPurchase(purchase);
        send(24, 1, 0, null);
        await(() -> bridge().isPremiumItemCodeUser == 2);
        assertEquals(1, log("PaymentManager").stream().filter(message -> message.contains("Connection refused")).count());
        assertEquals(0, bridge().purchaseEndFlag);
        assertEquals(Collections.singletonList(purchase), payments().billingClient.queryPurchases("inapp").getPurchasesList());
    }

    @Test
    public void shopPricesGoToTheEngineFromLowToHigh() {
        launch();
        assertEquals(6, payments().skuDetailsList.size());
        assertTrue(log("Engine").contains("setChargePrices(¥370|¥610|¥1,220|¥3,680|¥6,100|¥12,000)"));
    }

    @Test
    public void restoreVerifiesOnlyOwnedPurchasesThatNeedIt() throws InterruptedException {
        controller = Robolectric.buildActivity(MainActivity.class);
        PaymentManager manager = PaymentManager.getInstance(controller.get());
        manager.billingClient.addPurchase(bought("jp.sblade_dia_3000", "owned", 1, false));
        manager.billingClient.addPurchase(bought("jp.sblade_dia_5000", "pending", 2, false));
        launch();
        await(() -> bridge().isPremiumItemCodeUser == 2);
        assertEquals(1, count("PaymentManager", "VerifySignatureValidAsyncTask create()"));
        assertEquals(1, count("PaymentManager", "purchase PENDING"));

        manager.nonConsumableSkuIdList.add("jp.sblade_dia_10000");
        manager.handlePurchase(bought("jp.sblade_dia_10000", "kept", 1, true));
        manager.handlePurchase(bought("jp.sblade_dia_3000", "waiting", 2, false));
        assertEquals(1, count("PaymentManager", "VerifySignatureValidAsyncTask create()"));
    }

    @Test
    public void verifiedPurchaseIsConsumedOrAcknowledged() {
        launch();
        PaymentManager manager = payments();
        Purchase consumable = bought("jp.sblade_dia_30000", "t-30000", 1, false);
        Purchase kept = bought("jp.sblade_dia_100000", "t-100000", 1, false);
        manager.billingClient.addPurchase(consumable);
        manager.billingClient.addPurchase(kept);
        manager.nonConsumableSkuIdList.add("jp.sblade_dia_100000");

        manager.onVerifySignatureResponse2(true, consumable);
        idle();
        assertEquals(1, bridge().purchaseEndFlag);
        assertEquals(3, bridge().skuId);
        manager.onVerifySignatureResponse2(true, kept);
        idle();
        assertEquals(5, bridge().skuId);
        assertTrue(kept.isAcknowledged());
        assertEquals(Collections.singletonList(kept), manager.billingClient.queryPurchases("inapp").getPurchasesList());
        assertEquals(0, bridge().isPremiumItemCodeUser);
    }

    @Test
    public void failedConsumeOrAcknowledgeReportsFailure() {
        launch();
        PaymentManager manager = payments();
        Purchase unknown = bought("jp.sblade_dia_3000", "not-held", 1, false);
        manager.onVerifySignatureResponse2(true, unknown);
        idle();
        assertEquals(1, bridge().purchaseEndFlag);
        assertEquals(2, bridge().isPremiumItemCodeUser);

        bridge().isPremiumItemCodeUser = 0;
        manager.nonConsumableSkuIdList.add("jp.sblade_dia_3000");
        manager.onVerifySignatureResponse2(true, unknown);
        idle();
        assertEquals(2, bridge().isPremiumItemCodeUser);
    }

    @Test
    public void purchaseUpdatesFailExceptAnOwnedItem() {
        launch();
        PaymentManager manager = payments();
        BillingResult[] results = {null, new BillingResult(1, ""), new BillingResult(6, ""), new BillingResult(7, "")};
        int[] codes = {2, 2, 2, 1};
        for (int i = 0; i < results.length; i++) {
            bridge().isPremiumItemCodeUser = 1;
            manager.onPurchasesUpdated(results[i], null);
            assertEquals(codes[i], bridge().isPremiumItemCodeUser);
        }

        manager.billingClient.endConnection();
        manager.onBillingServiceDisconnected();
        manager.onPurchasesUpdated(new BillingResult(-1, ""), null);
        assertEquals(2, bridge().isPremiumItemCodeUser);
        idle();
        assertTrue(PaymentManager.isServiceConnected);
    }

    @Test
    public void setupGuardsKeepTheFirstListenersAndIdsAndWaitForDetails() {
        launch();
        PaymentManager manager = payments();
        BillingConnectionListener first = manager.connectionListener;
        manager.initialize(null, null, null);
        assertSame(first, manager.connectionListener);
        manager.setProductIdList(null);
        assertEquals(Arrays.asList(activity.skuIds), manager.productIdList);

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
        manager.billingClient.endConnection();
        manager.querySkuDetailsAsync();
        idle();
        assertSame(before, manager.skuDetailsList);
        assertEquals(1, count("Engine", "setChargePrices"));
    }
}
