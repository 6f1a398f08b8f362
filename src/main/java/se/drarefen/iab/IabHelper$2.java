/*
 * Meant to run off the caller's thread. It pages through getPurchases, passing back the
 * continuation token from the previous page, until no token is left. Every purchase that verifies
 * is added to one Inventory. A non-zero response, a RemoteException or a JSONException ends the
 * loop and gives a null inventory with its own result code. The result is then posted to the
 * handler.
 */
package se.drarefen.iab;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * The Runnable that queries the owned "inapp" purchases, page by page over the continuation
 * token, off the caller's thread. Only purchases whose signature the helper's key verifies go into
 * the inventory. The result is posted to the handler, where flagEndAsync runs before the listener.
 */
public class IabHelper$2 implements Runnable {
    final IabHelper helper;
    final IabHelper.QueryInventoryFinishedListener listener;
    final Handler handler;

    public IabHelper$2(final IabHelper helper, final IabHelper.QueryInventoryFinishedListener listener,
            final Handler handler) {
        this.helper = helper;
        this.listener = listener;
        this.handler = handler;
    }

    @Override
    public void run() {
        Inventory inventory = new Inventory();
        IabResult result = new IabResult(0, "Inventory refresh successful.");
        try {
            // A null token asks for the first page.
            String continuationToken = null;
            do {
                final Bundle owned = helper.service.getPurchases(3, helper.context.getPackageName(), "inapp",
                        continuationToken);
                final int response = IabHelper.getResponseCodeFromBundle(owned);
                // A failed page throws away the pages already read, and the listener gets a null
                // inventory.
                if (response != 0) {
                    result = new IabResult(response, "Error refreshing inventory (querying owned items).");
                    inventory = null;
                    break;
                }
                final ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                final ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                for (int i = 0; i < dataList.size(); i++) {
                    final String purchaseData = dataList.get(i);
                    // A purchase whose signature does not verify is left out.
                    if (IabHelper.verifyPurchase(helper.signatureBase64, purchaseData, signatureList.get(i))) {
                        inventory.addPurchase(new Purchase(purchaseData));
                    }
                }
                // A missing or empty token ends the loop.
                continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (continuationToken != null && continuationToken.length() > 0);
        } catch (RemoteException ex) {
            result = new IabResult(-1001, "Remote exception while refreshing inventory.");
            inventory = null;
        } catch (JSONException ex) {
            result = new IabResult(-1002, "Error parsing JSON response while refreshing inventory.");
            inventory = null;
        }
        // Copies into final locals so the posted Runnable can capture them.
        final IabResult finalResult = result;
        final Inventory finalInventory = inventory;
        // The posted Runnable runs on the handler's thread, so the listener is called there rather
        // than on the thread that ran the query.
        handler.post(new Runnable() {
            @Override
            public void run() {
                helper.flagEndAsync();
                if (listener != null) {
                    listener.onQueryInventoryFinished(finalResult, finalInventory);
                }
            }
        });
    }
}
