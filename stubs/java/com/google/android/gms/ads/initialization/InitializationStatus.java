package com.google.android.gms.ads.initialization;

import java.util.Collections;
import java.util.Map;

/**
 * Stand-in for the ad service's initialisation result: no adapters.
 */
public class InitializationStatus {
    public Map<String, AdapterStatus> getAdapterStatusMap() {
        // Always empty, so no mediation adapter shows as ready.
        return Collections.emptyMap();
    }
}
