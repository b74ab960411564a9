package unnamed;

import android.util.LruCache;

/**
 * Stand-in for the outside library's bounded cache: hands on to android.util.LruCache, which drops
 * the least recently used entry once maxSize entries are held.
 */
public class BoundedCache<K, V> extends LruCache<K, V> {
    public BoundedCache(int maxSize) {
        super(maxSize);
    }
}
