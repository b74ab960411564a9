package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the ad service's full-screen ad: a load succeeds on the main thread with a blank ad,
 * and show() plays it through, so the ad closes.
 */
public class InterstitialAd {
    private final Handler main = new Handler(Looper.getMainLooper());
    private AdListener adListener = new AdListener();
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        // Always loads with no network request and never reaches onAdFailedToLoad.
        main.post(() -> {
            loaded = true;
            adListener.onAdLoaded();
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (loaded) {
            loaded = false;
            // Closes at once with nothing shown and skips onAdOpened.
            main.post(adListener::onAdClosed);
        }
    }
}
