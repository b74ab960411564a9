/*
 * Checks zak as a cache of ten drawables. After ten puts, reading key 0 makes it the most recently
 * used, so putting an eleventh entry evicts key 1 and the size stays at 10.
 */
package com.evvolia.jp.sblade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.gms.internal.base.zak;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZakTest {
    @Test
    public void holdsTenDrawablesAndDropsTheLeastRecentlyUsed() {
        zak cache = new zak();
        Drawable[] drawables = new Drawable[11];
        for (int i = 0; i < 10; i++) {
            drawables[i] = new ColorDrawable(i);
            cache.put(i, drawables[i]);
        }
        // This read is what keeps key 0; without it, key 0 would be the one evicted.
        cache.get(0);
        drawables[10] = new ColorDrawable(10);
        // Keys may be of any object type; a String key is stored alongside the Integer ones.
        cache.put("eleventh", drawables[10]);

        assertEquals(10, cache.size());
        assertSame(drawables[0], cache.get(0));
        assertNull(cache.get(1));
        assertSame(drawables[10], cache.get("eleventh"));
    }
}
