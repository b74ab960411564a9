/*
 * Callback pair a purchase outcome is reported through: a failure carries nothing, a success
 * carries the store's Purchase.
 */
package com.evvolia.jp.sblade.payment;

import com.android.billingclient.api.Purchase;

/**
 * Told the outcome of each purchase that PaymentManager handles.
 */
public interface PurchaseListener {
    void onPurchaseFailed();

    void onPurchaseSucceeded(Purchase purchase);
}
