package se.drarefen.iab;
// SKELETON: to be replaced by the real implementation.
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import com.android.vending.billing.IInAppBillingService;
public class IabHelper {
    public interface OnSetupFinishedListener { void onSetupFinished(IabResult result); }
    public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
    public interface OnPurchaseFinishedListener { void onPurchaseFinished(IabResult result, Purchase info); }
    public boolean setupDone, subscriptionsSupported;
    public ServiceConnection serviceConnection;
    public Context context;
    public IInAppBillingService service;
    public int requestCode;
    public OnPurchaseFinishedListener purchaseListener;
    public String purchasingItemType;
    public IabHelper(Context ctx, String key) { context = ctx; }
    public void checkNotDisposed() {}
    public void dispose() {}
    public void checkSetupDone(String op) {}
    public void flagStartAsync(String op) {}
    public void flagEndAsync() {}
    public static int getResponseCodeFromBundle(Bundle b) { return 0; }
    public static String getResponseDesc(int code) { return null; }
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data, String pendingSku) { return false; }
}
