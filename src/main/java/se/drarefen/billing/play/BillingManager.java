/*
 * Holds the billing state for one factory: an IabHelper, per-SKU PurchaseStates, and the listeners
 * and receiver that the factory attaches. The constructor binds the helper to the Play Store
 * billing service. If setup succeeds it starts an inventory query; if it fails it disposes the
 * helper and nulls it. queryInventory runs the query on a new thread, guarded by queryInProgress,
 * and InventoryListener applies the result. Progress and errors go to the owner's newest callback
 * through notifyProgress.
 */
package se.drarefen.billing.play;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.Set;

import se.drarefen.base.downloadbase.DownloadController;
import se.drarefen.base.downloadbase.DownloadUiFactory;
import se.drarefen.iab.IabHelper;
import se.drarefen.iab.IabHelper$1;
import se.drarefen.iab.IabHelper$2;
import se.drarefen.iab.IabResult;
import se.drarefen.iab.PurchasesUpdatedReceiver;

public final class BillingManager implements PurchasesUpdatedReceiver.Listener {
    /**
     * Set to null when setup fails or when the factory disposes it; most paths treat a null helper
     * as billing being unavailable and do nothing.
     */
    public IabHelper helper;
    IabHelper.QueryInventoryFinishedListener queryListener;
    IabHelper.OnPurchaseFinishedListener purchaseListener;

    PurchasesUpdatedReceiver receiver;

    public PurchaseStates states;
    final BillingUiFactory owner;
    /**
     * Set by BillingView.setListener and cleared after the next successful inventory query hands
     * it a result, so it fires at most once for each setting.
     */
    DownloadController.Listener downloadListener;
    /**
     * The versioned SKU of the purchase being started, or null when the SKU is already purchased;
     * it is used when a purchase result arrives without a Purchase.
     */
    String pendingSku;
    public boolean queryInProgress;
    /**
     * Turned on by the first successful inventory query and never turned off here.
     */
    public boolean initialized;
    private final String publicKey;

    public BillingManager(BillingUiFactory owner, Context ctx, String publicKey) {
        this.owner = owner;
        this.publicKey = publicKey;
        this.helper = new IabHelper(ctx, this.publicKey);
        this.queryInProgress = false;
        this.initialized = false;
        final IabHelper setupHelper = helper;
        final IabHelper.OnSetupFinishedListener setupListener = new IabHelper.OnSetupFinishedListener() {
            @Override
            public final void onSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    new StringBuilder("Problem setting up In-app Billing: ").append(result);
                    // With the helper nulled, queryInventory and the purchase paths return early
                    // from now on.
                    helper.dispose();
                    helper = null;
                }
                else {
                    // The first inventory query is what eventually marks the manager initialized
                    // and the factory started.
                    queryInventory();
                }
            }
        };
        // Bind to the Play Store billing service
        setupHelper.checkNotDisposed();
        if (setupHelper.setupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        setupHelper.serviceConnection = new IabHelper$1(setupHelper, setupListener);
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        if (setupHelper.context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
                || !setupHelper.context.bindService(serviceIntent, setupHelper.serviceConnection, Context.BIND_AUTO_CREATE)) {
            // When no service answers the intent or binding fails, the listener runs synchronously
            // with response 3, so the helper is already null when the constructor returns.
            setupListener.onSetupFinished(new IabResult(3, "Billing service unavailable on device."));
        }
        // Created after binding; SKU entries are added later through registerSkus or
        // BillingView.show.
        states = new PurchaseStates();
    }

    final void queryCallback() {
        owner.getCallback();
    }

    final void notifyProgress(final int redId, final IabResult result) {
        // A null result, as PurchaseListener passes after a failed authenticity check, is reported
        // as response -1.
        final int response = result != null ? result.response : -1;
        final DownloadUiFactory.Callback callback = owner.getCallback();
        if (callback != null) {
            callback.onProgress(redId, response);
        }
    }

    /**
     * Adds a fresh State for each SKU not yet known and leaves existing entries untouched. Returns
     * true only if something was added: with 'a' already present, {a, b} adds b and returns true,
     * while {a} or an empty set returns false.
     */
    public final boolean registerSkus(final Set<String> skus) {
        final PurchaseStates skuStates = this.states;
        boolean added = false;
        for (String sku : skus) {
            if (!skuStates.entries.containsKey(sku)) {
                if (!added) {
                    added = true;
                }
                skuStates.entries.put(sku, new PurchaseStates.State());
            }
        }
        return added;
    }

    public final void queryInventory() {
        // Only one inventory query runs at a time. The inventory listener clears queryInProgress
        // when a successful query finishes. Before the helper's setup has finished none starts;
        // the setup listener queries once it is done.
        if (queryInProgress || helper == null || !helper.setupDone) {
            return;
        }
        queryInProgress = true;
        final IabHelper queryHelper = helper;
        // queryListener is read as the query starts, so it must already be set; BillingUiFactory
        // sets it right after building the manager.
        final IabHelper.QueryInventoryFinishedListener listener = queryListener;
        // Handler() binds to the calling thread's Looper, so this must run on a thread that has
        // one; the worker thread receives the handler along with the listener.
        final Handler handler = new Handler();
        queryHelper.checkNotDisposed();
        queryHelper.checkSetupDone("queryInventory");
        queryHelper.flagStartAsync("refresh inventory");
        new Thread(new IabHelper$2(queryHelper, listener, handler)).start();
    }

    @Override
    public final void onPurchasesUpdated() {
        // Triggered by the PurchasesUpdatedReceiver that BillingUiFactory registers for the
        // purchases-updated broadcast; while a query is already running, this does nothing.
        this.queryInventory();
    }
}
