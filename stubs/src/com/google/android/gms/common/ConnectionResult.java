package com.google.android.gms.common;

import android.app.PendingIntent;

/**
 * Stand-in for Play services' connection result (obfuscated names): c_3 is the error code and d
 * the resolution, if any.
 */
public final class ConnectionResult {
    public final int c_3;
    public final PendingIntent d;

    public ConnectionResult(int errorCode, PendingIntent resolution) {
        c_3 = errorCode;
        d = resolution;
    }

    /** Whether there is a resolution to start. */
    public boolean a() {
        return c_3 != 0 && d != null;
    }
}
