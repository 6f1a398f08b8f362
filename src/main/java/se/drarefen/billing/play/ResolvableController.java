/*
 * Checks Google Play services for a weakly held activity, and calls the subclass's createView once
 * they are available or a client connects. restoreState starts the check. An error the user can
 * resolve shows the platform's error dialog, and a connection failure either launches its
 * resolution intent or shows that dialog. The resolving flag keeps only one resolution outstanding
 * from connection failures: it is set when a resolution intent or failure dialog starts, and
 * cleared by canHandle for this requestCode and by the dialog's dismiss or cancel. RESULT_OK
 * through canHandle runs the check again.
 */
package se.drarefen.billing.play;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;

import java.lang.ref.WeakReference;

import se.drarefen.base.downloadbase.DownloadController;

public abstract class ResolvableController implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, DownloadController {
    protected final WeakReference<Activity> activityRef;
    protected final int requestCode;
    protected final int viewType;
    /**
     * True while a resolution intent or failure dialog is outstanding; it survives activity
     * recreation through saveState and restoreState.
     */
    protected boolean resolving;

    public ResolvableController(final int viewType, final Activity activity, final int requestCode) {
        this.viewType = viewType;
        this.activityRef = new WeakReference<Activity>(activity);
        this.requestCode = requestCode;
    }

    private void showErrorDialog(final int errorCode) {
        final Activity activity = this.activityRef.get();
        if (activity != null) {
            // This controller is the cancel listener and, below, the dismiss listener; both clear
            // resolving.
            Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(activity, errorCode, this.requestCode, this);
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
            final GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
            final int status = availability.isGooglePlayServicesAvailable(activity);
            // SUCCESS creates the view. Any other status shows the dialog only when the user can
            // resolve it; otherwise nothing happens.
            if (status == ConnectionResult.SUCCESS) {
                this.createView();
            } else if (availability.isUserResolvableError(status)) {
                showErrorDialog(status);
            }
        }
    }

    @Override
    public void stop() {
    }

    @Override
    public final void onConnectionSuspended(final int n) {
    }

    @Override
    public final void onConnected(final Bundle bundle) {
        // A connected client also creates the view, separately from the availability check.
        this.createView();
    }

    @Override
    public final void onConnectionFailed(final ConnectionResult connectionResult) {
        // While a resolution is outstanding, further failures are ignored, so dialogs and intents
        // do not stack.
        if (this.resolving) {
            return;
        }
        if (connectionResult.hasResolution()) {
            final Activity activity = this.activityRef.get();
            if (activity != null) {
                try {
                    // Set before launching; the result returns through canHandle with requestCode,
                    // which clears it.
                    this.resolving = true;
                    if (connectionResult.hasResolution()) {
                        activity.startIntentSenderForResult(connectionResult.getResolution().getIntentSender(),
                                this.requestCode, null, 0, 0, 0);
                    }
                } catch (IntentSender.SendIntentException ex) {
                    // Nothing was started, so later failures are handled again.
                    this.resolving = false;
                }
            }
        }
        else {
            // Without a resolution, the error dialog is shown and resolving stays true until that
            // dialog is dismissed or cancelled.
            showErrorDialog(connectionResult.getErrorCode());
            this.resolving = true;
        }
    }

    @Override
    public final boolean canHandle(final int requestCode, final int resultCode) {
        boolean handled = false;
        // Only results for this controller's request code are consumed. RESULT_OK re-runs the
        // availability check.
        if (requestCode == this.requestCode) {
            // Any result for this request code ends the resolution, a cancel included, so later
            // failures are handled again.
            this.resolving = false;
            if (resultCode == Activity.RESULT_OK) {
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
        // With the activity gone, nothing is restored or checked.
        if (activityRef.get() != null) {
            // A null bundle or a missing key means no resolution was outstanding; the key matches
            // the one saveState writes.
            resolving = bundle != null && bundle.getBoolean("se.drarefen.googleapi_resolve", false);
            checkPlayServices();
        }
    }

    @Override
    public void clear() {
    }

    @Override
    public final void saveState(final Bundle bundle) {
        // Needs a non-null bundle; restoreState reads the value back under the same key.
        bundle.putBoolean("se.drarefen.googleapi_resolve", resolving);
    }

    /**
     * Called when the availability check succeeds or a client connects; implementations build the
     * view that the other methods forward to.
     */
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
