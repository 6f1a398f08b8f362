/*
 * Unit tests for the rules the reading screens rest on: chapter text parsing, how BookConfig picks
 * keys, ZipReader finding the central directory, the page bitmap cache's reference counts,
 * TextUtil's HandlerSignal and Monitor, and PageRenderer's layout and scrolling. Each test builds
 * its inputs directly, from Properties, byte streams, a temporary zip, small bitmaps or a GL proxy
 * that returns null for every call, and checks the results against numbers worked out by hand. The
 * tests share no state and can run in any order.
 */
package se.drarefen.books.ikkvold;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.drarefen.base.downloadbase.TextUtil;
import se.drarefen.books.ikkvold.BookListActivity.BookArgs;
import se.drarefen.books.ikkvold.Chapter.ChapterPage;
import se.drarefen.books.ikkvold.PageRenderer2.BitmapLruCache;
import se.drarefen.books.ikkvold.PageRenderer2.BitmapStore;
import se.drarefen.books.ikkvold.PageRenderer2.CachedBitmap;
import se.drarefen.books.ikkvold.PageRenderer2.RefCounts;

/** The rules the reading jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class BookRulesTest
{
	@Test
	public void chapterParseStartsAPageAtEachMarkerAndEndsLinesWithCrLf() throws Exception
	{
		final Properties config = new Properties();
		config.setProperty("p1p_x_1", "0.1");
		final BookConfig bookConfig = BookConfig.create(config, null, "en", "Fox");
		// LF line ends here come out as CRLF, and the one line end before each marker or at the
		// end is dropped, as the page texts below show.
		final byte[] text = "Title\n=1First line\r\nsecond line\r\n=2Next page\n\nlast\n".getBytes("UTF-8");

		final ArrayList<ChapterPage> pages = Chapter.parse(config, "UTF-8", bookConfig, null,
				new ByteArrayInputStream(text), new byte[256], null, new StringBuilder("p_x_"));

		assertEquals(3, pages.size());
		// Text before the first marker is page 0; one CRLF or LF at a page's end is dropped.
		assertEquals(0, pages.get(0).index);
		assertEquals("Title", pages.get(0).layout.text);
		assertEquals(1, pages.get(1).index);
		assertEquals("First line\r\nsecond line", pages.get(1).layout.text);
		assertEquals(2, pages.get(2).index);
		assertEquals("Next page\r\n\r\nlast", pages.get(2).layout.text);
		// The markers count the line keys: p1 of line 1 places it, the others follow on.
		assertTrue(pages.get(1).layout.newLine);
		assertEquals(0.1f, pages.get(1).layout.startRatio, 0);
		assertEquals(0.01f, pages.get(1).layout.topRatio, 0);
		assertFalse(pages.get(0).layout.newLine);
		assertFalse(pages.get(2).layout.newLine);
		assertNull(pages.get(1).path);

		// A marker without text on its line is skipped; the next line goes on with the page.
		final ArrayList<ChapterPage> bare = Chapter.parse(config, "UTF-8", bookConfig, null,
				new ByteArrayInputStream("=1One\n=2\nTwo\n".getBytes("UTF-8")), new byte[256], null, new StringBuilder("p_x_"));
		assertEquals(1, bare.size());
		assertEquals("One\r\nTwo", bare.get(0).layout.text);
	}

	@Test
	public void bookConfigPrefersTheLanguageKeyAndKeepsSoundsOnlyForReadAloud()
	{
		final Properties config = new Properties();
		config.setProperty("w1_Fox", "txt/");
		// For sv the key with the language suffix wins over w1_Fox, while en falls back to the
		// bare key.
		config.setProperty("w1_Fox_sv", "sv/");
		config.setProperty("dwf_Fox", "snd/");
		config.setProperty("pw2_Fox", "1");
		config.setProperty("pw3_Fox", "4");

		final BookConfig swedish = BookConfig.create(config,
				new BookInfo(new BookArgs("fox", "Fox", "sv", null, false)), "sv", "Fox");
		assertEquals("sv/", swedish.textPrefix);
		assertNull(swedish.soundPrefix);
		assertNull(swedish.textSuffix);
		// pw2 and pw3 are Gray-coded: 4 rows stored are 7, which make 3 full spreads.
		assertEquals(1, swedish.columns);
		// Gray decoding XORs each bit with all the bits above it: 4 is binary 100, which decodes
		// to 111, that is 7, while 1 stays 1.
		assertEquals(7, swedish.rows);
		assertEquals(3, swedish.getHalfRows());

		final BookConfig english = BookConfig.create(config,
				new BookInfo(new BookArgs("fox", "Fox", "en", null, true)), "en", "Fox");
		assertEquals("txt/", english.textPrefix);
		assertEquals("snd/", english.soundPrefix);
	}

	@Test
	public void zipReaderReadsTheCentralDirectoryBehindAComment() throws Exception
	{
		final File file = File.createTempFile("pack", ".zip");
		final StringBuilder comment = new StringBuilder();
		// The zip's end record is 22 bytes plus the comment, so a comment of over 400 bytes forces
		// the reader to search back past it.
		while (comment.length() < 400)
			comment.append("comment ");
		final byte[] sound = new byte[1000];
		Arrays.fill(sound, (byte) 0x80);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file)))
		{
			out.setComment(comment.toString());
			out.putNextEntry(new ZipEntry("txt/s_en.txt"));
			out.write("=1One day\n".getBytes("UTF-8"));
			final ZipEntry stored = new ZipEntry("snd/l_en_1.wav");
			final CRC32 crc = new CRC32();
			crc.update(sound);
			// ZipOutputStream needs size and CRC before a STORED entry is written, since no data
			// descriptor follows it.
			stored.setMethod(ZipEntry.STORED);
			stored.setSize(sound.length);
			stored.setCrc(crc.getValue());
			out.putNextEntry(stored);
			out.write(sound);
		}

		final ZipReader reader = ZipReader.open(file.getPath());
		try
		{
			// The entries keep the order of the central directory, which is the order they were
			// written in.
			assertEquals(Arrays.asList("txt/s_en.txt", "snd/l_en_1.wav"), new ArrayList<String>(reader.entries.keySet()));
			assertEquals(comment.toString(), reader.endRecord.commentText);
			final CentralFileHeader header = reader.entries.get("snd/l_en_1.wav");
			assertEquals(1000, header.uncompressedSize);
			reader.seekTo(header.localHeaderOffset);
			// 0x04034b50 is the signature of a zip local file header, so the offset read from the
			// directory points at the entry's real header.
			assertEquals(0x04034b50, reader.readInt());
		}
		finally
		{
			// The reader's file is closed and the temporary zip deleted even when an assertion
			// fails.
			reader.file.close();
			file.delete();
		}
	}

	@Test
	public void bitmapCacheCountsSlotLoaderAndViewReferences()
	{
		// 8 page slots and 1200 bytes of memory: a 10 by 10 ARGB_8888 bitmap takes 400 bytes, so
		// three pages fit.
		final BitmapStore store = new BitmapStore(8, 3 * 10 * 10 * 4);
		final BitmapLruCache cache = new BitmapLruCache(store);
		final CachedBitmap[] pages = new CachedBitmap[4];
		for (int i = 1; i < 4; i++)
			pages[i] = new CachedBitmap(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));

		// A loaded page has its slot's reference and the loader's, which dispatch gives back.
		cache.put(1, pages[1]);
		assertEquals(2, store.refCounts[1]);
		// The loader's reference goes back as dispatch would give it, leaving only the slot's
		// reference.
		store.releaseSlot(1);
		// The memory holds three pages, so three slots are kept.
		assertEquals(3, cache.slots.length);

		cache.put(2, pages[2]);
		store.releaseSlot(2);
		// The view takes page 2 in place of nothing (-1), adding its own reference next to the
		// slot's.
		store.replace(-1, 2, pages[2]);
		assertEquals(2, store.refCounts[2]);

		// Page 2 is also held by a view, so one slot less fits; page 1 drops out and is recycled.
		cache.put(3, pages[3]);
		store.releaseSlot(3);
		assertArrayEquals(new int[] { 3, 2 }, cache.slots);
		assertTrue(pages[1].bitmap.isRecycled());
		assertEquals(0, store.refCounts[1]);

		// A hit adds the caller's reference and moves the page to the front.
		assertSame(pages[2], cache.getBitmap(2));
		// The caller's reference comes on top of the slot's and the view's, so 2 becomes 3, and
		// releaseSlot takes it back.
		assertEquals(3, store.refCounts[2]);
		store.releaseSlot(2);
		assertArrayEquals(new int[] { 2, 3 }, cache.slots);
		// A prefetch of a cached page only moves it to the front.
		assertFalse(cache.removeIfUnused(3));
		assertEquals(1, store.refCounts[3]);
		assertArrayEquals(new int[] { 3, 2 }, cache.slots);

		// Pages the state does not count leave the cache.
		final RefCounts state = new RefCounts(null, 8);
		// Only page 2 is counted, so releaseUnused drops page 3 and leaves the freed slot empty
		// (-1).
		state.adjustCounts(-1, 2);
		cache.releaseUnused(state);
		assertArrayEquals(new int[] { 2, -1 }, cache.slots);
		assertTrue(pages[3].bitmap.isRecycled());
		assertFalse(pages[2].bitmap.isRecycled());

		cache.evictUnused();
		// After evictUnused one reference is left on page 2; releasing it brings the count to 0,
		// and the bitmap is then recycled.
		assertEquals(1, store.refCounts[2]);
		store.releaseSlot(2);
		assertTrue(pages[2].bitmap.isRecycled());
	}

	@Test
	public void handlerSignalSendsOnceEverySlotIsPendingAndMonitorKeepsASignal() throws Exception
	{
		final Handler handler = new Handler(Looper.getMainLooper());
		final TextUtil.HandlerSignal signal = new TextUtil.HandlerSignal(handler);
		// The tag goes out as the message's object, which is how hasMessages finds it.
		signal.tag = "page";
		// A fresh signal has no slot pending, so trySend sends message 2 at once.
		assertTrue(signal.trySend());
		assertTrue(handler.hasMessages(2, "page"));
		// Cleared so the checks below see only what the slots send.
		handler.removeMessages(2);

		// Waiting for the sound (0) and the turn (1): it goes out when both have come.
		signal.markDone(0);
		signal.markDone(1);
		// Both slots are marked done and neither has come yet, so nothing is sent.
		assertFalse(signal.trySend());
		assertFalse(signal.markPending(1));
		assertFalse(handler.hasMessages(2));
		// true once the last slot comes: every slot is pending, so the message goes out.
		assertTrue(signal.markPending(0));
		assertTrue(handler.hasMessages(2, "page"));

		final TextUtil.Monitor monitor = new TextUtil.Monitor(new Object());
		synchronized (monitor.lock)
		{
			monitor.signal();
			// The signal was given before await was called, and await still returns true.
			assertTrue(monitor.await());
			monitor.signal();
			monitor.reset();
			// reset clears a signal that was given, so the next wait does not end at once.
			assertFalse(monitor.signal);
		}
		assertTrue(awaitWokenBy(monitor, true));
		assertFalse(awaitWokenBy(monitor, false));
	}

	private static boolean awaitWokenBy(final TextUtil.Monitor monitor, final boolean signal) throws Exception
	{
		// A one-element array, since the lambda can only write through an effectively final local.
		final boolean[] result = new boolean[1];
		final Thread waiter = new Thread(() -> {
			synchronized (monitor.lock)
			{
				try
				{
					result[0] = monitor.await();
				}
				catch (InterruptedException e)
				{
				}
			}
		});
		waiter.start();
		// Polls until the waiter sits in await and has let go of the lock; without this, signal or
		// reset could come before the wait starts and the other path would be tested.
		while (waiter.getState() != Thread.State.WAITING)
			Thread.sleep(1);
		synchronized (monitor.lock)
		{
			if (signal)
				monitor.signal();
			else
				monitor.reset();
		}
		// join makes the waiter's write to result visible to this thread before it is read.
		waiter.join();
		return result[0];
	}

	@Test
	public void pageRendererLaysOutOneOrTwoPagesAndScrollsBetweenThem()
	{
		final int[] size = new int[2];
		final PageRenderer renderer = new PageRenderer(new PageRenderer.Listener()
		{
			@Override
			public void onLayoutChanged(int textWidth, int textHeight)
			{
				size[0] = textWidth;
				size[1] = textHeight;
			}

			@Override
			public void onDraw()
			{
			}

			@Override
			public void onSurfaceReady()
			{
			}
		});
		final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
				new Class<?>[] { GL10.class }, (proxy, method, args) -> null);

		// 1000 x 500 pixels are x -2..2 and y -1..1; mode 1 pages fill the content rect.
		renderer.onSurfaceChanged(gl, 1000, 500);
		assertArrayEquals(new int[] { 1000, 500 }, size);
		// Two margins take 0.1 each of the width and one takes 0.1 of the height: 1000 × 0.8 is
		// 800 and 500 × 0.9 is 450. Page 2 spans 0.8 × 2 = 1.6 on each side, and page 1 lies one
		// page width, 3.2, to its left.
		renderer.setMargins(0.1f, 0.1f, 0.1f, 0);
		assertArrayEquals(new int[] { 800, 450 }, size);
		assertEquals(-1.6f, renderer.getPageRect(2).left, 1e-5f);
		assertEquals(1.6f, renderer.getPageRect(2).right, 1e-5f);
		assertEquals(-4.8f, renderer.getPageRect(1).left, 1e-5f);
		assertEquals(-1.6f, renderer.getPageRect(1).right, 1e-5f);

		// The offset runs 0 (back page) to the page width 3.2 (front page); 2 tells the middle was crossed.
		final PageRenderer.Cursor cursor = new PageRenderer.Cursor();
		renderer.seekTo(0.25f, false);
		// A seek of 0.25 leaves 0.75 of the page width: 0.75 × 3.2 is 2.4.
		assertEquals(2.4f, renderer.offset, 1e-5f);
		// 2.4 − 1 = 1.4 crosses the middle at 1.6, so 2 is returned.
		assertEquals(2, renderer.scrollBy(-1, cursor));
		assertEquals(1.4f, cursor.baseX, 1e-5f);
		// −5 is clamped at 0; 1 says the offset moved without crossing the middle, and it is now
		// at the back page.
		assertEquals(1, renderer.scrollBy(-5, cursor));
		assertFalse(renderer.hasOffset());
		assertEquals(0, renderer.scrollBy(-1, cursor));
		// +5 is clamped at the page width 3.2, passing the middle on the way; any further step
		// gives 0.
		assertEquals(2, renderer.scrollBy(5, cursor));
		assertEquals(3.2f, renderer.offset, 1e-5f);
		assertEquals(0, renderer.scrollBy(1, cursor));

		// Mode 2 puts the front page on the left half and the back page on the right; no scrolling.
		renderer.seekTo(0, true);
		renderer.setMode(2);
		// Each page takes half of the 800 text width, with 1.6 split at 0.
		assertArrayEquals(new int[] { 400, 450 }, size);
		assertEquals(-1.6f, renderer.getPageRect(1).left, 1e-5f);
		assertEquals(0, renderer.getPageRect(1).right, 1e-5f);
		assertEquals(0, renderer.getPageRect(2).left, 1e-5f);
		assertEquals(1.6f, renderer.getPageRect(2).right, 1e-5f);
		assertFalse(renderer.canScroll(0));
		assertEquals(0, renderer.scrollBy(-1, cursor));
		assertEquals(0, renderer.scrollBy(1, cursor));
	}
}
