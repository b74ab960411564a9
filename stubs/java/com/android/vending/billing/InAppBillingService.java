package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the store app's in-app billing service, which cannot be had here. The billing
 * library binds to it and calls it over the binder; it answers the calls that library makes. Every
 * API version is supported, product details come from the small catalogue below, and every
 * purchase request ends unpaid (code 1). It holds no purchases but those a test's own addPurchase
 * call gives it; consuming one removes it, acknowledging one marks it.
 */
public class InAppBillingService extends Binder {
    public static final String ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";
    private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

    // The six products, listed out of price order: id, price, description
    static final String[][] CATALOGUE = {
            {"jp.sblade_dia_10000", "¥1,220", "10000 dia"},
            {"jp.sblade_dia_3000", "¥370", "3000 dia"},
            {"jp.sblade_dia_100000", "¥12,000", "100000 dia"},
            {"jp.sblade_dia_5000", "¥610", "5000 dia"},
            {"jp.sblade_dia_50000", "¥6,100", "50000 dia"},
            {"jp.sblade_dia_30000", "¥3,680", "30000 dia"},
    };

    // Purchases held, by token, as the JSON the library reads
    private final Map<String, JSONObject> owned = new LinkedHashMap<>();

    @Override
    protected synchronized boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        data.enforceInterface(DESCRIPTOR);
        data.readInt(); // API version
        data.readString(); // calling package
        Bundle answer = new Bundle();
        switch (code) {
            case 1: // isBillingSupported(type)
                reply.writeNoException();
                // Reports every billing type and API version as supported without checking either,
                // where the store service answers per version and type.
                reply.writeInt(0);
                return true;
            case 901: { // getSkuDetails(type, ids, extras)
                String type = data.readString();
                List<String> ids = readBundle(data).getStringArrayList("ITEM_ID_LIST");
                ArrayList<String> details = new ArrayList<>();
                for (String[] product : CATALOGUE) {
                    if (ids.contains(product[0])) {
                        details.add(json("productId", product[0], "type", type, "price", product[1],
                                "description", product[2]).toString());
                    }
                }
                answer.putStringArrayList("DETAILS_LIST", details);
                break;
            }
            case 11: { // getPurchases(type, continuation token, extras)
                ArrayList<String> ids = new ArrayList<>();
                ArrayList<String> purchases = new ArrayList<>();
                ArrayList<String> signatures = new ArrayList<>();
                for (JSONObject purchase : owned.values()) {
                    ids.add(purchase.optString("productId"));
                    purchases.add(purchase.toString());
                    // Signatures are empty here, while the store signs each purchase's data.
                    signatures.add("");
                }
                answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", ids);
                answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
                answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                break;
            }
            case 8: // getBuyIntent(product, type, payload, extras)
                // Answers code 1 with no BUY_INTENT, so no purchase screen opens, unlike the store
                // service, which answers 0 with a pending intent for its purchase flow.
                answer.putInt("RESPONSE_CODE", 1);
                break;
            case 12: // consumePurchase(token, extras)
                answer.putInt("RESPONSE_CODE", owned.remove(data.readString()) == null ? 8 : 0);
                break;
            case 902: { // acknowledgePurchase(token, extras)
                JSONObject purchase = owned.get(data.readString());
                answer.putInt("RESPONSE_CODE", purchase == null ? 8 : 0);
                if (purchase != null) {
                    put(purchase, "acknowledged", true);
                }
                break;
            }
            default:
                return false;
        }
        reply.writeNoException();
        reply.writeInt(1);
        answer.writeToParcel(reply, 0);
        return true;
    }

    // For a test only: the store now holds this purchase (state 4 is pending)
    public synchronized void addPurchase(String productId, String token, int state, boolean acknowledged) {
        // The purchase JSON holds only these fields, while the store's also holds an order id, a
        // purchase time and others.
        owned.put(token, json("packageName", "com.evvolia.jp.sblade", "productId", productId,
                "purchaseToken", token, "purchaseState", state, "acknowledged", acknowledged));
    }

    private static Bundle readBundle(Parcel data) {
        return data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : new Bundle();
    }

    private static JSONObject json(Object... pairs) {
        JSONObject object = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            put(object, (String) pairs[i], pairs[i + 1]);
        }
        return object;
    }

    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
