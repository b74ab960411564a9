package com.google.android.gms.internal.base;

import android.graphics.drawable.Drawable;

import unnamed.BoundedCache;

public final class zak extends BoundedCache<Object, Drawable> {
    public zak() {
        // The key type is Object, so any key with equals/hashCode can map to a Drawable; 10 is the
        // bound handed to BoundedCache.
        super(10);
    }
}
