/*
 * Lets tests in other packages reach into a BillingUiFactory's package-private BillingManager:
 * reading a base SKU's purchase state and whether an inventory query is running, and handing an
 * inventory straight to the manager's query listener with a success result. Every method casts the
 * factory, so any other DownloadUiFactory throws ClassCastException.
 */
package se.drarefen.billing.play;

import se.drarefen.base.downloadbase.DownloadUiFactory;
import se.drarefen.iab.IabResult;
import se.drarefen.iab.Inventory;

/**
 * Test access, from other packages, to the manager a billing factory keeps package-private.
 */
public final class BillingAccess {
    private BillingAccess() {
    }

    public static PurchaseStates.State state(DownloadUiFactory factory, String baseSku) {
        return ((BillingUiFactory) factory).manager.states.entries.get(baseSku);
    }

    public static boolean queryInProgress(DownloadUiFactory factory) {
        return ((BillingUiFactory) factory).manager.queryInProgress;
    }

    /** Hands an inventory to the manager's InventoryListener, as a finished query would after its signature check. */
    public static void finishQuery(DownloadUiFactory factory, Inventory inventory) {
        ((BillingUiFactory) factory).manager.queryListener.onQueryInventoryFinished(new IabResult(0, null), inventory);
    }
}
