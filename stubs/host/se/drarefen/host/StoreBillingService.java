/*
 * Answers the app's billing calls in process from lists a test fills; install must run before the
 * app binds, and endBuyScreen only after a buy screen was started.
 */
package se.drarefen.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the store's in-app billing service (API version 3, bound with
 * "com.android.vending.billing.InAppBillingService.BIND" in package "com.android.vending"), which
 * can't be had here. It answers unpaid: billing is supported, nothing is owned but what a test
 * records with recordPurchase, and every buy screen ends unpaid (RESULT_CANCELED). install
 * registers it with Robolectric as the host's part.
 */
public final class StoreBillingService extends IInAppBillingService.Stub {
    public static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";
    /** The action of the stand-in's buy screen. */
    static final String BUY = "com.android.vending.billing.PURCHASE";

    private final Context context;
    private final ArrayList<String> purchaseData = new ArrayList<String>();
    private final ArrayList<String> signatures = new ArrayList<String>();

    private StoreBillingService(Context context) {
        this.context = context;
    }

    /**
     * Makes the service resolvable for the bind intent and has bindService hand over this binder,
     * as the store would on a device.
     */
    public static StoreBillingService install(Application app) {
        StoreBillingService store = new StoreBillingService(app);
        Intent bind = new Intent(BIND);
        bind.setPackage(PACKAGE);
        ComponentName name = new ComponentName(PACKAGE, "com.android.vending.billing.InAppBillingService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
        shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter(BIND));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, store);
        return store;
    }

    /** The only way a purchase comes to be owned: a test's own call. */
    public synchronized void recordPurchase(String json, String signature) {
        purchaseData.add(json);
        signatures.add(signature);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Every argument is ignored and 0 always comes back, unlike the store, which answers on
        // the API version and type it is asked about.
        return 0;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent screen = new Intent(BUY);
        screen.setPackage(PACKAGE);
        screen.putExtra("sku", sku);
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    /** Everything recorded, on one page (no continuation token). */
    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // The type is ignored too, so recorded purchases of any type come back together.
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(purchaseData));
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(signatures));
        return answer;
    }

    /**
     * The host's part of the buy screen the activity started last: it ends unpaid, and
     * RESULT_CANCELED goes back to the activity under the request code it was started with.
     *
     * @return the SKU the screen was for
     */
    public static String endBuyScreen(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentSenderRequest request = shadow.getLastIntentSenderRequest();
        Intent screen = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        if (!BUY.equals(screen.getAction())) {
            throw new IllegalStateException("no buy screen was started");
        }
        Intent answer = new Intent();
        answer.putExtra("RESPONSE_CODE", 1);
        shadow.internalCallDispatchActivityResult(null, request.requestCode, Activity.RESULT_CANCELED, answer);
        return screen.getStringExtra("sku");
    }
}
