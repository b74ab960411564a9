package com.evvolia.jp.sblade.payment;

import unnamed.Purchase;

/**
 * Told whether the receipt server accepted a purchase.
 */
public interface VerifySignatureCallback {
    void onVerifySignatureResponse2(boolean result, Purchase purchase);
}
