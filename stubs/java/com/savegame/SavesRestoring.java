package com.savegame;

import android.content.Context;

/**
 * Stand-in for an outside hook called at start; its caller shows no behaviour, so it does nothing.
 */
public class SavesRestoring {
    public static void DoSmth(Context context) {
    }
}
