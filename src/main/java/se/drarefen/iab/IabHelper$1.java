package se.drarefen.iab;
// SKELETON
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
public class IabHelper$1 implements ServiceConnection {
    public IabHelper$1(IabHelper helper, IabHelper.OnSetupFinishedListener listener) {}
    public void onServiceConnected(ComponentName name, IBinder service) {}
    public void onServiceDisconnected(ComponentName name) {}
}
