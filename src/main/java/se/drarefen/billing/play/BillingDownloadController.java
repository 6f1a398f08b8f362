/*
 * Forwards the download-controller calls to a DownloadView that the factory builds once the base
 * class has found Play services available or connected. Each call reaches the view only when the
 * view exists, and some also need the activity to still be reachable; otherwise they return -1 or
 * false or do nothing. The SKU set given to the constructor goes to the factory's restoreState,
 * and cancelAll passes its set to saveState.
 */
package se.drarefen.billing.play;

import android.app.Activity;
import android.content.Intent;

import java.util.Set;

import se.drarefen.base.downloadbase.DownloadUiFactory;
import se.drarefen.base.downloadbase.DownloadView;

public final class BillingDownloadController extends ResolvableController {
    protected final DownloadUiFactory factory;
    protected DownloadUiFactory.Callback callback;
    protected final int mode;
    /**
     * Null until createView runs; every forwarding method checks it first.
     */
    protected DownloadView view;

    public BillingDownloadController(final DownloadUiFactory factory, final int viewType, final Activity activity,
            final int requestCode, final DownloadUiFactory.Callback callback, final Set<String> set) {
        super(viewType, activity, requestCode);
        this.factory = factory;
        this.mode = 0;
        this.callback = callback;
        if (set != null) {
            factory.restoreState(set);
        }
    }

    @Override
    public final int enqueueDownload(final String sku, final boolean anyVersion) {
        DownloadView view = null;
        if (this.view != null) {
            view = null;
            // The view counts only while the weakly held activity is still reachable; if either is
            // missing the result is -1, the same value BillingView gives before billing has
            // started.
            if (this.activityRef.get() != null) {
                view = this.view;
            }
        }
        return (view == null) ? -1 : this.view.enqueueDownload(sku, anyVersion);
    }

    @Override
    public final void stop() {
        super.stop();
        if (this.view != null) {
            this.view.pause();
        }
    }

    @Override
    public final void remove(String sku) {
        // Starts the view's purchase flow for the SKU through show, only when both the view and
        // the activity are present.
        if (this.view != null) {
            final Activity activity = activityRef.get();
            if (activity != null) {
                this.view.show(activity, sku);
            }
        }
    }

    @Override
    public final void cancelAll(final Set<String> set) {
        this.factory.saveState(set);
    }

    @Override
    public final void setListener(final Listener listener) {
        if (this.view != null) {
            this.view.setListener(listener);
        }
    }

    @Override
    public final boolean handleActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        return this.view != null && this.view.handleActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public final void resume() {
        super.resume();
        if (this.view != null) {
            this.view.resume();
        }
    }

    @Override
    public final void clear() {
        // Cancelling the view detaches it from the factory; if it was the last view, the factory
        // releases its billing manager.
        super.clear();
        if (this.view != null) {
            this.view.cancel();
        }
    }

    @Override
    public final boolean isRunning() {
        // For a BillingView, isFinished stays false until the first inventory query has succeeded.
        return this.view != null && this.view.isFinished();
    }

    @Override
    protected final void createView() {
        final Activity activity = activityRef.get();
        if (activity != null) {
            // The factory builds a new billing manager here when none exists, so billing setup
            // begins at this call.
            view = factory.createView(viewType, activity, callback);
        }
    }
}
