/*
 * Sets up the application object for a book download app. It gives the download base a page
 * loader, per-pack sources, a billing controller and the billing UI factory built in onCreate, and
 * it reports download results as notifications. Purchase, text-to-speech and id state live in
 * static fields that loadPreferences fills lazily from the "PREF_SHARED" preferences. The public
 * accessors hold PackRegistry.LOCK while loading or writing them, and the backup agent takes the
 * same lock. Purchase tokens are built by getDeveloperPayload as "v1p" + id + "/" + revision + "/"
 * + checksum, and isValidToken and checkPurchase check them against the pack's current revision.
 */
package se.drarefen.books.ikkvold;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.view.ViewGroup;

import se.drarefen.base.ads.AdBanner;
import se.drarefen.base.downloadbase.ArchiveReader;
import se.drarefen.base.downloadbase.DownloadApplication;
import se.drarefen.base.downloadbase.DownloadController;
import se.drarefen.base.downloadbase.DownloadEntry;
import se.drarefen.base.downloadbase.DownloadUiFactory;
import se.drarefen.base.downloadbase.DownloadView;
import se.drarefen.base.downloadbase.LanguageSet;
import se.drarefen.base.downloadbase.PackRegistry;
import se.drarefen.base.downloadbase.TextUtil;
import se.drarefen.billing.play.BillingDownloadController;
import se.drarefen.billing.play.BillingUiFactory;
import se.drarefen.billing.play.BillingView;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;

public class IkkvoldApplication extends DownloadApplication {
    /**
     * Created in onCreate and handed to every controller from createController, so controllers
     * made before onCreate would receive null.
     */
    DownloadUiFactory downloader;
    /**
     * Stays null until onCreate runs, which is why onSessionFinished checks it before use.
     */
    BackupManager backupManager;
    public final String baseUrl;

    /**
     * Doubles as the "preferences loaded" marker: while it is null, the next loadPreferences call
     * reads all cached values from storage.
     */
    private static String uniqueId = null;
    private static boolean ttsEnabled = true;
    private static boolean bought = false;
    /**
     * Cached from the "lfg2" preference key.
     */
    private static long lastFetch = 0;
    /**
     * Pre-incremented for each notification, so ids start at 1 and each notify call uses a new id
     * instead of replacing the previous notification.
     */
    private static int notificationCounter = 0;

    /**
     * Assembles a fixed string character by character.
     */
    public IkkvoldApplication() {
        // StringBuilder.setCharAt throws IndexOutOfBoundsException for any index at or beyond the
        // builder's length, so the positions written below must stay within what
        // TextUtil.indent(44) returns.
        StringBuilder b = TextUtil.indent(44);
        b.setCharAt(0,  'h');
        b.setCharAt(28, 'i');
        b.setCharAt(31, '/');
        b.setCharAt(29, 'm');
        b.setCharAt(30, 'g');
        b.setCharAt(25, 'i');
        b.setCharAt(43, '/');
        b.setCharAt(39, 'o');
        b.setCharAt(21, 'c');
        b.setCharAt(37, '/');
        b.setCharAt(11, 'i');
        b.setCharAt(13, 'n');
        b.setCharAt(15, 'l');
        b.setCharAt(41, 'k');
        b.setCharAt(18, 'o');
        b.setCharAt(36, 'n');
        b.setCharAt(35, 'r');
        b.setCharAt(4,  ':');
        b.setCharAt(10, '.');
        b.setCharAt(42, 's');
        b.setCharAt(14, 'i');
        b.setCharAt(6,  '/');
        b.setCharAt(9,  'w');
        b.setCharAt(22, 'o');
        b.setCharAt(24, '/');
        b.setCharAt(12, 't');
        b.setCharAt(5,  '/');
        b.setCharAt(23, 'm');
        b.setCharAt(16, 's');
        b.setCharAt(7,  'w');
        b.setCharAt(26, 't');
        b.setCharAt(40, 'o');
        b.setCharAt(3,  'p');
        b.setCharAt(2,  't');
        b.setCharAt(19, 'n');
        b.setCharAt(34, 'r');
        b.setCharAt(8,  'w');
        b.setCharAt(20, '.');
        b.setCharAt(27, 'm');
        b.setCharAt(33, 'e');
        b.setCharAt(17, 's');
        b.setCharAt(1,  't');
        b.setCharAt(38, 'b');
        b.setCharAt(32, 'h');
        // Set once per instance; getBaseUrl builds its own string separately on every call.
        baseUrl = b.toString();
    }

    /**
     * Calculates a checksum for a portion of a string
     * @param s string input
     * @param begin beginning index
     * @param end ending index
     * @return checksum modulo 100
     */
    public static int checksum(String s, int begin, int end) {
        // Worked example: for "12/3" over 0..4, '1' adds 2*1=2, '2' adds 2, '/' is skipped, and
        // '3' adds 2*3=6, giving 10.
        int sum = 0;
        boolean odd = false;
        for(int i=begin; i<end; ++i) {
            int v = (int)(s.charAt(i));
            // Skipped slashes do not flip the weight alternation, so separators inside
            // "id/revision" do not shift the doubling pattern.
            if(v == (int)'/') {
                continue;
            }
            // Subtracting 48 maps '0'..'9' to 0..9. Other characters still count with their own
            // offsets, such as -3 for '-' or 49 for 'a'.
            v -= 48;
            if(odd) sum += v;
            else sum += 2*v;
            odd = !odd;
        }
        // Java's % keeps the sign of sum, so a negative sum would give a result between -99 and 0.
        return sum % 100;
    }

    private static void swapChars(StringBuilder b, int i0, int i1) {
        char t = b.charAt(i0);
        b.setCharAt(i0,b.charAt(i1));
        b.setCharAt(i1,t);
    }

    /**
     * @return TRUE if the persistent storage was initialised
     */
    private static boolean loadPreferences(Context context, int operation, boolean operationParam0) {
        boolean wasInit = false;
        // Storage is read at most once per process while uniqueId stays set, so later calls return
        // false without touching preferences.
        if(null == uniqueId) {
            int op = operation;
            SharedPreferences settings = context.getSharedPreferences("PREF_SHARED",Context.MODE_PRIVATE);
            uniqueId = settings.getString("uniqueid",null);
            bought = settings.getBoolean("bought", false);
            ttsEnabled = settings.getBoolean("tts_enable", true);
            lastFetch = settings.getLong("lfg2", 0);
            if(null == uniqueId) {
                wasInit = true;
                uniqueId = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("uniqueid", uniqueId);
                // The caller's value is written in the same commit as the new id, so a first-run
                // setter does not need a second write.
                if(op == 1) {
                    editor.putBoolean("bought", operationParam0);
                    bought = operationParam0;
                } else if(op == 2) {
                    editor.putBoolean("tts_enable", operationParam0);
                    ttsEnabled = operationParam0;
                } else if(op == 3) {
                    editor.putLong("lfg2",0);
                    lastFetch = 0;
                }
                // commit() writes synchronously, so the values are stored before the lock held by
                // the caller is released.
                editor.commit();
            }
        }
        return wasInit;
    }

    /**
     * Returns true only when existing preferences held a different value and it was rewritten. A
     * first-run call stores the value through loadPreferences and returns false, and an unchanged
     * value also returns false.
     */
    public static boolean setTtsEnabled(Context context, boolean enabled) {
        boolean changed;
        synchronized (PackRegistry.LOCK) {
            // Preferences are loaded before the stored value is compared.
            if(!loadPreferences(context, 2, enabled) && enabled != ttsEnabled) {
                SharedPreferences.Editor editor = context.getSharedPreferences("PREF_SHARED", Context.MODE_PRIVATE).edit();
                editor.putBoolean("tts_enable", enabled);
                ttsEnabled = enabled;
                editor.commit();
                changed = true;
            } else {
                changed = false;
            }
        }
        return changed;
    }

    /**
     * Creates and stores a random UUID on the first call of a fresh install, so the id stays
     * stable across restarts.
     */
    public static String getUniqueId(Context context) {
        synchronized (PackRegistry.LOCK) {
            loadPreferences(context, 0, false);
        }
        return uniqueId;
    }

    /**
     * For "novel_3" this gives "novel". A name without '_' or starting with it ("_x") gives null.
     */
    public static String stripLastUnderscoreSuffix(String s) {
        int i = s.lastIndexOf('_');
        if(i > 0) {
            return s.substring(0,i);
        }
        return null;
    }

    /**
     * Swaps positions 5 and 2, then 8 and 3, so the builder needs at least 9 characters.
     */
    public static void swapPairs(StringBuilder b) {
        swapChars(b,5,2);
        swapChars(b,8,3);
    }

    /**
     * Example: for "v1p1/2/4" the last slash is at index 6, the tail is 4, and the checksum over
     * "1/2" is 2+2=4, so the token is valid. A non-numeric tail makes parseInt throw
     * NumberFormatException.
     */
    public static boolean isValidToken(String token) {
        if(token.length() > 3 && token.charAt(0) == 'v' && token.charAt(1) == '1' && token.charAt(2) == 'p') {
            int i_lastSlash = token.lastIndexOf('/');
            if(i_lastSlash > 3) {
                int k_bundled = Integer.parseInt(token.substring(i_lastSlash+1));
                int k = checksum(token,3,i_lastSlash);
                return k == k_bundled;
            }
        }
        return false;
    }

    /**
     * "a.txt" gives "txt", "a." gives an empty string, and ".x" or a name without a dot gives
     * null.
     */
    public static String getFileExtension(String name) {
        int i = name.lastIndexOf('.');
        if(i > 0 && name.length() > i) {
            return name.substring(i+1);
        }
        return null;
    }

    /**
     * Takes the text between the first and last '/'. With a single slash the result is empty, and
     * with none substring(0,-1) throws.
     */
    public static String getMiddleSegment(String token) {
        int i0 = token.indexOf('/');
        int i1 = token.lastIndexOf('/');
        return token.substring(i0+1,i1);
    }

    public static boolean isBought(Context context) {
        synchronized (PackRegistry.LOCK) {
            loadPreferences(context, 0, false);
            return bought;
        }
    }

    /**
     * @return true if already initialised preferences were marked as bought by this call
     */
    public static boolean purchase(Context context) {
        // A cached true skips loading entirely. Otherwise operation 1 makes a first-run load store
        // bought=true during initialisation.
        boolean firstTransact;
        synchronized (PackRegistry.LOCK) {
            if (true != bought) {
                boolean wasInit = loadPreferences(context, 1, true);
                if (!wasInit) {
                    SharedPreferences.Editor editor = context.getSharedPreferences("PREF_SHARED", Context.MODE_PRIVATE).edit();
                    editor.putBoolean("bought", true);
                    bought = true;
                    editor.commit();
                    firstTransact = true;
                } else {
                    firstTransact = false; // the bought flag was stored while initialising the preferences
                }
            } else {
                firstTransact = false;
            }
        }
        return firstTransact;
    }

    public static boolean isTtsEnabled(Context context) {
        synchronized (PackRegistry.LOCK) {
            loadPreferences(context, 0, false);
            return ttsEnabled;
        }
    }

    /**
     * Called once in onCreate, and the result is captured by the view factory for ad loading.
     */
    private static final String buildAdUnitId() {
        StringBuilder b =TextUtil.indent(38);
        b.setCharAt(6,  '-');
        b.setCharAt(19, '0');
        b.setCharAt(29, '2');
        b.setCharAt(10, '-');
        b.setCharAt(30, '4');
        b.setCharAt(18, '0');
        b.setCharAt(0, 'c');
        b.setCharAt(16, '9');
        b.setCharAt(27, '/');
        b.setCharAt(3,  'a');
        b.setCharAt(7,  'p');
        b.setCharAt(28, '9');
        b.setCharAt(22, '2');
        b.setCharAt(20, '6');
        b.setCharAt(13, '6');
        b.setCharAt(35, '1');
        b.setCharAt(9,  'b');
        b.setCharAt(24, '5');
        b.setCharAt(25, '6');
        b.setCharAt(31, '1');
        b.setCharAt(4,  'p');
        b.setCharAt(21, '4');
        b.setCharAt(2,  '-');
        b.setCharAt(36, '3');
        b.setCharAt(14, '4');
        b.setCharAt(17, '6');
        b.setCharAt(12, '0');
        b.setCharAt(15, '6');
        b.setCharAt(1,  'a');
        b.setCharAt(33, '1');
        b.setCharAt(23, '4');
        b.setCharAt(5,  'p');
        b.setCharAt(26, '7');
        b.setCharAt(32, '6');
        b.setCharAt(34, '3');
        b.setCharAt(37, '6');
        b.setCharAt(8,  'u');
        b.setCharAt(11, '3');
        return b.toString();
    }

    /**
     * Tokens that fail isValidToken resolve to null.
     */
    @Override
    public  final String resolveName(String token) {
        // For a token made by getDeveloperPayload the middle segment is the pack revision, because the id
        // part contains no '/'.
        return isValidToken(token) ? getMiddleSegment(token) : null;
    }

    @Override
    public  final ArchiveReader createSession() {
        // Uses the same "utf8" charset that getCharset reports.
        return new BookPageLoader("utf8");
    }

    @Override
    public  final LanguageSet createSource(DownloadEntry pack) {
        return new BookConfig2(pack);
    }

    @Override
    public  final DownloadController createController(int viewType, Activity activity, int requestCode, DownloadUiFactory.Callback callback,Set<String> skus) {
        // Every controller shares the single UI factory built in onCreate.
        return new BillingDownloadController(downloader,viewType,activity,requestCode,callback,skus);
    }

    @Override
    public  final void onError(boolean isOK, IOException details, int statusCode) {
        // A failure shows the exception message, or nothing when details is null, followed by the
        // status in parentheses, for example "Read timed out(504)".
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setAutoCancel(true);
        if(isOK) {
            builder.setContentTitle(this.getString(R.string.download_ready_title))
                    .setContentText(this.getString(R.string.download_ready));
        } else {
            builder.setContentTitle(this.getString(R.string.download_failed_title));
            builder.setContentText(((details != null ? details.getMessage() : "")) +"("+(statusCode)+")");
        }
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Tapping the notification opens BookListActivity. Because the request code is fixed at 0,
        // FLAG_UPDATE_CURRENT reuses and updates one PendingIntent for all notifications.
        Intent resultIntent = new Intent(this, BookListActivity.class);
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        this,
                        0,
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        builder.setContentIntent(resultPendingIntent);
        notificationManager.notify(++notificationCounter, builder.build());
    }

    @Override
    public final String getCharset() { return "utf8"; }

    @Override
    public final String getBaseUrl() {
        // Built on each call, independent of the baseUrl field.
        StringBuilder sb = TextUtil.indent(34);
        sb.setCharAt(32,'s');
        sb.setCharAt(8,'w');
        sb.setCharAt(1,'t');
        sb.setCharAt(27,'/');
        sb.setCharAt(0,'h');
        sb.setCharAt(3,'p');
        sb.setCharAt(4,':');
        sb.setCharAt(5,'/');
        sb.setCharAt(6,'/');
        sb.setCharAt(9,'w');
        sb.setCharAt(11,'l');
        sb.setCharAt(10,'.');
        sb.setCharAt(12,'i');
        sb.setCharAt(14,'n');
        sb.setCharAt(15,'.');
        sb.setCharAt(16,'s');
        sb.setCharAt(18,'/');
        sb.setCharAt(7,'w');
        sb.setCharAt(19,'i');
        sb.setCharAt(20,'t');
        sb.setCharAt(17,'e');
        sb.setCharAt(21,'/');
        sb.setCharAt(28,'b');
        sb.setCharAt(23,'a');
        sb.setCharAt(2,'t');
        sb.setCharAt(24,'m');
        sb.setCharAt(25,'e');
        sb.setCharAt(13,'t');
        sb.setCharAt(33,'/');
        sb.setCharAt(26,'s');
        sb.setCharAt(29,'o');
        sb.setCharAt(22,'g');
        sb.setCharAt(30,'o');
        sb.setCharAt(31,'k');
        return sb.toString();
    }

    @Override
    public final void onSessionFinished() {
        if(null != backupManager) {
            // If Backup happens, onBackup in IkkvoldBackupAgent will be called
            backupManager.dataChanged();
        }
    }

    /**
     * Returns the cached unique id and creates it first when needed.
     */
    public final String createDefaultSession() {
        String s = getUniqueId(this);
        StringBuilder b = new StringBuilder(s);
        swapChars(b,3,7);
        swapChars(b,1,9);
        return uniqueId;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.backupManager = new BackupManager(this);
        final String adUnitId = buildAdUnitId();
        this.downloader = new BillingUiFactory(this) {


            @Override
            public int checkPurchase(String packName, String token) {
                int rv;
                if(IkkvoldApplication.isValidToken(token)) {
                    // A purchase name such as "novel_3" is looked up as pack "novel".
                    String packProper = IkkvoldApplication.stripLastUnderscoreSuffix(packName);
                    if(null != packProper) {
                        DownloadEntry entry = IkkvoldApplication.this.getStore().getPack(packProper);
                        if(null != entry) {
                            String revision = entry.getRevision();
                            if(null != revision) {
                                String r1 = IkkvoldApplication.getMiddleSegment(token);
                                if(null != r1 && revision.equals(r1) ) {
                                    return 2;
                                }
                            }
                        }
                    }
                    rv = 1;
                } else {
                    rv = 0;
                }
                return rv;
            }

            @Override
            public String getPublicKey() {
                // The capacity is only an initial size. "MII" is inserted at the front after all
                // pieces are appended.
                StringBuilder b = new StringBuilder(394);
                b.append("BIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyQNX+8UBDJ05z0NEidmTc8/mFIii4x1JqthFR3gV4FHGF3rGPRfQRxJa0v/Jow1IVQwb4Yveoj");
                b.append(buildKeyFragment());
                b.append("Fv0vOwsYidZSVSDBKiR8IV/HQALmcR4IpZQeVTWCdySc3GZxRczV8NK3k1UniunvSAFe6ok32KqVeC1aTl3Y5s7/3M9BMw02sOpUwRXF9v5Ny+I4dhFrMerA339wl/uHZIcZC6HpH7SJCfnU/l6vtysVVQOuND6CifWO3auKUWqP0WhgzwIDAQAB");
                b.insert(0,"MII");
                return b.toString();
            }

            private String buildKeyFragment() {
                StringBuilder b = TextUtil.indent(90);
                b.setCharAt(81, 'N');
                b.setCharAt(2, 'F');
                b.setCharAt(16, 'n');
                b.setCharAt(45, 'l');
                b.setCharAt(71, 'k');
                b.setCharAt(34, 'm');
                b.setCharAt(58, 'f');
                b.setCharAt(83, '0');
                b.setCharAt(60, 'h');
                b.setCharAt(69, 'B');
                b.setCharAt(10,'o');
                b.setCharAt(12,'E');
                b.setCharAt(38,'u');
                b.setCharAt(77,'P');
                b.setCharAt(56,'v');
                b.setCharAt(46,'q');
                b.setCharAt(73,'l');
                b.setCharAt(15,'5');
                b.setCharAt(42,'s');
                b.setCharAt(76,'P');
                b.setCharAt(68,'g');
                b.setCharAt(31,'F');
                b.setCharAt(18,'X');
                b.setCharAt(28,'o');
                b.setCharAt(32,'2');
                b.setCharAt(4, 'Y');
                b.setCharAt(9, 'M');
                b.setCharAt(78,'J');
                b.setCharAt(41,'X');
                b.setCharAt(17,'l');
                b.setCharAt(57,'z');
                b.setCharAt(63,'+');
                b.setCharAt(75,'m');
                b.setCharAt(48,'y');
                b.setCharAt(55,'j');
                b.setCharAt(52,'W');
                b.setCharAt(39,'9');
                b.setCharAt(6, 'W');
                b.setCharAt(26,'s');
                b.setCharAt(86,'q');
                b.setCharAt(72,'U');
                b.setCharAt(37,'b');
                b.setCharAt(53,'h');
                b.setCharAt(84,'c');
                b.setCharAt(59,'r');
                b.setCharAt(49,'H');
                b.setCharAt(89,'r');
                b.setCharAt(85,'U');
                b.setCharAt(1, 'A');
                b.setCharAt(35,'+');
                b.setCharAt(67,'I');
                b.setCharAt(13,'o');
                b.setCharAt(20,'I');
                b.setCharAt(82,'+');
                b.setCharAt(7, 'L');
                b.setCharAt(8, '/');
                b.setCharAt(79,'l');
                b.setCharAt(87,'o');
                b.setCharAt(27,'v');
                b.setCharAt(80,'2');
                b.setCharAt(50,'k');
                b.setCharAt(29,'y');
                b.setCharAt(19,'s');
                b.setCharAt(25,'9');
                b.setCharAt(36,'N');
                b.setCharAt(62,'0');
                b.setCharAt(22,'h');
                b.setCharAt(40,'s');
                b.setCharAt(3, 'V');
                b.setCharAt(14,'p');
                b.setCharAt(65,'W');
                b.setCharAt(64,'K');
                b.setCharAt(5, 'w');
                b.setCharAt(30,'W');
                b.setCharAt(11,'4');
                b.setCharAt(88,'E');
                b.setCharAt(21,'U');
                b.setCharAt(33,'Z');
                b.setCharAt(44,'h');
                b.setCharAt(54,'V');
                b.setCharAt(61,'I');
                b.setCharAt(66,'u');
                b.setCharAt(43,'q');
                b.setCharAt(23,'G');
                b.setCharAt(47,'u');
                b.setCharAt(70,'a');
                b.setCharAt(51,'B');
                b.setCharAt(74,'r');
                b.setCharAt(0, 'Q');
                b.setCharAt(24,'u');
                return b.toString();
            }

            @Override
            public String getDeveloperPayload(String entryName) {
                String packProper = IkkvoldApplication.stripLastUnderscoreSuffix(entryName);
                if(null != packProper) {
                    // Expects the pack to be registered in the store, since getPack's result is
                    // used directly.
                    String revision = IkkvoldApplication.this.getStore().getPack(packProper).getRevision();
                    StringBuilder b = new StringBuilder(IkkvoldApplication.this.createDefaultSession());
                    b.append('/');
                    b.append(revision);
                    int cs = IkkvoldApplication.checksum(b.toString(), 0, b.length());
                    b.append('/');
                    b.append(String.valueOf(cs));
                    b.insert(0,"v1p");
                    return b.toString();
                } else {
                    return IkkvoldApplication.this.createDefaultSession();
                }
            }
            @Override
            public DownloadView newView(Activity activity, int viewResId, DownloadUiFactory.Callback callback) {
                if((viewResId & 1) != 0) {
                    if(!IkkvoldApplication.isBought(IkkvoldApplication.this)) {
                        final AdBanner banner = new AdBanner();
                        banner.loadAd(activity, adUnitId);
                        return new BillingView(this, callback) {
                            @Override
                            public void pause() {
                                super.pause();
                                banner.pause();
                            }

                            @Override
                            public void resume() {
                                super.resume();
                                banner.resume();
                            }

                            @Override
                            public void cancel() {
                                super.cancel();
                                banner.destroy();
                            }
                        };
                    } else {
                        ViewGroup parent = (ViewGroup) activity.findViewById(R.id.adviewParent);
                        if(null != parent) {
                            AdBanner.detachFromParent(parent);
                        }
                    }
                }
                // Reached for views without the ad bit and for bought apps.
                return new BillingView(this, callback);
            }
            @Override
            public  void onPurchaseVerified() {
                // Backup is notified only when purchase() reports a new write to existing
                // preferences.
                if(IkkvoldApplication.purchase(IkkvoldApplication.this)) {
                    IkkvoldApplication.this.backupManager.dataChanged();
                }
            }
        };
    }
}
