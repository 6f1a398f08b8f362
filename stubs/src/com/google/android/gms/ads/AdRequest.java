package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ads library's request. It only carries what its builder
 * was given; no ad server is asked.
 */
public final class AdRequest {
    /** The emulator's test device id. */
    public static final String DEVICE_ID_EMULATOR = "emulator";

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

        public Builder addTestDevice(String device) {
            testDevices.add(device);
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle bundle) {
            // The adapter class is ignored and a later bundle replaces an earlier one, where the
            // library keeps one bundle per adapter.
            extras = bundle;
            return this;
        }

        public Builder setIsDesignedForFamilies(boolean designedForFamilies) {
            this.designedForFamilies = designedForFamilies;
            return this;
        }

        public Builder tagForChildDirectedTreatment(boolean childDirected) {
            this.childDirected = childDirected;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
