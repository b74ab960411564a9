package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

/**
 * Stand-in for the sign-in service's failed connection: it may carry a resolution to start.
 */
public class ConnectionResult {
    private final PendingIntent resolution;

    /**
     * Drops the status code, which the library's result keeps for getErrorCode.
     */
    public ConnectionResult(int statusCode, PendingIntent resolution) {
        this.resolution = resolution;
    }

    public boolean hasResolution() {
        return resolution != null;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (hasResolution()) {
            activity.startIntentSenderForResult(resolution.getIntentSender(), requestCode, null, 0, 0, 0);
        }
    }
}
