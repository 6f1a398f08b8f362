/*
 * Creates download views that share one BillingManager, built when first needed, and owns that
 * manager's lifetime. The first createView builds it, registers SKUs held back by restoreState,
 * registers a receiver for purchases-updated broadcasts, and attaches the inventory and purchase
 * listeners. Removing the last view tears all of that down. The views list feeds getCallback,
 * which uses the newest view, and notifyStarted, which reaches every view. Subclasses supply the
 * public key, the developer payload, the purchase check and the hook run after a verified
 * purchase.
 */
package se.drarefen.billing.play;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.Set;

import se.drarefen.base.downloadbase.DownloadUiFactory;
import se.drarefen.base.downloadbase.DownloadView;
import se.drarefen.iab.PurchasesUpdatedReceiver;

public abstract class BillingUiFactory implements DownloadUiFactory {
    protected Context context;
    BillingManager manager;
    /**
     * Set by the first successful inventory query through notifyStarted, and
     * BillingView.enqueueDownload returns -1 until then; removeView does not reset it.
     */
    protected boolean started;
    ArrayList<DownloadView> views;
    /**
     * SKUs handed over before a manager exists; createView registers them and drops them when it
     * builds one.
     */
    Set<String> pendingSkus;

    public BillingUiFactory(final Context context) {
        this.started = false;
        this.context = context;
        this.views = new ArrayList<DownloadView>(3);
    }

    /**
     * Callers treat any positive result as an owned purchase, and the value 2 as the one that
     * makes that version active and verified.
     */
    public abstract int checkPurchase(final String p0, final String p1);

    public abstract String getPublicKey();

    public abstract String getDeveloperPayload(final String p0);

    @Override
    public final DownloadView createView(final int viewType, final Activity activity, final Callback callback) {
        // Built only when none exists: for the first view, or after removeView dropped the last
        // one.
        if (manager == null) {
            manager = new BillingManager(this, this.context, this.getPublicKey());
            if (pendingSkus != null) {
                manager.registerSkus(pendingSkus);
                pendingSkus = null;
            }
            final BillingManager newManager = manager;
            // The receiver and both listeners are attached after the constructor has started
            // binding; queryInventory reads queryListener when a query starts, so these must be in
            // place before setup succeeds.
            newManager.receiver = new PurchasesUpdatedReceiver(newManager);
            final IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
            this.context.registerReceiver(newManager.receiver, filter);
            newManager.queryListener = new InventoryListener(newManager);
            newManager.purchaseListener = new PurchaseListener(newManager);
        }
        final DownloadView item = this.newView(activity, viewType, callback);
        // Kept so getCallback and notifyStarted can reach each view's callback, and so removeView
        // can tell when the last view is gone.
        this.views.add(item);
        return item;
    }

    public DownloadView newView(final Activity activity, final int viewType, final Callback callback) {
        return new BillingView(this, callback);
    }

    @Override
    public final void restoreState(final Set<String> pendingSkus) {
        // If a manager already exists, the set is not registered, and removeView drops it when the
        // last view goes.
        this.pendingSkus = pendingSkus;
    }

    public final void removeView(final BillingView billingView) {
        this.views.remove(billingView);
        // The last view's removal unregisters the receiver, disposes the helper and drops the
        // manager, so the manager must be non-null here; the next createView starts billing setup
        // again.
        if (this.views.isEmpty()) {
            final BillingManager oldManager = manager;
            context.unregisterReceiver(oldManager.receiver);
            oldManager.receiver = null;
            oldManager.queryListener = null;
            oldManager.purchaseListener = null;
            if (oldManager.helper != null) {
                oldManager.helper.dispose();
                oldManager.helper = null;
            }
            oldManager.states = null;
            manager = null;
            if (pendingSkus != null) {
                pendingSkus = null;
            }
        }
    }

    public abstract void onPurchaseVerified();

    @Override
    public final void saveState(final Set<String> set) {
        // A null set always refreshes. A non-null set refreshes only when it adds a new SKU, so
        // {a} with a already registered does nothing. Without a manager nothing happens and the
        // set is not kept.
        if (manager != null && (set == null || manager.registerSkus(set))) {
            manager.queryInventory();
        }
    }

    public final Callback getCallback() {
        final int size = this.views.size();
        Callback callback = null;
        if (size > 0) {
            // The most recently added view's callback wins; it can be null, for instance when a
            // BillingView's weakly held callback has been collected.
            callback = this.views.get(-1 + size).getCallback();
        }
        return callback;
    }

    public final boolean isStarted() {
        return this.started;
    }

    public final void notifyStarted() {
        if (!this.started) {
            this.started = true;
        }
        // Every view with a live callback gets onStarted on each call, not only the first time
        // started is set.
        for (final DownloadView downloadView : views) {
            final Callback callback = downloadView.getCallback();
            if (callback != null) {
                callback.onStarted();
            }
        }
    }
}
