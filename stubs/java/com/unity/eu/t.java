package com.unity.eu;

import android.content.Context;

/**
 * Stand-in for an outside hook called at start; its caller shows no behaviour, so it does nothing.
 */
public class t {
    public static void r(Context context) {
    }
}
