/*
 * Single callback the receipt check answers through, passing the verdict together with the
 * Purchase it concerns.
 */
package com.evvolia.jp.sblade.payment;

import com.android.billingclient.api.Purchase;

/**
 * Told whether the receipt server accepted a purchase.
 */
public interface VerifySignatureCallback {
    void onVerifySignatureResponse(boolean result, Purchase purchase);
}
