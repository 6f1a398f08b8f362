package com.google.android.gms.common.api;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

/**
 * Stand-in for Play services' API client (obfuscated names): only its two callback interfaces.
 */
public interface c {
    /** Connection callbacks. */
    interface b {
        void a(int cause);

        void a(Bundle connectionHint);
    }

    /** Connection failure. */
    interface c_2 {
        void a(ConnectionResult result);
    }
}
