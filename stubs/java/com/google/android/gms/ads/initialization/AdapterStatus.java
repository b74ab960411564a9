package com.google.android.gms.ads.initialization;

/**
 * Stand-in for the ad service's state of one mediation adapter.
 */
public interface AdapterStatus {
    String getDescription();

    /**
     * Lacks the library's getInitializationState.
     */
    int getLatency();
}
