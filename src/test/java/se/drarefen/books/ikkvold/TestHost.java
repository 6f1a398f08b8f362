/*
 * Static helpers that the Robolectric tests share. startBookServer sets the JVM proxy properties
 * and stopBookServer clears them, so calls must come in pairs. runStartedServices keeps one
 * DownloadService controller and a start-id counter in static fields across calls and across
 * tests. idleUntil polls a condition while it runs the main looper.
 */
package se.drarefen.books.ikkvold;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import se.drarefen.base.downloadbase.DownloadService;
import se.drarefen.base.downloadbase.DownloadThread;
import se.drarefen.host.BookServer;

/**
 * The host's part in tests: what the device would do for the app (start its service, deliver
 * posted work) and the pack data a device would have.
 */
final class TestHost {
    /**
     * A relative path, so the tests must run from the directory that holds stubs/packs.
     */
    static final File PACKS = new File("stubs/packs");

    private TestHost() {
    }

    /**
     * The app reads its preferences into statics once per process, and Robolectric keeps statics
     * from test to test: forgetting the id makes the next read a new process's first.
     */
    static void newProcess() throws ReflectiveOperationException {
        Field uniqueId = IkkvoldApplication.class.getDeclaredField("uniqueId");
        uniqueId.setAccessible(true);
        // A null target sets the static field.
        uniqueId.set(null, null);
    }

    /**
     * Static, so it outlives a test; runStartedServices replaces it once it belongs to another
     * Application.
     */
    private static ServiceController<DownloadService> service;
    /**
     * Only ever increases, so every startCommand gets a new id: 1, 2, 3 and on.
     */
    private static int startId;

    /**
     * Hands the service intents the app started to DownloadService, as the device would: to the
     * running service, or to a new one once it has stopped itself.
     */
    static void runStartedServices(Application app) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric records bindService intents here too; those are not this service's.
            if (intent.getComponent() == null
                    || !intent.getComponent().getClassName().equals(DownloadService.class.getName())) {
                continue;
            }
            // Robolectric gives each test a new Application, so a controller from an earlier test
            // is destroyed; so is one whose service called stopSelf.
            if (service != null && (service.get().getApplication() != app
                    || shadowOf(service.get()).isStoppedBySelf())) {
                service.destroy();
                service = null;
            }
            if (service == null) {
                // create() runs onCreate once; the start command below is then delivered to this
                // instance.
                service = Robolectric.buildService(DownloadService.class, intent).create();
            }
            // Every intent found in this loop goes to the same instance unless that instance
            // stopped itself.
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * Starts the book server stand-in on the sample packs with the app's account 5, and points the
     * device's proxy setting at it.
     */
    static BookServer startBookServer() throws IOException, ReflectiveOperationException {
        // Reads the app's own private static password, so the server's Digest check matches the
        // credentials the app sends.
        Field password = DownloadThread.class.getDeclaredField("ikkvoldPassword");
        password.setAccessible(true);
        BookServer server = BookServer.start(PACKS, "Ikkvold", (String) password.get(null));
        // These JVM-wide properties send the app's HTTP through the loopback server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        return server;
    }

    static void stopBookServer(BookServer server) {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void idleUntil(BooleanSupplier condition) {
        // A wall-clock limit: after ten seconds, fail throws an AssertionError.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Runs tasks posted to the main looper, such as the worker's updates; the 10 ms sleep
            // gives background threads time to run between checks.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Puts a pack of stubs/packs into the files dir as if downloaded, registered in main.properties. */
    static void installPack(Context context, String key) throws IOException {
        File dir = context.getFilesDir();
        try (OutputStream out = new FileOutputStream(new File(dir, key + ".zip"))) {
            out.write(BookServer.zip(new File(PACKS, key)));
        }
        // For key fox, this registers filename_fox=fox.zip, flags 1, the name The Little Fox and
        // cf24_fox=2, the revision PurchaseCheckTest relies on.
        writeMainProperties(context, "count=1\ngamegroupid_1=" + key + "\nfilename_" + key + "=" + key + ".zip\n"
                + "gamegroupflags_" + key + "=1\ngamegroup_" + key + "=The Little Fox\ncf24_" + key + "=2\n");
    }

    /** Writes the files dir's main.properties, the registry's store. */
    static void writeMainProperties(Context context, String text) throws IOException {
        try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), "main.properties"))) {
            // ISO-8859-1 is the charset Properties.load reads from an InputStream.
            out.write(text.getBytes("ISO-8859-1"));
        }
    }
}
