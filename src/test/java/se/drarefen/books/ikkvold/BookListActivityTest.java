/*
 * Exercises BookListActivity through Robolectric: which packs the list shows for the current
 * language, the first-start prompt, the members-only screen an unflagged pack opens, choosing a
 * language, emptying a pack's cache, the info button and the backup agent's restore. Each test
 * seeds main.properties or an installed fox pack through TestHost before starting the screen, then
 * finds rows by their visible text and checks the stored properties afterwards.
 */
package se.drarefen.books.ikkvold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.text.InputType;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import se.drarefen.base.downloadbase.ChooseLangActivity;
import se.drarefen.base.downloadbase.MembersOnlyActivity;
import se.drarefen.base.downloadbase.PackRegistry;
import se.drarefen.base.downloadbase.ResourceIds;

@RunWith(RobolectricTestRunner.class)
public class BookListActivityTest {
    private final IkkvoldApplication app = (IkkvoldApplication) RuntimeEnvironment.getApplication();

    private static final String BEAR = "count=2\ngamegroupid_1=fox\ngamegroup_fox=The Little Fox\n"
            + "gamegroup_fox_sv=Den lilla r\\u00e4ven\ngamegroupflags_fox=1\n"
            + "gamegroupid_2=bear\ngamegroup_bear=The Bear\ngamegroupflags_bear=0\ndn53_bear=2 MB\n";

    private BookListActivity start() {
        BookListActivity activity = Robolectric.buildActivity(BookListActivity.class).setup().visible().get();
        // Idling the main looper runs work the activity posted during start-up, so rows and
        // dialogs exist before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Reads a row's label by child index, which covers only rows that currently have a view.
     */
    private static String rowText(BookListActivity activity, int position) {
        return ((TextView) activity.getListView().getChildAt(position).findViewById(R.id.new_gamegroup_text))
                .getText().toString();
    }

    private static int rowOf(BookListActivity activity, String text) {
        for (int i = 0; i < activity.getListView().getChildCount(); i++) {
            if (rowText(activity, i).equals(text)) {
                return i;
            }
        }
        // Fails with the missing text as its message when no row shows it.
        throw new AssertionError(text);
    }

    @Test
    public void listShowsThePacksOfTheCurrentLanguage() throws Exception {
        TestHost.installPack(app, "fox");
        BookListActivity activity = start();

        assertEquals(1, activity.getListView().getCount());
        assertEquals("The Little Fox", rowText(activity, 0));
        // View type 0 is the row of an installed pack; once its cache is emptied the same row has
        // type 1.
        assertEquals(0, activity.adapter.getItemViewType(0));
        // With a pack installed, no retrieve-list prompt is shown.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void firstStartAsksToRetrieveTheList() {
        // No packs are stored, so start-up asks whether to fetch the list.
        start();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message, message.contains("Retrieve the Picture Books book list now?"));
        assertTrue(message, message.contains("with Refresh in the menu"));
    }

    @Test
    public void unflaggedPackOpensMembersOnly() throws Exception {
        TestHost.writeMainProperties(app, BEAR);
        BookListActivity activity = start();
        int row = rowOf(activity, "The Bear");
        // The size line shows bear's dn53 value.
        assertEquals("Size: 2 MB", ((TextView) activity.getListView().getChildAt(row)
                .findViewById(R.id.text_gamegroup_size)).getText().toString());

        activity.getListView().getChildAt(row).findViewById(R.id.button).performClick();

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MembersOnlyActivity.class.getName(), started.intent.getComponent().getClassName());
        // Members-only is started for a result with request code 2, and no download service is
        // started.
        assertEquals(2, started.requestCode);
        assertNull(shadowOf(app).getNextStartedService());

        MembersOnlyActivity members = Robolectric.buildActivity(MembersOnlyActivity.class, started.intent).setup().get();
        String html = shadowOf((WebView) members.findViewById(ResourceIds.ViewIds.members_only_webview))
                .getLastLoadDataWithBaseURL().data;
        // The page loaded into the web view links to subscribe.php under the app's base URL.
        assertTrue(html, html.contains("<a href=\"" + app.getBaseUrl() + "subscribe.php\">Become a member</a>"));
        EditText username = members.findViewById(ResourceIds.ViewIds.username);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, username.getInputType());
        username.setText("reader");
        members.onBackPressed();
        // Backing out with the plain username reader gives RESULT_CANCELED; the address form below
        // gives RESULT_FIRST_USER instead and returns the username in an extra.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(members).getResultCode());

        members = Robolectric.buildActivity(MembersOnlyActivity.class, started.intent).setup().get();
        ((EditText) members.findViewById(ResourceIds.ViewIds.username)).setText("reader@example.org");
        members.onBackPressed();
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(members).getResultCode());
        assertEquals("reader@example.org",
                shadowOf(members).getResultIntent().getStringExtra("se.drarefen.alfagrid.username"));
    }

    @Test
    public void chosenLanguageRelabelsRowsOrRetrievesTheList() throws Exception {
        TestHost.writeMainProperties(app, BEAR);
        BookListActivity activity = start();

        shadowOf(activity).clickMenuItem(R.string.menu_chosen_language);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The chooser receives the languages as one comma-separated extra, in this order.
        assertEquals("en,sv,de", chooser.getStringExtra("se.drarefen.alfagrid.langs"));
        ChooseLangActivity choose = Robolectric.buildActivity(ChooseLangActivity.class, chooser).setup().get();
        ListView langs = choose.getListView();
        assertEquals(3, langs.getCount());
        assertEquals("English", langs.getItemAtPosition(langs.getCheckedItemPosition()).toString());
        // Position 1 is sv in the en,sv,de order.
        shadowOf(langs).performItemClick(1);
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(choose).getResultCode());

        shadowOf(activity).receiveResult(chooser, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // Only fox has a Swedish name, so after switching to sv the list holds just fox,
        // relabelled, and no list download is started.
        assertEquals(1, activity.getListView().getCount());
        assertEquals("Den lilla r\u00e4ven", rowText(activity, 0));
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(activity).receiveResult(chooser, Activity.RESULT_FIRST_USER,
                new Intent().putExtra("se.drarefen.alfagrid.lang", "de"));
        // When no stored pack has a name in the chosen language, as for de, a service is started
        // to fetch the list with lang=de.
        Uri list = shadowOf(app).getNextStartedService().getData();
        assertEquals("de", list.getQueryParameter("lang"));

        // A set the store does not hold (fox is not downloaded) gives way to the listed languages.
        chooser.putExtra("se.drarefen.alfagrid.gamegroup", "fox").putExtra("se.drarefen.alfagrid.game", "Fox");
        assertEquals(3, Robolectric.buildActivity(ChooseLangActivity.class, chooser).setup().get().getListView().getCount());
    }

    @Test
    public void emptyCacheMakesTheRowDownloadableAgain() throws Exception {
        TestHost.installPack(app, "fox");
        BookListActivity activity = start();
        ListView list = activity.getListView();

        // Opens the row's context menu, shown as a dialog whose first entry is Empty cache.
        list.showContextMenuForChild(list.getChildAt(0));
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Empty cache", menu.getAdapter().getItem(0).toString());
        shadowOf(menu).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();

        // Emptying the cache deletes fox.zip and the filename_fox key but keeps the pack's id
        // entry, so the pack stays listed.
        assertFalse(new File(app.getFilesDir(), "fox.zip").exists());
        Properties main = PackRegistry.loadProperties(new File(app.getFilesDir(), "main.properties"));
        assertNull(main.getProperty("filename_fox"));
        assertEquals("fox", main.getProperty("gamegroupid_1"));
        // Type 1 marks the row as downloadable again.
        assertEquals(1, activity.adapter.getItemViewType(0));
    }

    @Test
    public void infoButtonOpensThePackWebPage() throws Exception {
        TestHost.writeMainProperties(app, BEAR);
        BookListActivity activity = start();
        int row = rowOf(activity, "The Bear");

        activity.getListView().getChildAt(row).findViewById(R.id.button_info).performClick();
        // With no activity able to resolve the view intent, the button shows a toast instead of
        // starting anything.
        assertEquals("No app is available to open this.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(app.baseUrl + "bear/"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Browser";
        browser.activityInfo.applicationInfo = new ApplicationInfo();
        browser.activityInfo.applicationInfo.packageName = "org.example.browser";
        // Registering a browser for exactly the pack page URL, base URL plus bear/, makes the
        // intent resolvable.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, browser);
        activity.getListView().getChildAt(row).findViewById(R.id.button_info).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(view.getData(), started.getData());
    }

    @Test
    public void restoreDropsTheFilenameKeys() throws Exception {
        TestHost.installPack(app, "fox");
        IkkvoldBackupAgent agent = BackupAgentController.of(new IkkvoldBackupAgent()).create().get();
        File state = new File(app.getCacheDir(), "state");

        // Restores from an empty backup data stream with app version 1, writing the new state to a
        // cache file.
        agent.onRestore(BackupDataInputBuilder.newBuilder().build(), 1, android.os.ParcelFileDescriptor.open(state,
                android.os.ParcelFileDescriptor.MODE_CREATE | android.os.ParcelFileDescriptor.MODE_READ_WRITE));

        Properties main = PackRegistry.loadProperties(new File(app.getFilesDir(), "main.properties"));
        // Restore removes filename_fox while keeping the pack's id and its cf24_fox value.
        assertNull(main.getProperty("filename_fox"));
        assertEquals("fox", main.getProperty("gamegroupid_1"));
        assertEquals("2", main.getProperty("cf24_fox"));
    }
}
