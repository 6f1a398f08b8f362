/*
 * When the service connects, this stores its interface on the helper, asks whether version 3
 * supports "inapp" and then "subs", and reports the outcome to the listener. On disconnect it
 * clears the helper's service.
 */
package se.drarefen.iab;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

/**
 * The ServiceConnection that finishes IabHelper's setup: billing v3 for "inapp" must be supported,
 * subscriptions may be. The setup listener is called once with the outcome.
 */
public class IabHelper$1 implements ServiceConnection {
    final IabHelper helper;
    final IabHelper.OnSetupFinishedListener listener;

    public IabHelper$1(final IabHelper helper, final IabHelper.OnSetupFinishedListener listener) {
        this.helper = helper;
        this.listener = listener;
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder binder) {
        // A helper disposed while binding does not finish setup.
        if (helper.disposed) {
            return;
        }
        helper.service = IInAppBillingService.Stub.asInterface(binder);
        final String packageName = helper.context.getPackageName();
        IabResult result;
        try {
            // 0 means supported; any other code becomes the result, and setupDone stays false.
            final int response = helper.service.isBillingSupported(3, packageName, "inapp");
            if (response != 0) {
                result = new IabResult(response, "Error checking for billing v3 support.");
            }
            else {
                // Subscriptions are only checked when "inapp" is supported, and a non-zero answer
                // here does not fail setup.
                helper.subscriptionsSupported = helper.service.isBillingSupported(3, packageName, "subs") == 0;
                helper.setupDone = true;
                result = new IabResult(0, "Setup successful.");
            }
        } catch (RemoteException ex) {
            // The remote call failed, so setup is reported with the helper's own code -1001.
            result = new IabResult(-1001, "RemoteException while setting up in-app billing.");
        }
        if (listener != null) {
            listener.onSetupFinished(result);
        }
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        helper.service = null;
    }
}
