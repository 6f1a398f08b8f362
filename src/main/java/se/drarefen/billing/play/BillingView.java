/*
 * Implements a download view on the factory's shared BillingManager, so all views see the same
 * helper and purchase states. enqueueDownload answers from those states. show reserves the next
 * versioned SKU and launches the billing buy intent, and handleActivityResult passes the activity
 * result back to the helper. Purchase and inventory outcomes arrive through PurchaseListener and
 * InventoryListener. Removing the last view releases the manager, and the methods that read it
 * assume at least one view is still attached.
 */
package se.drarefen.billing.play;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;

import java.lang.ref.WeakReference;

import se.drarefen.base.downloadbase.DownloadController;
import se.drarefen.base.downloadbase.DownloadUiFactory;
import se.drarefen.base.downloadbase.DownloadView;
import se.drarefen.iab.IabHelper;
import se.drarefen.iab.IabResult;

public class BillingView implements DownloadView {
    /**
     * Held weakly, so the view does not keep the callback alive; getCallback returns null once it
     * is collected.
     */
    WeakReference<DownloadUiFactory.Callback> callbackRef;
    private final BillingUiFactory factory;

    public BillingView(final BillingUiFactory factory, final DownloadUiFactory.Callback callback) {
        this.factory = factory;
        this.callbackRef = new WeakReference<DownloadUiFactory.Callback>(callback);
    }

    @Override
    public final int enqueueDownload(final String sku, final boolean anyVersion) {
        final boolean started = factory.isStarted();
        // Returns -1 until the factory has started or while the helper is gone, 0 when the SKU is
        // not available, and 1 when it is.
        int status = -1;
        if (started) {
            final BillingManager manager = this.factory.manager;
            if (manager.helper != null) {
                final PurchaseStates.State state = manager.states.entries.get(sku);
                // A purchased SKU always counts; with anyVersion set, an earlier version also
                // counts. With purchased false and latestVersion 2, anyVersion true gives 1 and
                // false gives 0; an unregistered SKU gives 0.
                final boolean available = state != null
                        && (state.purchased || (anyVersion && state.latestVersion > 0));
                status = 0;
                if (available) {
                    status = 1;
                }
            }
        }
        return status;
    }

    @Override
    public void pause() {
    }

    @Override
    public final void show(final Activity callingActivity, final String s) {
        // Requires a live manager; an unknown SKU gets a fresh State registered here.
        final BillingManager manager = this.factory.manager;
        final PurchaseStates states = manager.states;
        PurchaseStates.State state = states.entries.get(s);
        if (state == null) {
            state = new PurchaseStates.State();
            states.entries.put(s, state);
        }
        // Each new purchase uses the next versioned SKU "<sku>.<version>"
        final String versionedSku;
        if (state.purchased) {
            versionedSku = null;
        }
        else {
            // Reserves the next version as active: with latestVersion 2, activeVersion becomes 3
            // and the purchase is for 'gold.3' when s is 'gold'. PurchaseListener rolls this back
            // if the purchase fails.
            state.activeVersion = state.latestVersion + 1;
            versionedSku = s + "." + String.valueOf(state.activeVersion);
        }
        manager.pendingSku = versionedSku;

        if (manager.pendingSku == null) {
            // An already purchased SKU is not bought again; the callback gets this error with
            // response 5.
            manager.notifyProgress(R.string.billing_error_purchasing, new IabResult(5, null));
        }
        else {
            manager.owner.getCallback();
            // Without a helper the reserved version stays set, but no flow starts.
            if (manager.helper != null) {
                final IabHelper helper = manager.helper;
                final String itemSku = manager.pendingSku;
                final IabHelper.OnPurchaseFinishedListener listener = manager.purchaseListener;
                final String payload = manager.owner.getDeveloperPayload(manager.pendingSku);
                helper.checkNotDisposed();
                helper.checkSetupDone("launchPurchaseFlow");
                helper.flagStartAsync("launchPurchaseFlow");
                if ("inapp".equals("subs") && !helper.subscriptionsSupported) {
                    final IabResult result = new IabResult(-1009, "Subscriptions are not available.");
                    helper.flagEndAsync();
                    if (listener != null) {
                        listener.onPurchaseFinished(result, null);
                    }
                }
                else {
                    try {
                        new StringBuilder("Constructing buy intent for ").append(itemSku).append(", item type: ")
                                .append("inapp");
                        // Asks the billing service, API version 3, for a buy intent for the
                        // versioned SKU, with the developer payload the owner computes for it.
                        final Bundle buyIntentBundle = helper.service.getBuyIntent(3,
                                helper.context.getPackageName(), itemSku, "inapp", payload);
                        final int response = IabHelper.getResponseCodeFromBundle(buyIntentBundle);
                        // Each failure path ends the async operation begun above and gives the
                        // listener a result with no Purchase, so PurchaseListener falls back to
                        // pendingSku.
                        if (response != 0) {
                            new StringBuilder("Unable to buy item, Error response: ")
                                    .append(IabHelper.getResponseDesc(response));
                            helper.flagEndAsync();
                            final IabResult result = new IabResult(response, "Unable to buy item");
                            if (listener != null) {
                                listener.onPurchaseFinished(result, null);
                            }
                        }
                        else {
                            final PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
                            new StringBuilder("Launching buy intent for ").append(itemSku).append(". Request code: 4");
                            // The helper records request code 4 and the listener; the activity's
                            // result must reach handleActivityResult below for the purchase to
                            // finish.
                            helper.requestCode = 4;
                            helper.purchaseListener = listener;
                            helper.purchasingItemType = "inapp";
                            callingActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), 4, new Intent(),
                                    Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue(),
                                    Integer.valueOf(0).intValue());
                        }
                    } catch (IntentSender.SendIntentException ex) {
                        ex.printStackTrace();
                        helper.flagEndAsync();
                        final IabResult result = new IabResult(-1004, "Failed to send intent.");
                        if (listener != null) {
                            listener.onPurchaseFinished(result, null);
                        }
                    } catch (RemoteException ex) {
                        ex.printStackTrace();
                        helper.flagEndAsync();
                        final IabResult result = new IabResult(-1001, "Remote exception while starting purchase flow");
                        if (listener != null) {
                            listener.onPurchaseFinished(result, null);
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void setListener(final DownloadController.Listener listener) {
        final BillingManager manager = this.factory.manager;
        // The listener waits for the next successful inventory query, which calls it once and
        // clears it; if a query is already running, that query delivers it.
        manager.downloadListener = listener;
        manager.queryInventory();
    }

    @Override
    public final boolean handleActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        final BillingManager manager = this.factory.manager;
        // The helper gets the pending versioned SKU along with the result; this returns false when
        // billing is gone.
        return manager.helper != null
                && manager.helper.handleActivityResult(requestCode, resultCode, intent, manager.pendingSku);
    }

    @Override
    public void resume() {
    }

    @Override
    public void cancel() {
        // Cleared before removeView, because removing the last view sets the factory's manager to
        // null.
        factory.manager.downloadListener = null;
        factory.removeView(this);
    }

    @Override
    public final DownloadUiFactory.Callback getCallback() {
        return callbackRef.get();
    }

    @Override
    public final boolean isFinished() {
        // True once the first inventory query has succeeded for the current manager.
        return factory.manager.initialized;
    }
}
