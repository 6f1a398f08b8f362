/*
 * Each test gets a fresh book server from TestHost in @Before and stops it in @After. A test
 * drives BookListActivity through its refresh menu item or a row's button. It hands any started
 * service intents to DownloadService with TestHost.runStartedServices, then spins the main looper
 * with idleUntil until the worker's result shows in the adapter, main.properties, a dialog, a
 * toast or a notification. Filters added to server.context() record, hold back or replace the
 * server's answers. The row view types asserted are 1 for a listed pack, 2 right after its button
 * starts a download and 0 once the pack is ready.
 */
package se.drarefen.books.ikkvold;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import se.drarefen.base.downloadbase.DownloadService;
import se.drarefen.base.downloadbase.PackRegistry;
import se.drarefen.host.BookServer;

/**
 * Retrieving the list, downloading, cancelling, a failure and the upgrade prompt from their
 * starts in the book list, against the book server stand-in on loopback, which the app reaches
 * through the JVM's proxy properties.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {
    /**
     * Started anew for each test, so filters one test adds to its context never reach another
     * test.
     */
    private BookServer server;
    private IkkvoldApplication app;

    @Before
    public void startServer() throws Exception {
        // This also sets http.proxyHost and http.proxyPort, so it has to run before any activity
        // or service makes a request.
        server = TestHost.startBookServer();
        app = (IkkvoldApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        // Clears the proxy properties as well, so a later test never reaches a port that is
        // already closed.
        TestHost.stopBookServer(server);
    }

    @Test
    public void refreshListJob() throws Exception {
        ActivityController<BookListActivity> screen = Robolectric.buildActivity(BookListActivity.class).setup();
        BookListActivity list = screen.get();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the real network can be put back after the offline check.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, the refresh menu item only shows the not_connected toast and
        // starts no service, as the next two assertions require.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(list).clickMenuItem(R.id.menu_gamelist_refresh);
        assertEquals(app.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // The latest dialog is the one the screen showed when it started; its positive button
        // starts the list refresh, this time with a network.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click's posted work, so the service start is recorded before runStartedServices
        // looks for it.
        idle();
        TestHost.runStartedServices(app);
        TestHost.idleUntil(() -> list.getListAdapter().getCount() == 1);
        System.out.println("refresh: row '" + rowTitle(list) + "', main.properties " + mainProperties());
        assertEquals("The Little Fox", rowTitle(list));
        assertEquals(1, list.getListAdapter().getItemViewType(0));
        assertEquals("fox", mainProperties().getProperty("gamegroupid_1"));
        // The category field of the list line is saved under dn53_ plus the key.
        assertEquals("1 MB", mainProperties().getProperty("dn53_fox"));

        // The device may keep the service up after the last task ended its worker: a second
        // refresh then reaches that service, which starts a new worker.
        Field worker = DownloadService.class.getDeclaredField("worker");
        worker.setAccessible(true);
        // One controller is created once and reused for both starts, as a device that keeps the
        // service alive would do.
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();
        for (int startId = 1; startId <= 2; startId++) {
            shadowOf(list).clickMenuItem(R.id.menu_gamelist_refresh);
            // The intent the menu click just recorded goes to the same service instance, with
            // start ids 1 and then 2.
            service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, startId);
            // Reads the worker started by this command; join waits at most ten seconds, and the
            // assertion needs that worker to have ended by then.
            Thread thread = (Thread) worker.get(service.get());
            thread.join(10000);
            assertFalse(thread.isAlive());
        }
    }

    @Test
    public void downloadJob() throws Exception {
        listed("fox");
        // The same bytes the server sends for fox, since BookServer.zip stamps entries with the
        // files' own times.
        byte[] zip = BookServer.zip(new File(TestHost.PACKS, "fox"));
        File file = new File(app.getFilesDir(), "fox.zip");
        // A partial download of the first 1000 bytes, so the app must resume rather than start
        // again.
        Files.write(file.toPath(), Arrays.copyOf(zip, 1000));
        // Added before the screen exists so that every pack request is captured.
        List<String> asked = record();
        BookListActivity list = Robolectric.buildActivity(BookListActivity.class).setup().get();

        // The row's type is 2 at once, before any service has run, so the click itself marks the
        // row as downloading.
        clickRowButton(list);
        assertEquals(2, list.getListAdapter().getItemViewType(0));
        TestHost.runStartedServices(app);
        // The row turns ready on the worker's update; main.properties is saved just after.
        TestHost.idleUntil(() -> list.getListAdapter().getItemViewType(0) == 0
                && mainProperties().getProperty("filename_fox") != null);
        System.out.println("download: requests " + asked + ", file " + file.length() + " bytes, main.properties "
                + mainProperties());
        // The resumed request asks for everything from byte 1000 on; without a c parameter, it is
        // the zip request and not the confirmation.
        assertTrue(asked.contains("id=fox Range=bytes=1000-"));
        // The 1000 bytes already on disk plus the 206 answer must make up the whole zip exactly.
        assertArrayEquals(zip, Files.readAllBytes(file.toPath()));
        assertEquals("fox.zip", mainProperties().getProperty("filename_fox"));
        assertEquals("2", mainProperties().getProperty("cf24_fox"));
        // A finished download shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void cancelJob() throws Exception {
        listed("fox");
        // Released only after the cancel has reached the service.
        CountDownLatch cancelSent = new CountDownLatch(1);
        server.context().getFilters().add(new Filter() {
            @Override
            public void doFilter(HttpExchange exchange, Chain chain) throws IOException {
                // Holds the pack's body after its first 1000 bytes until the cancel is sent.
                exchange.setStreams(null, new FilterOutputStream(exchange.getResponseBody()) {
                    @Override
                    public void write(byte[] b, int off, int len) throws IOException {
                        // Every write is split at byte 1000: the first 1000 bytes go out and are
                        // flushed, so the app's file reaches exactly 1000 bytes while the rest
                        // waits.
                        out.write(b, off, 1000);
                        out.flush();
                        try {
                            // Gives up waiting after ten seconds, and the body then continues.
                            cancelSent.await(10, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                            throw new IOException(e);
                        }
                        out.write(b, off + 1000, len - 1000);
                    }
                });
                // The wrapped stream is in place before the server's handler writes the zip.
                chain.doFilter(exchange);
            }

            @Override
            public String description() {
                return "holds the zip";
            }
        });
        BookListActivity list = Robolectric.buildActivity(BookListActivity.class).setup().get();
        File file = new File(app.getFilesDir(), "fox.zip");

        clickRowButton(list);
        TestHost.runStartedServices(app);
        // The file at 1000 bytes shows the worker is in the middle of the body.
        TestHost.idleUntil(() -> file.length() == 1000);
        // A second tap on a downloading row is the cancel; it is delivered to the service that is
        // still running.
        clickRowButton(list);
        TestHost.runStartedServices(app);
        // Letting the body go on only after the cancel was handed over makes the worker meet the
        // cancel while it is still reading.
        cancelSent.countDown();
        TestHost.idleUntil(() -> list.getListAdapter().getItemViewType(0) == 1);
        System.out.println("cancel: row type " + list.getListAdapter().getItemViewType(0) + ", file left "
                + file.exists() + ", dialog " + ShadowAlertDialog.getLatestAlertDialog());
        // Cancelling removes the partial file and leaves no error dialog.
        assertFalse(file.exists());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void failureJob() throws Exception {
        // No pack folder has the key gone, so the zip request gets a 404.
        listed("gone");
        ActivityController<BookListActivity> screen = Robolectric.buildActivity(BookListActivity.class).setup();
        BookListActivity list = screen.get();

        clickRowButton(list);
        TestHost.runStartedServices(app);
        TestHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        System.out.println("failure: dialog '" + message + "'");
        // With the screen in front, the failure is shown as a dialog holding the exception text
        // and a second line.
        assertEquals("java.io.IOException: Not Found\n2a10", message);

        // Taps the failed row again and pauses the screen before the service runs, so this failure
        // is reported as a notification and not as a dialog.
        clickRowButton(list);
        screen.pause();
        TestHost.runStartedServices(app);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        TestHost.idleUntil(() -> shadowOf(notifications).size() == 1);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        System.out.println("failure: notification '" + shown.extras.get(Notification.EXTRA_TITLE) + "': '"
                + shown.extras.get(Notification.EXTRA_TEXT) + "'");
        assertEquals("Not Found(10)", shown.extras.get(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void upgradeJob() throws Exception {
        // This filter answers every request itself and never calls the chain, so there is no
        // Digest challenge and the list begins v=2.
        server.context().getFilters().add(new Filter() {
            @Override
            public void doFilter(HttpExchange exchange, Chain chain) throws IOException {
                // ISO-8859-1, the charset the real list is sent in.
                byte[] old = "v=2\nfox|The Little Fox|1\n".getBytes(StandardCharsets.ISO_8859_1);
                exchange.sendResponseHeaders(200, old.length);
                exchange.getResponseBody().write(old);
                exchange.close();
            }

            @Override
            public String description() {
                return "an older list";
            }
        });
        BookListActivity list = Robolectric.buildActivity(BookListActivity.class).setup().get();
        // Kept so the wait below can tell when a new dialog has appeared.
        AlertDialog firstStart = ShadowAlertDialog.getLatestAlertDialog();

        shadowOf(list).clickMenuItem(R.id.menu_gamelist_refresh);
        TestHost.runStartedServices(app);
        TestHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != firstStart);
        AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.upgrade_neccessary), shadowOf(upgrade).getMessage().toString());
        // With nothing registered for the market intent, the positive button only shows
        // app_not_available.
        upgrade.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(app.getString(R.string.app_not_available), ShadowToast.getTextOfLatestToast());

        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName()));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "Store";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, store);
        // The same dialog is clicked again; the first click did not use it up.
        upgrade.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent opened = shadowOf(list).getNextStartedActivity();
        System.out.println("upgrade: dialog '" + shadowOf(upgrade).getMessage() + "', then opened " + opened.getData());
        assertEquals(market.getData(), opened.getData());
        // The older list leaves the adapter empty.
        assertEquals(0, list.getListAdapter().getCount());
    }

    private static void idle() {
        // Runs the tasks already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** main.properties listing one pack not yet downloaded, as a list refresh leaves it. */
    private void listed(String key) throws IOException {
        // For example, listed("gone") writes count=1, gamegroupid_1=gone, gamegroupflags_gone=1
        // and gamegroup_gone=The Little Fox; the name is the same for every key.
        TestHost.writeMainProperties(app, "count=1\ngamegroupid_1=" + key + "\ngamegroupflags_" + key + "=1\ngamegroup_"
                + key + "=The Little Fox\n");
    }

    private Properties mainProperties() {
        return PackRegistry.loadProperties(new File(app.getFilesDir(), "main.properties"));
    }

    /** The pack requests the server was asked, as "id=K[&c=TOKEN] Range=R". */
    private List<String> record() {
        // The filter runs on the server's executor threads while the test thread reads the list,
        // hence a list that is safe to use across threads.
        List<String> asked = new CopyOnWriteArrayList<>();
        server.context().getFilters().add(new Filter() {
            @Override
            public void doFilter(HttpExchange exchange, Chain chain) throws IOException {
                String query = exchange.getRequestURI().getQuery();
                // Only requests that carry Digest credentials are counted, so the first 401 round
                // trip of each request is left out.
                if (exchange.getRequestHeaders().containsKey("Authorization")) {
                    // For v=3&id=fox&c=abc this gives id=fox&c=TOKEN; without a Range header it
                    // ends in Range=null.
                    asked.add(query.substring(query.indexOf("id=")).replaceAll("&c=.*", "&c=TOKEN") + " Range="
                            + exchange.getRequestHeaders().getFirst("Range"));
                }
                chain.doFilter(exchange);
            }

            @Override
            public String description() {
                return "records";
            }
        });
        return asked;
    }

    private static String rowTitle(BookListActivity list) {
        ListView lv = list.getListView();
        // Asks the adapter for a new view of row 0, with no view to reuse, and reads its title
        // from that view.
        return ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.new_gamegroup_text))
                .getText().toString();
    }

    /** Taps R.id.button of the first row as the adapter makes it. */
    private static void clickRowButton(BookListActivity list) {
        ListView lv = list.getListView();
        // The view is not attached to the list, but clicking its button still runs the listener
        // the adapter set.
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.button).performClick();
    }
}
