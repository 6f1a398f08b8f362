/*
 * Keeps one State per base SKU in a plain HashMap, and splits versioned SKUs at their last dot
 * into the base and the version number.
 */
package se.drarefen.billing.play;

import java.util.HashMap;

/**
 * Purchase state per base SKU. The store sells versioned SKUs, base + "." + version, so "k_en.2"
 * is version 2 of "k_en".
 */
public final class PurchaseStates {
    public static final class State {
        public int activeVersion = -1;
        public int latestVersion = 0;
        public boolean purchased = false;
    }

    public final HashMap<String, State> entries = new HashMap<String, State>();

    /**
     * "k_en.2" gives "k_en"; a SKU without a version dot gives null.
     */
    public static String baseSku(String sku) {
        int dot = sku.lastIndexOf('.');
        // Because the test is dot > 0, a SKU whose only dot comes first, such as ".2", also gives
        // null, and "a.b.3" gives "a.b".
        return dot > 0 ? sku.substring(0, dot) : null;
    }

    /**
     * "k_en.2" gives 2.
     */
    public static int version(String sku) {
        // With no dot, lastIndexOf gives -1, so the whole SKU is parsed; "k_en", or a version that
        // is not a number, throws NumberFormatException.
        return Integer.parseInt(sku.substring(sku.lastIndexOf('.') + 1));
    }
}
