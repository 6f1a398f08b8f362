/*
 * Applies a finished inventory query to the manager's PurchaseStates. For each owned versioned SKU
 * whose base SKU is registered and which the owner's checkPurchase accepts, it raises
 * latestVersion and may set the active version and the purchased flag. It then gives a pending
 * download listener a factory that maps a SKU to its active purchase and offers that SKU's other
 * purchases to a filter. Finally it marks the manager initialized, notifies the factory, and
 * allows the next query. A failed query only reports progress.
 */
package se.drarefen.billing.play;

import java.util.Iterator;

import se.drarefen.base.downloadbase.DownloadController;
import se.drarefen.iab.IabHelper;
import se.drarefen.iab.IabResult;
import se.drarefen.iab.Inventory;
import se.drarefen.iab.Purchase;

final class InventoryListener implements IabHelper.QueryInventoryFinishedListener {
    final BillingManager manager;

    InventoryListener(final BillingManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onQueryInventoryFinished(final IabResult result, final Inventory inventory) {
        // A result that arrives after the helper was disposed or failed is ignored.
        if (null == manager.helper) {
            return;
        }

        if (result.isFailure()) {
            // A failed query only reports progress; initialized, the download listener and
            // queryInProgress are left as they were.
            manager.notifyProgress(R.string.billing_failed_to_query_inventory, result);
        }
        else {
            final Iterator<String> subscriptionIterator = inventory.getAllSkus().iterator();
            while (subscriptionIterator.hasNext()) {
                final String subscription = subscriptionIterator.next();
                final String baseSku = PurchaseStates.baseSku(subscription);
                // Only versioned SKUs whose base SKU has been registered are considered; others in
                // the inventory are skipped.
                if (baseSku != null && manager.states.entries.get(baseSku) != null) {
                    final Purchase subscriptionPurchase = inventory.getPurchase(subscription);
                    if (subscriptionPurchase != null) {
                        final int keyState = manager.owner.checkPurchase(subscription,
                                subscriptionPurchase.developerPayload);
                        // Any positive check counts as owned, and 2 also makes this version the
                        // active one. Example: owned 'gold.1' checking 1 and 'gold.3' checking 2
                        // leave latestVersion 3, activeVersion 3 and purchased true.
                        if (keyState > 0) {
                            final PurchaseStates.State state =
                                    manager.states.entries.get(PurchaseStates.baseSku(subscription));
                            if (state != null) {
                                final int version = PurchaseStates.version(subscription);
                                if (keyState == 2) {
                                    state.activeVersion = version;
                                }
                                if (state.latestVersion < version) {
                                    state.latestVersion = version;
                                }
                                // A version that checks only 1 marks the SKU purchased only if it
                                // is already the active one, such as the version BillingView.show
                                // reserved.
                                if (state.activeVersion == version) {
                                    state.purchased = true;
                                }
                            }
                        }
                    }
                }
            }

            if (manager.downloadListener != null) {
                manager.downloadListener.onDownloadReady(new DownloadController.Factory() {
                    @Override
                    public final DownloadController.Item createItem(final String sku,
                                                                    final DownloadController.Filter filter) {
                        final PurchaseStates.State state = manager.states.entries.get(sku);
                        String key = null;
                        if (state != null) {
                            // Only a purchased SKU has a key: activeVersion 3 for 'gold' gives
                            // 'gold.3', while an unpurchased SKU gives null.
                            final int version = state.purchased ? state.activeVersion : -1;
                            if (version >= 0) {
                                key = sku + "." + String.valueOf(version);
                            }
                        }
                        for (final String item : inventory.getAllSkus()) {
                            // Every other owned SKU that starts with the requested name, such as
                            // 'gold.1', is offered to the filter; the key itself is returned
                            // instead.
                            if ((key == null || !item.equals(key)) && item.startsWith(sku)) {
                                final Purchase purchase = inventory.getPurchase(item);
                                filter.matches(new DownloadController.Item(purchase.sku, purchase.orderId,
                                        purchase.developerPayload, purchase.purchaseTime));
                            }
                        }
                        final DownloadController.Item keyDownload;
                        if (key == null) {
                            keyDownload = null;
                        }
                        else {
                            final Purchase keyPurchase = inventory.getPurchase(key);
                            keyDownload = new DownloadController.Item(key, keyPurchase.orderId,
                                    keyPurchase.developerPayload, keyPurchase.purchaseTime);
                        }
                        return keyDownload;
                    }
                });
                // Cleared so each listener set through setListener gets onDownloadReady once.
                manager.downloadListener = null;
            }

            if (!manager.initialized) {
                manager.initialized = true;
            }

            // notifyStarted sets the factory's started flag that enqueueDownload needs, and tells
            // every view's callback.
            manager.owner.notifyStarted();
            // Cleared last, so another query can start only after this one's results are applied.
            manager.queryInProgress = false;
        }
    }
}
