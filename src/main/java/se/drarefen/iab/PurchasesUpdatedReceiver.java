/*
 * Calls its single listener on every broadcast it receives and ignores the intent, so which events
 * trigger it depends only on the filter it is registered with.
 */
package se.drarefen.iab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tells its listener about the store's PURCHASES_UPDATED broadcast.
 */
public class PurchasesUpdatedReceiver extends BroadcastReceiver {
    public interface Listener {
        void onPurchasesUpdated();
    }

    private final Listener listener;

    public PurchasesUpdatedReceiver(final Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        listener.onPurchasesUpdated();
    }
}
