/*
 * The run starts the book server and installs StoreBillingService before any screen exists, then
 * stops the server in a finally block whatever fails. The screen is built visible, the first-start
 * prompt is accepted, and the run waits until the list has rows and the first pack is ready. Then
 * the decor view is drawn into a bitmap.
 */
package se.drarefen.books.ikkvold;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import se.drarefen.host.BookServer;
import se.drarefen.host.StoreBillingService;

/**
 * Starts the app under Robolectric with the stand-ins of stubs/ (the book server and the store),
 * answers Yes to retrieving the list, downloads the sample book and saves the list as a PNG
 * (-Dscreenshot=file, default target/list.png). A run, not a test: surefire runs it only by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListScreenshot {
    @Test
    public void saveList() throws Exception {
        IkkvoldApplication app = (IkkvoldApplication) RuntimeEnvironment.getApplication();
        BookServer server = TestHost.startBookServer();
        StoreBillingService.install(app);
        try {
            // visible() attaches the window, so the decor view is laid out with a real size;
            // Bitmap.createBitmap throws on a width or height of 0.
            BookListActivity list = Robolectric.buildActivity(BookListActivity.class).setup().visible().get();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            TestHost.runStartedServices(app);
            ListView rows = list.getListView();
            TestHost.idleUntil(() -> rows.getCount() > 0);

            rows.getAdapter().getView(0, null, rows).findViewById(R.id.button).performClick();
            TestHost.runStartedServices(app);
            // Type 0 means the row's pack is ready, as in DownloadJobsTest.
            TestHost.idleUntil(() -> list.adapter.getItemViewType(0) == 0);
            // Moves the looper clock one second, so delayed work posted by the last update runs
            // before drawing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

            View root = list.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // A relative path resolves against the working directory, and its folder must already
            // exist, or FileOutputStream throws.
            File file = new File(System.getProperty("screenshot", "target/list.png"));
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("list saved to " + file.getAbsolutePath());
        } finally {
            TestHost.stopBookServer(server);
        }
    }
}
