package android.support.v4.f;

import android.util.LruCache;

/**
 * Stand-in for the support library's LruCache under its obfuscated name: hands on to
 * android.util.LruCache. Without a size it holds up to 1024 entries.
 */
public class h<K, V> extends LruCache<K, V> {
    public h(int maxSize) {
        super(maxSize);
    }

    public h() {
        this(1024);
    }
}
