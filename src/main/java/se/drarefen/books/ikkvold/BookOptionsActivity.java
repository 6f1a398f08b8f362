package se.drarefen.books.ikkvold;
// SKELETON
import android.app.Activity;
public class BookOptionsActivity extends Activity {
    public static String buildKey(String pack, String lang) { return pack + "_" + lang; }
}
