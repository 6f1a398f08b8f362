/*
 * Holds the bound service, the setup state and the running purchase flow's request code and
 * listener. Setup must be done before any operation, and checkSetupDone throws otherwise. Once
 * disposed, checkNotDisposed throws. handleActivityResult checks the request code first, then
 * checks the state and turns the buy screen's answer into one IabResult, with a Purchase only for
 * the pending SKU. Store codes 0 to 8 and the helper's own negative codes both go through
 * getResponseDesc. verifyPurchase is shared by the purchase result and the inventory query.
 */
package se.drarefen.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Client of the store's billing service (API version 3). Setup runs over IabHelper$1, the
 * ServiceConnection, and the inventory query over IabHelper$2, the Runnable that posts its result
 * to the caller's handler. Those two are top-level classes, so this class has no anonymous ones.
 */
public class IabHelper {
    public interface OnSetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * Set only by IabHelper$1 after "inapp" is found supported; cleared by dispose.
     */
    public boolean setupDone;
    public boolean subscriptionsSupported;
    boolean disposed;
    public ServiceConnection serviceConnection;
    public Context context;
    public IInAppBillingService service;
    /**
     * The request code of the running purchase flow. Results for any other code are not this
     * helper's.
     */
    public int requestCode;
    public OnPurchaseFinishedListener purchaseListener;
    public String purchasingItemType;
    /**
     * Base64 of the X.509 RSA public key that signs the store's purchase data.
     */
    final String signatureBase64;

    public IabHelper(final Context ctx, final String base64PublicKey) {
        this.context = ctx;
        this.signatureBase64 = base64PublicKey;
    }

    public void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of.");
        }
    }

    /**
     * Unbinds from the service when it is connected. A disposed helper can't be used again; a query
     * still running keeps its service reference and its result is dropped by the listener.
     */
    public void dispose() {
        // Cleared first, so checkSetupDone throws for any later operation.
        setupDone = false;
        // service is null after a disconnect, and in that case there is no unbind.
        if (serviceConnection != null && service != null) {
            context.unbindService(serviceConnection);
        }
        disposed = true;
    }

    public void checkSetupDone(final String operation) {
        if (!setupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * Marks the start of an asynchronous operation, paired with flagEndAsync. Neither refuses
     * anything: the store's PURCHASES_UPDATED may start a query while a purchase flow is open, and
     * BillingManager already runs one query at a time.
     */
    public void flagStartAsync(final String operation) {
    }

    public void flagEndAsync() {
    }

    /**
     * The store leaves RESPONSE_CODE out when the answer is OK (0).
     */
    public static int getResponseCodeFromBundle(final Bundle bundle) {
        final Object code = bundle.get("RESPONSE_CODE");
        // A code that is an Integer or a Long is read through Number; any other type throws
        // ClassCastException.
        return (code == null) ? 0 : ((Number) code).intValue();
    }

    /**
     * Codes 0 to 8 are the store's; negative codes are this helper's own.
     */
    public static String getResponseDesc(final int code) {
        switch (code) {
            case 0: return "OK";
            case 1: return "User canceled";
            case 2: return "Service unavailable";
            case 3: return "Billing unavailable";
            case 4: return "Item unavailable";
            case 5: return "Developer error";
            case 6: return "Error";
            case 7: return "Item already owned";
            case 8: return "Item not owned";
            case -1001: return "Remote exception";
            case -1002: return "Bad response received";
            case -1003: return "Purchase signature verification failed";
            case -1004: return "Send intent failed";
            case -1005: return "User cancelled";
            case -1006: return "Unknown purchase response";
            case -1008: return "Unknown error";
            case -1009: return "Subscriptions not available";
            default: return code + ": unknown response";
        }
    }

    /**
     * Turns the buy screen's answer into one call of the purchase listener. Only an answer of
     * RESULT_OK with RESPONSE_CODE 0, purchase data for pendingSku and a signature that the key
     * verifies is a success.
     *
     * @return false when requestCode is not the running purchase flow's
     */
    public boolean handleActivityResult(final int requestCode, final int resultCode, final Intent data,
            final String pendingSku) {
        // Results for other request codes return before the disposed and setup checks, so they
        // never throw here.
        if (requestCode != this.requestCode) {
            return false;
        }
        checkNotDisposed();
        checkSetupDone("handleActivityResult");
        flagEndAsync();
        // A null intent is treated the same as missing extras.
        final Bundle extras = (data == null) ? null : data.getExtras();
        IabResult result;
        Purchase purchase = null;
        // Success needs RESULT_OK and a RESPONSE_CODE of 0 or missing. Only then are the purchase
        // data and signature read.
        if (resultCode == Activity.RESULT_OK && extras != null && getResponseCodeFromBundle(extras) == 0) {
            final String purchaseData = extras.getString("INAPP_PURCHASE_DATA");
            final String signature = extras.getString("INAPP_DATA_SIGNATURE");
            if (purchaseData == null || signature == null) {
                result = new IabResult(-1008, "The store returned no purchase data or signature.");
            }
            else {
                try {
                    purchase = new Purchase(purchaseData);
                    if (!purchase.sku.equals(pendingSku)) {
                        // Not the SKU reserved for this flow, so the reservation is released.
                        purchase = null;
                        result = new IabResult(-1002, "The purchase is not for " + pendingSku + ".");
                    }
                    else if (!verifyPurchase(signatureBase64, purchaseData, signature)) {
                        result = new IabResult(-1003, "Signature verification failed for " + pendingSku + ".");
                    }
                    else {
                        result = new IabResult(0, "Success");
                    }
                } catch (JSONException ex) {
                    // The Purchase constructor threw, so purchase is still null.
                    result = new IabResult(-1002, "Failed to parse purchase data.");
                }
            }
        }
        else if (resultCode == Activity.RESULT_OK) {
            result = (extras == null) ? new IabResult(-1002, "Null data in purchase result.")
                    : new IabResult(getResponseCodeFromBundle(extras), "Problem purchasing item.");
        }
        else if (resultCode == Activity.RESULT_CANCELED) {
            // The user left the buy screen; this gives the helper's code -1005.
            result = new IabResult(-1005, "Purchase of " + pendingSku + " canceled.");
        }
        else {
            result = new IabResult(-1006, "Unknown purchase response.");
        }
        if (purchaseListener != null) {
            purchaseListener.onPurchaseFinished(result, purchase);
        }
        return true;
    }

    /**
     * True when signature is the SHA1withRSA signature of signedData under the Base64 X.509 key.
     * A key or signature that does not parse verifies nothing.
     */
    static boolean verifyPurchase(final String base64PublicKey, final String signedData, final String signature) {
        try {
            // The key is decoded from Base64 and read as an X.509 public key spec for RSA.
            final PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            final Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signed data is checked as its UTF-8 bytes.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException ex) {
            return false;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }
}
