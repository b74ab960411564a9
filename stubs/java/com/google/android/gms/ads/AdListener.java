package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's interstitial listener: hears an ad load, fail to load and close.
 */
public class AdListener {
    /**
     * The library's listener also has onAdOpened, which this one lacks.
     */
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
