package se.drarefen.iab;
// SKELETON
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
public class PurchasesUpdatedReceiver extends BroadcastReceiver {
    public interface Listener { void onPurchasesUpdated(); }
    public PurchasesUpdatedReceiver(Listener l) {}
    public void onReceive(Context c, Intent i) {}
}
