package se.drarefen.billing.play;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.lang.ref.WeakReference;

import se.drarefen.base.downloadbase.DownloadController;

/**
 * Creates the view only once the availability check passes or a connection problem is resolved.
 * resolving stops a second resolution from starting while one is shown.
 */
public abstract class ResolvableController implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener,
        com.google.android.gms.common.api.c.b, com.google.android.gms.common.api.c.c_2, DownloadController {
    /**
     * Held weakly so the controller does not keep the activity alive. Every use checks for null.
     */
    protected final WeakReference<Activity> activityRef;
    protected final int requestCode;
    protected final int viewType;
    protected boolean resolving;

    public ResolvableController(final int viewType, final Activity activity, final int requestCode) {
        this.viewType = viewType;
        this.activityRef = new WeakReference<Activity>(activity);
        this.requestCode = requestCode;
    }

    private void showErrorDialog(final int errorCode) {
        final Activity activity = this.activityRef.get();
        if (activity != null) {
            Dialog dialog = com.google.android.gms.common.b.a().a(activity, errorCode, this.requestCode, this);
            // There is no dialog for an error that the user cannot resolve.
            if (dialog != null) {
                dialog.setOnDismissListener(this);
                dialog.show();
            }
        }
    }

    private void checkPlayServices() {
        final Activity activity = this.activityRef.get();
        if (activity != null) {
            final com.google.android.gms.common.b availability = com.google.android.gms.common.b.a();
            final int status = availability.a(activity);
            // Status 0 creates the view. A nonzero status shows the dialog only when a(status)
            // holds; otherwise nothing happens.
            if (status == 0) {
                this.createView();
            } else if (availability.a(status)) {
                showErrorDialog(status);
            }
        }
    }

    @Override
    public void stop() {
    }

    @Override
    public final void a(final int n) {
    }

    @Override
    public final void a(final Bundle bundle) {
        this.createView();
    }

    @Override
    public final void a(final ConnectionResult connectionResult) {
        if (this.resolving) {
            return;
        }
        // resolving is set before the intent is sent. The matching result arrives through
        // canHandle.
        if (connectionResult.a()) {
            final Activity activity = this.activityRef.get();
            if (activity != null) {
                try {
                    this.resolving = true;
                    final int code = this.requestCode;
                    if (connectionResult.a()) {
                        activity.startIntentSenderForResult(connectionResult.d.getIntentSender(), code, null, 0, 0, 0);
                    }
                } catch (IntentSender.SendIntentException ex) {
                    // Nothing was started, so later failures are handled again.
                    this.resolving = false;
                }
            }
        }
        else {
            // While the error dialog is shown, further failures are ignored until it is dismissed
            // or cancelled.
            showErrorDialog(connectionResult.c_3);
            this.resolving = true;
        }
    }

    @Override
    public final boolean canHandle(final int requestCode, final int resultCode) {
        boolean handled = false;
        // Only results for this controller's request code are consumed. RESULT_OK (-1) re-runs the
        // availability check.
        if (requestCode == this.requestCode) {
            this.resolving = false;
            if (resultCode == -1) {
                this.checkPlayServices();
            }
            handled = true;
        }
        return handled;
    }

    @Override
    public void resume() {

    }

    @Override
    public final void restoreState(Bundle bundle) {
        if (activityRef.get() != null) {
            // Uses the same bundle key as saveState, so a resolution in progress survives
            // recreation.
            resolving = bundle != null && bundle.getBoolean("se.drarefen.googleapi_resolve", false);
            checkPlayServices();
        }
    }

    @Override
    public void clear() {
    }

    @Override
    public final void saveState(final Bundle bundle) {
        bundle.putBoolean("se.drarefen.googleapi_resolve", resolving);
    }

    protected abstract void createView();

    @Override
    public void onDismiss(DialogInterface dialog) {
        resolving = false;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        resolving = false;
    }
}
