package com.google.android.gms.internal.base;

import android.graphics.drawable.Drawable;
import android.util.LruCache;

public final class zak extends LruCache<Object, Drawable> {
    public zak() {
        // The key type is Object, so any key with equals/hashCode can map to a Drawable; 10 is the
        // bound handed to LruCache.
        super(10);
    }
}
