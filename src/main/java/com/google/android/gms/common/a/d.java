/*
 * Holds a long, an int and a String-to-Long ArrayMap; the no-argument constructor uses 60000 and
 * 10, the other 1024 and the given long.
 */
package com.google.android.gms.common.a;

import android.support.v4.util.ArrayMap;

public final class d {
    private final long a;
    private final int b;
    private final ArrayMap<String, Long> c;

    public d() {
        a = 60000L;
        b = 10;
        c = new ArrayMap<>(10);
    }

    public d(long a) {
        this.a = a;
        b = 1024;
        c = new ArrayMap<>();
    }
}
