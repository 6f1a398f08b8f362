/*
 * Checks, in isolation, the rules the download code relies on: the Range header of a resumed file
 * task, failure on a truncated body, the total parsed from Content-Range, turning a list file into
 * stored numbered packs, and merging localized names. The file tests build FileResumeTask directly
 * and set its fields instead of making real requests; the list test calls the registry's
 * requestUpdate and then commitUpdate, and afterwards reads main.properties back.
 */
package se.drarefen.base.downloadbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.TreeSet;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the download jobs rest on: ranges, the range total, list lines, merged names. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {
    private final Uri uri = Uri.parse("http://books.invalid/get.php?v=3&id=fox");

    @Test
    public void rangeContinuesAfterTheFileAndRetriesAskForChunks() throws Exception {
        File part = File.createTempFile("part", ".zip");
        part.deleteOnExit();
        // 1000 zero bytes are already on disk, so the resume offset is 1000 and the open-ended
        // range is bytes=1000-.
        Files.write(part.toPath(), new byte[1000]);
        FileResumeTask task = new FileResumeTask(part.getPath(), null, 5);
        assertEquals("bytes=1000-", task.buildRequest(uri).getFirstHeader("Range").getValue());

        // After a retry the delay is a chunk length, its end clamped to the total, ends inclusive.
        task.retryDelay = 500;
        task.totalSize = 5000;
        // Start 1000 plus chunk 500 gives the end 1000 + 500 - 1 = 1499.
        assertEquals("bytes=1000-1499", task.buildRequest(uri).getFirstHeader("Range").getValue());
        task.totalSize = 1200;
        // Here 1000 + 500 - 1 would pass the total of 1200, so the end is clamped to the last
        // byte, 1199.
        assertEquals("bytes=1000-1199", task.buildRequest(uri).getFirstHeader("Range").getValue());
    }

    @Test
    public void aBodyEndingBeforeItsLengthFailsTheDownload() throws Exception {
        File part = File.createTempFile("part", ".zip");
        part.deleteOnExit();
        FileResumeTask task = new FileResumeTask(part.getPath(), null, 5);
        task.request = new HttpGet(uri.toString());
        task.input = new ByteArrayInputStream(new byte[600]);
        // The buffer is larger than the 600-byte body, so a single execute reads everything the
        // stream holds.
        task.buffer = new byte[5000];
        task.contentLength = 1000;
        // The first pass consumes 600 of the 1000 announced bytes and reports that more work
        // remains.
        assertTrue(task.execute(null));
        try {
            // The second pass reaches end of stream with 400 bytes missing; it must throw and mark
            // the task failed rather than finish.
            task.execute(null);
            fail("the short body was taken for more to come");
        } catch (IOException e) {
            assertTrue(task.failed);
        }
    }

    @Test
    public void totalComesFromContentRange() throws Exception {
        // parseTotalLength is private and static, so it is reached by reflection and invoked with
        // a null target.
        Method total = DownloadTask.class.getDeclaredMethod("parseTotalLength", HttpResponse.class);
        total.setAccessible(true);
        HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 206, "Partial Content");
        assertEquals(0, total.invoke(null, response));
        response.setHeader("Content-Range", "bytes 1000-119569/119570");
        assertEquals(119570, total.invoke(null, response));
        response.setHeader("Content-Range", "bytes 1000-1999/ 5000");
        assertEquals(5000, total.invoke(null, response));
        response.setHeader("Content-Range", "bytes 1000-1999/");
        // An empty total also yields 0 instead of throwing.
        assertEquals(0, total.invoke(null, response));
    }

    @Test
    public void listLinesBecomeNumberedPacks() throws Exception {
        DownloadApplication app = (DownloadApplication) RuntimeEnvironment.getApplication();
        PackRegistry registry = app.getStore();
        File list = File.createTempFile("list", ".txt", app.getCacheDir());
        // Only fox and owl survive: yak's flags "one" are not a number, bad has just two fields,
        // and the last two lines lack an id or a name; a fourth field, as on fox, is the category.
        // The text is ISO-8859-1 and fox's ä must read back intact.
        Files.write(list.toPath(), ("v=3\nfox|Den lilla r\u00e4ven|1|1 MB\nyak|Jaken|one\nowl|Ugglan|0\nbad|Bad\n"
                + "|Nameless|1\nemu||1\n").getBytes(StandardCharsets.ISO_8859_1));
        // DownloadTask is an inner class of DownloadService, so it is created through a new
        // DownloadService instance.
        DownloadService.DownloadTask listTask = new DownloadService().new DownloadTask(0,
                "se.drarefen.alfagrid.LIST", list.getPath(), uri, "sv", null);

        assertTrue(registry.requestUpdate(listTask, "sv", app));
        // Committing applies the update; afterwards the downloaded list file is expected to be
        // deleted.
        assertTrue(registry.commitUpdate());
        assertFalse(list.exists());
        assertEquals(new TreeSet<>(Arrays.asList("fox", "owl")), new TreeSet<>(registry.packs.keySet()));
        DownloadEntry fox = registry.getPack("fox");
        assertEquals("Den lilla r\u00e4ven", fox.getLocalized("sv"));
        assertEquals(1, fox.getFlags());
        assertEquals("1 MB", fox.getCategory());
        assertFalse(fox.isReady());
        assertEquals(0, registry.getPack("owl").getFlags());
        // A line without a fourth field leaves the category null, not empty.
        assertNull(registry.getPack("owl").getCategory());

        Properties saved = new Properties();
        try (InputStream in = new FileInputStream(new File(app.getFilesDir(), "main.properties"))) {
            saved.load(in);
        }
        // The registry holds exactly these two packs, so the stored count is 2.
        assertEquals("2", saved.getProperty("count"));
        // New packs are numbered in list order after the stored count, as parsePack reads them back.
        assertEquals("fox", saved.getProperty("gamegroupid_1"));
        assertEquals("owl", saved.getProperty("gamegroupid_2"));
        assertEquals("Den lilla r\u00e4ven", saved.getProperty("gamegroup_fox_sv"));
        assertEquals("1 MB", saved.getProperty("dn53_fox"));
    }

    @Test
    public void mergeAdoptsNewNamesAndFlagBit() {
        DownloadEntry known = new DownloadEntry("fox", uri, 1);
        known.putLocalized("en", "The Little Fox");
        known.putLocalized("sv", "R\u00e4ven");
        DownloadEntry listed = new DownloadEntry("fox", uri, 1);
        listed.putLocalized("sv", "Den lilla r\u00e4ven");
        listed.putLocalized("de", "Der kleine Fuchs");

        // Merging keeps names only the receiver has (en), replaces differing ones (sv), adds new
        // ones (de) and returns true because something changed.
        assertTrue(known.mergeLocalized(listed));
        assertEquals("The Little Fox", known.getLocalized("en"));
        assertEquals("Den lilla r\u00e4ven", known.getLocalized("sv"));
        assertEquals("Der kleine Fuchs", known.getLocalized("de"));
        assertEquals(1, known.getFlags());

        DownloadEntry same = new DownloadEntry("fox", uri, 3);
        same.putLocalized("en", "The Little Fox");
        same.putLocalized("sv", "Den lilla r\u00e4ven");
        same.putLocalized("de", "Der kleine Fuchs");
        // All names already match and 3 shares the low bit with the stored 1, so merge reports no
        // change and returns false.
        assertFalse(known.mergeLocalized(same));

        DownloadEntry unflagged = new DownloadEntry("fox", uri, 0);
        unflagged.putLocalized("sv", "Den lilla r\u00e4ven");
        assertTrue(known.mergeLocalized(unflagged));
        // A listed flag of 0 clears the stored bit, while names absent from the listed entry, like
        // en, are kept.
        assertEquals(0, known.getFlags());
        assertEquals("The Little Fox", known.getLocalized("en"));
    }
}
