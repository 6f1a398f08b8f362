/*
 * Finishes a purchase flow started by BillingView.show. A failure releases the version that show
 * reserved, if it is still active, and reports an error to the newest callback. A success counts
 * only if the owner's checkPurchase returns 2. It then raises latestVersion and marks the active
 * version purchased; on the first such success it calls onPurchaseVerified and onStopped, and
 * onStarted follows every accepted success.
 */
package se.drarefen.billing.play;

import se.drarefen.base.downloadbase.DownloadController;
import se.drarefen.base.downloadbase.DownloadUiFactory;
import se.drarefen.iab.IabHelper;
import se.drarefen.iab.IabResult;
import se.drarefen.iab.Purchase;

final class PurchaseListener implements IabHelper.OnPurchaseFinishedListener
{
    final BillingManager manager;

    PurchaseListener(final BillingManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onPurchaseFinished(final IabResult result, final Purchase purchase) {
        final StringBuilder sb = new StringBuilder("Purchase finished: ");
        sb.append(result);
        sb.append(", purchase: ");
        sb.append(purchase);
        // Failure results arrive without a Purchase, so the SKU falls back to the one
        // BillingView.show launched.
        final String sku = (purchase == null) ? manager.pendingSku : purchase.sku;
        if (result.isFailure()) {
            final String baseSku = PurchaseStates.baseSku(sku);
            // When baseSku yields null, nothing is rolled back.
            if (baseSku != null) {
                final PurchaseStates.State state = manager.states.entries.get(baseSku);
                if (state != null) {
                    final int version = PurchaseStates.version(sku);
                    // Only a version that is still active is released. After show reserved
                    // 'gold.3', a failure for 'gold.3' sets activeVersion to -1, and the next show
                    // reserves 3 again because latestVersion is unchanged.
                    if (state.activeVersion == version) {
                        state.activeVersion = -1;
                    }
                }
            }
            manager.notifyProgress(R.string.billing_error_purchasing, result);
            manager.queryCallback();
        }
        else if (manager.helper != null) {
            // Only a check result of 2 accepts the purchase; any other value reports a
            // verification error with response -1 and leaves the state unchanged.
            if (manager.owner.checkPurchase(purchase.sku, purchase.developerPayload) != 2) {
                manager.notifyProgress(R.string.billing_error_purchasing_authenticity_verification_failed, null);
                manager.queryCallback();
            }
            else {
                boolean newlyPurchased = false;
                final String baseSku = PurchaseStates.baseSku(sku);
                if (baseSku != null) {
                    final PurchaseStates.State state = manager.states.entries.get(baseSku);
                    if (state != null) {
                        final int version = PurchaseStates.version(sku);
                        if (state.latestVersion < version) {
                            state.latestVersion = version;
                        }
                        // newlyPurchased is set only on the first success for the active version,
                        // so onPurchaseVerified and onStopped do not repeat for a duplicate
                        // result.
                        if (state.activeVersion == version && !state.purchased) {
                            state.purchased = true;
                            newlyPurchased = true;
                        }
                    }
                }
                if (newlyPurchased) {
                    new DownloadController.Item(purchase.sku, purchase.orderId, purchase.developerPayload,
                            purchase.purchaseTime);
                    manager.owner.onPurchaseVerified();
                    final DownloadUiFactory.Callback callback = manager.owner.getCallback();
                    if (callback != null) {
                        callback.onStopped();
                    }
                }
                // onStarted is sent after every accepted success, duplicates included.
                final DownloadUiFactory.Callback callback2 = manager.owner.getCallback();
                if (callback2 != null) {
                    callback2.onStarted();
                }
            }
        }
    }
}
