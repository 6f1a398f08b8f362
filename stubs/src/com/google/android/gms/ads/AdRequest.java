package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ads library's request (obfuscated names). It only carries what its builder
 * was given; no ad server is asked.
 */
public final class AdRequest {
    /** The emulator's test device id. */
    public static final String a = "emulator";

    final List<String> testDevices;
    final Bundle extras;

    AdRequest(Builder builder) {
        testDevices = builder.testDevices;
        extras = builder.extras;
    }

    public static final class Builder {
        final List<String> testDevices = new ArrayList<String>();
        Bundle extras;
        boolean designedForFamilies;
        boolean childDirected;

        /** Adds a test device. */
        public Builder a(String device) {
            testDevices.add(device);
            return this;
        }

        /** Adds an adapter's extras. */
        public Builder a(Class<?> adapter, Bundle bundle) {
            extras = bundle;
            return this;
        }

        public Builder a(boolean designedForFamilies) {
            this.designedForFamilies = designedForFamilies;
            return this;
        }

        public Builder b(boolean childDirected) {
            this.childDirected = childDirected;
            return this;
        }

        /** Builds the request. */
        public AdRequest a() {
            return new AdRequest(this);
        }
    }
}
