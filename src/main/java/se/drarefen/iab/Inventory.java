/*
 * Holds one query's owned purchases in a map keyed by SKU, so adding a second purchase with the
 * same SKU replaces the first; getAllSkus returns a fresh list in the map's unspecified order.
 */
package se.drarefen.iab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The owned purchases of one inventory query, by SKU.
 */
public class Inventory {
    final HashMap<String, Purchase> purchases = new HashMap<String, Purchase>();

    public List<String> getAllSkus() {
        return new ArrayList<String>(purchases.keySet());
    }

    /**
     * Null when the SKU is not owned.
     */
    public Purchase getPurchase(final String sku) {
        return purchases.get(sku);
    }

    public void addPurchase(final Purchase purchase) {
        purchases.put(purchase.sku, purchase);
    }
}
