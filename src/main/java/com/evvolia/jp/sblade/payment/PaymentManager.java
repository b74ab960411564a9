/*
 * Wraps the Play Billing client so that in-app products can be listed, bought, checked against a
 * remote receipt server, and then consumed or acknowledged. The calls must come in order:
 * initialize opens the connection, onBillingSetupFinished marks it ready, querySkuDetailsAsync
 * caches product details, and purchaseSku starts a purchase from that cache. Each completed
 * purchase, whether it arrives in onPurchasesUpdated or comes back from queryPurchases, goes
 * through handlePurchase. From there a background task posts it to the verifier, and
 * onVerifySignatureResponse either acknowledges it (non-consumable SKUs) or consumes it. Readiness
 * is held in static flags that every method checks first.
 */
package com.evvolia.jp.sblade.payment;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

/**
 * Acts as its own purchase-update, connection-state and verification callback, so every billing
 * event passes through this object before the optional outside listeners see it.
 */
public class PaymentManager
implements PurchasesUpdatedListener, BillingClientStateListener,
 VerifySignatureCallback
{
    /**
     * Built once in the constructor, with this object as the listener for purchase updates.
     */
    public BillingClient billingClient;
    public List<String> productIdList = new ArrayList<>();
    /**
     * SKUs in this list are acknowledged rather than consumed after verification; initialize
     * clears it, so entries must be added after initialize.
     */
    public List<String> nonConsumableSkuIdList = new ArrayList<>();
    public BillingClientStateListener connectionListener = null;
    public SkuDetailsResponseListener skuDetailsListener = null;
    public PurchaseListener purchaseListener = null;
    /**
     * Cached by querySkuDetailsAsync and read by launchBillingFlow; stays null until a successful
     * query, and while it is null no billing flow is launched.
     */
    public List<SkuDetails> skuDetailsList;
    /**
     * Static flags, so they describe the one billing connection shared by all instances;
     * initialize sets the first, onBillingSetupFinished sets the second, and destroy clears both.
     */
    public static boolean isInitialized = false;
    public static boolean isServiceConnected = false;
    /**
     * Created in initialize; until then these are null and are still passed to consumeAsync and
     * acknowledgePurchase.
     */
    public ConsumeResponseListener consumeListener;
    public ConsumeResponseListener externalConsumeListener = null;
    public AcknowledgePurchaseResponseListener acknowledgeListener;
    public AcknowledgePurchaseResponseListener externalAcknowledgeListener = null;
    /**
     * Kept static so that purchaseSku can launch the billing flow without being given an activity.
     */
    public static Activity currentActivity;
    public static PaymentManager instance;


    /**
     * Enabling pending purchases lets the client report purchases in the pending state (2), which
     * handlePurchase and the query task log but do not verify.
     */
    public PaymentManager(Activity activity) {
        currentActivity = activity;
        BillingClient.Builder builder =  BillingClient.newBuilder(activity);
        builder.setListener(this);
        builder.enablePendingPurchases();
        billingClient = builder.build();
    }

    /**
     * The activity is used only on the first call; later calls return the existing instance with
     * its original activity.
     */
    public static synchronized PaymentManager getInstance(Activity activity) {
        if (instance == null) {
            instance = new PaymentManager(activity);
        }

        return instance;
    }

    /**
     * Runs the receipt check off the main thread and hands the verdict back through callback on
     * the main thread; the purchase is kept in a field so onPostExecute can pass it on.
     */
    public class VerifySignatureValidAsyncTask extends AsyncTask<Purchase, Void, Boolean> {
        public Purchase purchase = null;
        public VerifySignatureCallback callback = null;

        public VerifySignatureValidAsyncTask(VerifySignatureCallback callback) {
            this.callback = callback;
            Log.e("PaymentManager", "VerifySignatureValidAsyncTask create() ");
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Only the first argument is checked. The request is a form body of package name, first
         * SKU, purchase token and a fixed inapp value, sent as a POST with 5 second timeouts; any
         * exception yields false.
         */
        @Override
        public Boolean doInBackground(Purchase... purchaseList) {
            Log.e("PaymentManager", "VerifySignatureValidAsyncTask doInBackground() purchases:" + purchaseList);
            purchase = purchaseList[0];
            if (purchase == null) {
                return false;
            }
            HttpURLConnection conn = null;
            boolean result = false;
            try {
                // Each value is URL-encoded in UTF-8 so that characters such as & or = in a token
                // cannot split the form fields.
                String strParam = "package=" + URLEncoder.encode(purchase.getPackageName(), "UTF-8");
                strParam += "&pid=" + URLEncoder.encode(purchase.getSkus().get(0), "UTF-8");
                strParam += "&token=" + URLEncoder.encode(purchase.getPurchaseToken(), "UTF-8");
                strParam += "&inapp=" + URLEncoder.encode("normal", "UTF-8");
                URL url = new URL("https://receipt-verify.example/VerifyServer/GoogleVerify.aspx");
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                conn.setDefaultUseCaches(false);
                DataOutputStream streamWriter = new DataOutputStream(conn.getOutputStream());
                streamWriter.write(strParam.getBytes("UTF-8"));
                streamWriter.flush();
                // Only the first response line is read, so anything after it is ignored; the
                // verdict depends on that single line.
                BufferedReader streamReader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                String line = streamReader.readLine();
                streamWriter.close();
                streamReader.close();
                // The verification server answers exactly "OK" for a valid purchase
                if (line != null && line.equals("OK") && line.length() == 2) {
                    result = true;
                }

            } catch (Exception ex) {
                // Network errors, timeouts and a missing first SKU all end here and leave result
                // false, which the caller reports as a failed purchase.
                Log.d("PaymentManager", "Exception : " + ex.getMessage());
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return result;
        }

        /**
         * Runs on the UI thread, so the callback can touch the billing client and the app's
         * listeners directly.
         */
        @Override
        public void onPostExecute(Boolean result) {
            Log.e("PaymentManager", "VerifySignatureValidAsyncTask onPostExecute() result:" + result);
            if (callback != null) {
                callback.onVerifySignatureResponse(result, purchase);
            }
        }


    }

    /**
     * The success listener is told before any consume or acknowledge call is made, so it fires
     * even if that later step fails; the failure is then reported again through onPurchaseFailed
     * by consumeListener or acknowledgeListener.
     */
    @Override
    public void onVerifySignatureResponse(boolean result, Purchase purchase) {
        Log.e("PaymentManager", "onVerifySignatureResponse() result:" + result + "  purchases:" + purchase);
        if (result) {
            if (purchaseListener != null) {
                purchaseListener.onPurchaseSucceeded(purchase);
            }

            // Matches on the first SKU only. For example, if the list holds "gem_pack" and the
            // purchase's first SKU is "gem_pack", it is acknowledged (when not already
            // acknowledged) and the method returns without consuming it.
            for (String str : nonConsumableSkuIdList) {
                if (purchase.getSkus().get(0).equals(str)) {
                    Log.d("PaymentManager", "handlePurchase mNoConsumeSkuIdList ");
                    if (!purchase.isAcknowledged()) {
                        AcknowledgePurchaseParams.Builder builder =
                                AcknowledgePurchaseParams.newBuilder();
                        builder.setPurchaseToken(purchase.getPurchaseToken());
                        AcknowledgePurchaseParams acknowledgeParams = builder.build();
                        billingClient.acknowledgePurchase(
                                acknowledgeParams, acknowledgeListener);
                    }
                    // The return stops a non-consumable SKU from falling through to consumeAsync
                    // below, which would make it purchasable again.
                    return;
                }
            }

            // Every verified SKU that is not in the non-consumable list is consumed, so the same
            // product can be bought again.
            ConsumeParams.Builder builder =
                    ConsumeParams.newBuilder();
            builder.setPurchaseToken(purchase.getPurchaseToken());
            ConsumeParams consumeParams = builder.build();
            billingClient.consumeAsync(consumeParams,
                    consumeListener);
        }
        else {
            if (purchaseListener != null) {
                purchaseListener.onPurchaseFailed();
            }
        }
    }


    /**
     * Called by the billing client after a purchase flow. Response code 0 sends each purchase to
     * handlePurchase, and -1 reports failure and then reconnects. Code 7 (already owned) is only
     * logged, while the other codes, including 1 and a null result, report failure.
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        if (result == null) {
            Log.d("PaymentManager", "onPurchasesUpdated: null BillingResult");
            if (purchaseListener != null) {
                purchaseListener.onPurchaseFailed();
            }
        }
        else if (result.getResponseCode() == 0 && purchases != null) {
            // A successful result with a null purchase list falls through to the final else and is
            // only logged, because 0 is not 1, -1 or 7.
            Log.d("PaymentManager", "決済に成功しており、下に購入した商品がリスト表示されています");
            for (Purchase purchase : purchases) {
                Log.e("PaymentManager", "purchases: " + purchases);
                handlePurchase(purchase);
            }
        }
        else if (result.getResponseCode() == 1) {
            Log.d("PaymentManager", "ユーザーによって決済キャンセル");
            if (purchaseListener != null) {
                purchaseListener.onPurchaseFailed();
            }
        } else if (result.getResponseCode() == -1) {
            Log.d("PaymentManager", "切断");
            if (purchaseListener != null) {
                purchaseListener.onPurchaseFailed();
            }

            // startConnection does nothing while isServiceConnected is still true, so this only
            // reconnects after onBillingServiceDisconnected has cleared the flag.
            startConnection();
        }
        else {
            Log.d("PaymentManager", "支払いがキャンセルされました。終了コード: " + result.getResponseCode());
            // An already-owned item is not reported as a failure; calling queryPurchases is the
            // path shown here that would still verify and consume it.
            if (result.getResponseCode() == 7) {
                Log.d("PaymentManager", "ITEM_ALREADY_OWNED");
            }
            else {
                if (purchaseListener != null) {
                    purchaseListener.onPurchaseFailed();
                }
            }
        }
    }


    /**
     * Only response code 0 marks the service connected; the outside listener is told in both
     * cases, after the flag is set.
     */
    @Override
    public void onBillingSetupFinished(BillingResult result) {
        if (result.getResponseCode() == 0) {
            Log.d("PaymentManager", "グーグル決済サーバへの接続を成功しました。");
            isServiceConnected = true;
        } else {
            Log.d("PaymentManager", "グーグル決済サーバ接続に失敗しました。\nエラーコード: " + result.getResponseCode());
        }
        if (connectionListener != null) {
            connectionListener.onBillingSetupFinished(result);
        }
    }

    /**
     * The flag is cleared after the outside listener returns, so during that callback
     * isServiceConnected still reads true.
     */
    @Override
    public void onBillingServiceDisconnected() {
        Log.d("PaymentManager", "グーグル決済サーバとの接続が切断されました。");
        if (connectionListener != null) {
            connectionListener.onBillingServiceDisconnected();
        }

        isServiceConnected = false;
    }

    /**
     * Does nothing before initialize or while already connected; if the client is already ready
     * but the flag is false, nothing is started and the flag stays false.
     */
    public final void startConnection() {
        if (isServiceConnected) {
            return;
        }

        if (!isInitialized) {
            return;
        }

        if (!billingClient.isReady()) {
            billingClient.startConnection(this);
        }
    }


    /**
     * Flags are reset only when the client was ready, and instance stays set, so getInstance
     * returns this same object afterwards and initialize can run again on it.
     */
    public void destroy() {
        if (instance != null) {
            if (billingClient.isReady()) {
                billingClient.endConnection();
                isInitialized = false;
                isServiceConnected = false;
            }
        }
        Log.d("PaymentManager", "destroy");
    }

    /**
     * Needs a live connection and a filled productIdList; the outside listener gets the raw
     * response first, and the cache is replaced only on code 0 with a non-null list.
     */
    public void querySkuDetailsAsync() {
        Log.d("PaymentManager", "getSkuDetailsAsync called");
        if (!isServiceConnected) {
            return;
        }

        SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
        for(String id : productIdList) {
            Log.d("PaymentManager", "idList:" + id);
        }

        skuDetailsParamsBuilder.setSkusList(productIdList);
        skuDetailsParamsBuilder.setType("inapp");

        billingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(),
                new SkuDetailsResponseListener() { // listener
                    @Override
                    public void onSkuDetailsResponse(BillingResult result,
                                                     List<SkuDetails> skuDetailsList) {
                        // The listener is read through the static getter when the response
                        // arrives, so it is the one current at that moment, not at request time.
                        if (getSkuDetailsListener(PaymentManager.this) != null) {
                            getSkuDetailsListener(PaymentManager.this).onSkuDetailsResponse(result, skuDetailsList);
                        }
                        if (result == null) {
                            return;
                        }

                        if (result.getResponseCode() != 0) {
                            Log.d("PaymentManager", "（アプリ内）の商品情報を持ってきた中にエラーが発生しました。.\nエラーコード: " + result.getResponseCode());
                        } else {
                            if (skuDetailsList == null) {
                                Log.d("PaymentManager", "（アプリ内）の商品情報が存在しません.");
                            } else {
                                Log.d("PaymentManager", "（アプリ内）の応答受信したデータ数: " + skuDetailsList.size());
                                for (SkuDetails skuDetails : skuDetailsList) {
                                    String sku = skuDetails.getSku();
                                    String type = skuDetails.getType();
                                    Log.d("PaymentManager", sku + ": " + skuDetails.getPrice() + ", " + type);
                                    Log.d("PaymentManager", skuDetails.getDescription());
                                }

                                // A failed or empty query leaves the previous cache in place.
                                PaymentManager.this.skuDetailsList = skuDetailsList;
                            }
                        }
                    }
                }); // listener
    }

    /**
     * Restores owned purchases, for example after an already-owned response, by sending purchased
     * items through the same verify and consume path.
     */
    public void queryPurchases() {
        Log.d("PaymentManager", "queryPurchases called");
        if (!isServiceConnected) {
            return;
        }

        new QueryPurchasesAsyncTask().execute();
    }

    /**
     * The billing client's queryPurchases call returns synchronously, so it runs in
     * doInBackground; the results are handled in onPostExecute on the UI thread.
     */
    public class QueryPurchasesAsyncTask extends AsyncTask<Void, Void, Purchase.PurchasesResult> {
        @Override
        public void onPreExecute() {
            Log.e("PaymentManager", "queryPurchasesAsyncTask onPreExecute ");
            super.onPreExecute();
        }

        @Override
        public Purchase.PurchasesResult doInBackground(Void... datas) {
            Log.e("PaymentManager", "queryPurchasesAsyncTask doInBackground ");
            return PaymentManager.this.billingClient.queryPurchases("inapp");
        }

        @Override
        public void onPostExecute(final Purchase.PurchasesResult purchasesResult) {
            Log.e("PaymentManager", "queryPurchasesAsyncTask onPostExecute result_item:" + purchasesResult);
            if (purchasesResult != null) {
                List<Purchase> purchasesList = purchasesResult.getPurchasesList();
                if (purchasesList != null) {
                    Purchase purchase = null;
                    for (int i = 0; i < purchasesList.size(); i++) {
                        purchase = purchasesList.get(i);
                        // Only state 1 (purchased) goes on to verification; state 2 (pending) is
                        // logged and left until a later update.
                        if (purchase.getPurchaseState() == 1) {
                            Log.e("PaymentManager", "purchase PURCHASED: " + purchase);
                            PaymentManager.this.handlePurchase(purchase);
                        }
                        else if (purchase.getPurchaseState() == 2) {
                            Log.e("PaymentManager", "purchase PENDING: " + purchase);
                        }
                    }
                }
            }
        }
    }

    /**
     * Requires a live connection; each purchased item starts its own verification task, so two
     * updates for one purchase start two server checks.
     */
    public void handlePurchase(Purchase purchase) {
        Log.d("PaymentManager", "handlePurchase called");
        if (!isServiceConnected) {
            return;
        }

        if (purchase.getPurchaseState() == 1) {
            Log.d("PaymentManager", "handlePurchase PURCHASED");
            // Non-consumable items that are already acknowledged are not verified again
            boolean verified = true;
            for (String str : nonConsumableSkuIdList) {
                if (purchase.getSkus().get(0).equals(str)) {
                    if (purchase.isAcknowledged()) {
                        verified = false;
                        break;
                    }
                }
            }
            // For example, an unacknowledged non-consumable SKU, or any consumable SKU, keeps
            // verified true and is sent to the server.
            if (verified == true) {
                new VerifySignatureValidAsyncTask(this).execute(purchase);
            }
        }
        else if (purchase.getPurchaseState() == 2) {
            Log.d("PaymentManager", "handlePurchase PENDING");
        }

    }

    /**
     * Runs once per connection cycle. A second call while initialized or connected keeps the first
     * set of listeners, and a later destroy resets the flag so initialize can run again.
     */
    public void initialize(
            BillingClientStateListener connectionListener,
            SkuDetailsResponseListener skuDetailsListener,
            PurchaseListener purchaseListener) {

        if (isServiceConnected) {
            return;
        }

        if (isInitialized) {
            return;
        }

        isInitialized = true;
        // Clearing both lists here means that setProductIdList and any non-consumable entries must
        // be set after initialize.
        productIdList.clear();
        nonConsumableSkuIdList.clear();
        this.connectionListener = connectionListener;
        this.skuDetailsListener = skuDetailsListener;
        this.purchaseListener = purchaseListener;

        // A consume failure reports onPurchaseFailed even though onPurchaseSucceeded was already
        // sent for the same purchase.
        consumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(final BillingResult result, final String purchaseToken) {
                if (getExternalConsumeListener(PaymentManager.this) != null) {
                    getExternalConsumeListener(PaymentManager.this).onConsumeResponse(result, purchaseToken);
                }
                if (result.getResponseCode() == 0) {
                    Log.d("PaymentManager", "商品を正常に消費しました。消費された商品 => " + purchaseToken);

                } else {
                    Log.d("PaymentManager", "商品の消費に失敗しました。エラーコード (" + result.getResponseCode() +
                           "), 대상 상품 코드: " + purchaseToken);
                    if (getPurchaseListener(PaymentManager.this) != null) {
                        getPurchaseListener(PaymentManager.this).onPurchaseFailed();
                    }


                }
            }
        };

        // Same pattern as consumeListener: the outside listener is told first, then a nonzero code
        // becomes onPurchaseFailed.
        acknowledgeListener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult result) {
                if (getExternalAcknowledgeListener(PaymentManager.this) != null) {
                    getExternalAcknowledgeListener(PaymentManager.this).onAcknowledgePurchaseResponse(result);
                }
                if (result.getResponseCode() == 0) {
                    Log.d("PaymentManager", "非消耗性アイテムを正常に確認しました。");
                } else {
                    Log.d("PaymentManager", "非消耗性アイテムの確認に失敗しました。エラーコード (" + result.getResponseCode() +
                           ")");
                    if (getPurchaseListener(PaymentManager.this) != null) {
                        getPurchaseListener(PaymentManager.this).onPurchaseFailed();
                    }
                }
            }
        };

        // Must come last so the listeners above exist before any connection callback or purchase
        // update can use them.
        startConnection();
    }

    /**
     * A null list is ignored and keeps the current IDs; otherwise the contents are copied, so
     * later changes to idList do not affect the query.
     */
    public void setProductIdList(List<String> idList) {
        if (idList == null) {
            return;
        }

        productIdList.clear();
        productIdList.addAll(idList);
    }

    /**
     * Uses the activity stored by the constructor, which may be an earlier activity than the one
     * now on screen.
     */
    public void purchaseSku(String skuID) {
        launchBillingFlow(skuID, currentActivity);
    }

    /**
     * Quietly returns when not connected, not initialized, or before details are cached; the SKU
     * is matched by exact name against the cached list.
     */
    public final void launchBillingFlow(String skuName, Activity activity) {
        if (!isServiceConnected) {
            return;
        }

        if (!isInitialized) {
            return;
        }

        SkuDetails skuDetails = null;
        if (skuDetailsList == null) {
            return;
        }

        for (int i = 0; i < skuDetailsList.size(); i++) {
            SkuDetails temp = skuDetailsList.get(i);
            if (temp.getSku().equals(skuName)) {
                skuDetails = temp;
                break;
            }
        }
        BillingFlowParams.Builder flowParamsBuilder = BillingFlowParams.newBuilder();
        flowParamsBuilder.setSkuDetails(skuDetails);
        BillingFlowParams flowParams = flowParamsBuilder.build();
        BillingResult result = billingClient.launchBillingFlow(activity, flowParams);
        Log.d("PaymentManager", "launchBillingFlow: BillingResponse " + result.getResponseCode() + " " + result.getDebugMessage());
    }

    /**
     * Static accessors that read the listener fields at call time; the anonymous listeners use
     * them, so fields set after initialize are still seen.
     */
    public static ConsumeResponseListener getExternalConsumeListener(PaymentManager manager) {
        return manager.externalConsumeListener;
    }

    public static PurchaseListener getPurchaseListener(PaymentManager manager) {
        return manager.purchaseListener;
    }

    public static AcknowledgePurchaseResponseListener getExternalAcknowledgeListener(PaymentManager manager) {
        return manager.externalAcknowledgeListener;
    }

    public static SkuDetailsResponseListener getSkuDetailsListener(PaymentManager manager) {
        return manager.skuDetailsListener;
    }

    public static BillingClient getBillingClient(PaymentManager manager) {
        return manager.billingClient;
    }
}
