package se.drarefen.iab;
// SKELETON
import android.os.Handler;
public class IabHelper$2 implements Runnable {
    public IabHelper$2(IabHelper helper, IabHelper.QueryInventoryFinishedListener listener, Handler handler) {}
    public void run() {}
}
