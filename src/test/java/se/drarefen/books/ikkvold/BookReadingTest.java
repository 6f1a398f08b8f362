/*
 * Robolectric tests that take the fox sample pack from the book list through the options screen
 * into the reader, with native graphics so that page bitmaps hold real pixels. Before each test
 * installFox starts a new process and installs the pack. The tests then build each activity by
 * hand from the intent the previous one started, and hand back activity results themselves.
 * HostSoundPool keys every sound load by its data offset in the zip, so the tests can fire
 * load-complete and check plays by entry name through offset(). The GL renderer never gets a real
 * surface: the tests call its surface and frame callbacks with a proxy whose calls all return
 * null, and they step narration by idling the main looper for set times.
 */
package se.drarefen.books.ikkvold;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.zip.ZipFile;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import se.drarefen.base.downloadbase.ChooseLangActivity;
import se.drarefen.books.ikkvold.BookListActivity.BookArgs;

/** The options screen, reading the sample book, and read aloud on and off. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = BookReadingTest.HostSoundPool.class)
public class BookReadingTest
{
	/**
	 * The host's part of SoundPool for sounds loaded from a file descriptor: each load gets an id of
	 * its own, named by its offset, so that notifyPathLoaded can make the load-complete call.
	 */
	@Implements(SoundPool.class)
	public static class HostSoundPool extends ShadowSoundPool
	{
		/** The streams stopped, in order. */
		final ArrayList<Integer> stopped = new ArrayList<Integer>();

		/**
		 * Every file-descriptor load becomes a path load named by its offset, so two sounds from
		 * the one zip get ids of their own and notifyPathLoaded and wasPathPlayed can name each
		 * one by the string offset() builds.
		 */
		@Implementation
		protected int _load(FileDescriptor fd, long offset, long length, int priority)
		{
			return load(String.valueOf(offset), priority);
		}

		/**
		 * Only records the stream id and does nothing else, so the narration test can count how
		 * many streams were stopped.
		 */
		@Implementation
		protected void stop(int streamID)
		{
			stopped.add(streamID);
		}
	}

	/** The GL thread's part, which never gets a surface here. */
	private static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] { GL10.class }, (proxy, method, args) -> null);

	/**
	 * Set before each test by installFox; damage and the preference checks read the installed pack
	 * and the shared preferences through it.
	 */
	private IkkvoldApplication app;

	@Before
	public void installFox() throws Exception
	{
		TestHost.newProcess();
		// The application is read after newProcess, and installPack needs it, so the order of
		// these three steps matters.
		app = (IkkvoldApplication) RuntimeEnvironment.getApplication();
		TestHost.installPack(app, "fox");
	}

	@Test
	public void readyRowOpensOptionsWithCoverAndKeepsTheChosenLanguage() throws Exception
	{
		final BookListActivity list = Robolectric.buildActivity(BookListActivity.class).setup().get();
		final ListView rows = list.getListView();
		// The first row is the fox book; its click must start the options screen for a result with
		// request code 1.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		final ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(1, started.requestCode);

		final BookOptionsActivity options =
				Robolectric.buildActivity(BookOptionsActivity.class, started.intent).setup().get();
		assertEquals("Fox", text(options, R.id.name));
		assertEquals("A little fox finds a red feather and sets out to find its owner.",
				text(options, R.id.description).trim());
		// The cover loads off the main thread, so the test idles until the drawable has become a
		// bitmap before it compares pixels.
		TestHost.idleUntil(() -> options.cover.getDrawable() instanceof BitmapDrawable);
		// Compared pixel for pixel with front.png from the pack sources, so any scaling or
		// recoloring of the cover fails the test.
		assertArrayEquals(pixels(picture("front.png")),
				pixels(((BitmapDrawable) options.cover.getDrawable()).getBitmap()));

		options.findViewById(R.id.language).performClick();
		final ShadowActivity.IntentForResult choose = shadowOf(options).getNextStartedActivityForResult();
		final ChooseLangActivity chooser =
				Robolectric.buildActivity(ChooseLangActivity.class, choose.intent).setup().get();
		final ListView langs = chooser.getListView();
		final HashSet<String> names = new HashSet<String>();
		// Stays -1 if no row reads Svenska; the set check below fails first in that case. The row
		// is found by name because the test does not fix the rows' order.
		int svenska = -1;
		for (int i = 0; i < langs.getCount(); i++)
		{
			names.add(langs.getItemAtPosition(i).toString());
			if (langs.getItemAtPosition(i).toString().equals("Svenska"))
				svenska = i;
		}
		assertEquals(new HashSet<String>(java.util.Arrays.asList("English", "Svenska")), names);
		langs.performItemClick(langs.getChildAt(svenska), svenska, svenska);
		// Robolectric does not deliver the chooser's result by itself, so its result code and
		// intent are handed back to the options screen here.
		shadowOf(options).receiveResult(choose.intent, shadowOf(chooser).getResultCode(),
				shadowOf(chooser).getResultIntent());

		options.findViewById(R.id.read).performClick();
		final Intent read = shadowOf(options).getNextStartedActivity();
		assertEquals(BookReaderActivity.class.getName(), read.getComponent().getClassName());
		// The language chosen in the chooser must reach the reader's arguments, not the en the
		// book started with.
		assertEquals("sv", new BookArgs(read.getExtras()).lang);
	}

	@Test
	public void readTurnsThroughTheSpreadsNarratesAndReleases() throws Exception
	{
		final ActivityController<BookReaderActivity> controller = read(options(true));
		final BookReaderActivity reader = controller.get();
		final TurnView view = reader.turnView;
		// The reader always opens at spread 0.
		assertEquals(0, reader.spread);

		// Spread 0 shows chapter 0 on its back page: its picture, scaled to the page, and its text.
		TestHost.idleUntil(() -> reader.back.sprite.bitmap != null);
		final Bitmap page = reader.back.sprite.bitmap;
		// Written out so the rendered page can be looked at; the assertions do not read the file.
		try (FileOutputStream out = new FileOutputStream("target/page-0.png"))
		{
			page.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		final Bitmap picture = picture("w.png");
		// Both bitmaps are scaled by page height, so one factor maps picture coordinates onto the
		// page: with a picture 192 pixels high and a page 384 high, scale is 2 and picture pixel
		// (160, 96) is checked at page pixel (320, 192).
		final float scale = page.getHeight() / (float) picture.getHeight();
		assertEquals(picture.getPixel(160, 96), page.getPixel((int) (160 * scale), (int) (96 * scale)));
		// The picture itself has no dark pixels, so the more than 500 dark pixels on the page can
		// only come from the drawn text.
		assertEquals(0, darkPixels(picture));
		assertTrue(darkPixels(page) > 500);

		// Narration: the sounds play in order, each when its predecessor's steps are done.
		loadSounds(reader);
		advance(0);
		assertTrue(played(reader, "snd/l_en_1.wav"));
		assertFalse(played(reader, "snd/l_en_2.wav"));
		// 2500 ms of looper time is long enough for the first text's steps to end and the second
		// sound to start.
		advance(2500);
		assertTrue(played(reader, "snd/l_en_2.wav"));
		// The first text's stream is stopped when the second's is taken.
		assertEquals(1, ((HostSoundPool) Shadow.extract(reader.session.soundCache.pool)).stopped.size());

		// Spread 1 opens at its front page; when the narration reaches the back page, the view turns.
		drag(view, -view.getWidth());
		assertEquals(1, reader.spread);
		assertTrue(view.isTurning());
		loadSounds(reader);
		advance(0);
		assertTrue(played(reader, "snd/o_en_1.wav"));
		advance(2500);
		assertTrue(played(reader, "snd/o_en_2.wav"));
		advance(2500);
		// The narration has reached the back page and waits on the turn: a signal is pending and
		// the next chapter's sound is held back.
		assertNotNull(view.pendingSignal);
		assertFalse(played(reader, "snd/k_en_1.wav"));
		// Frames are drawn by hand because no GL thread runs; the 100-frame cap keeps a turn that
		// never ends from hanging the test.
		for (int frame = 0; frame < 100 && view.isTurning(); frame++)
			view.renderer.onDrawFrame(GL);
		assertFalse(view.isTurning());
		advance(0);
		assertTrue(played(reader, "snd/k_en_1.wav"));

		// Drags go on to the last spread and no further: 11 chapters, then the demo end text.
		for (int drags = 0; drags < 30; drags++)
			drag(view, -view.getWidth());
		final int last = reader.session.settings.getHalfRows();
		assertEquals(6, last);
		assertEquals(last, reader.spread);
		// 11 chapters of the book plus one chapter holding the demo end text.
		assertEquals(12, reader.session.book.chapters.size());
		final String end = reader.session.book.chapterAt(11).entries.get(0).layout.text;
		assertTrue(end, end.contains(app.getString(R.string.demo_end_en)));
		TestHost.idleUntil(() -> reader.front.currentPage == 11 && reader.front.sprite.bitmap != null);
		assertTrue(darkPixels(reader.front.sprite.bitmap) > 100);

		// Leaving the reader releases the session: the zip, the raw file and the sounds are closed.
		final ZipFile zip = reader.session.zipFile;
		final RandomAccessFile raw = reader.session.rawFile;
		final SoundCache sounds = reader.session.soundCache;
		final PageRenderer2.PageImageLoader pages = reader.session.pageSource;
		reader.onBackPressed();
		controller.pause().stop().destroy();
		// A page load still under way when the zip closes ends without a page.
		assertNull(pages.loadBitmap(0, view.getWidth(), view.getHeight()));
		try
		{
			// java.util.zip.ZipFile throws IllegalStateException once closed, so reaching fail
			// means the zip was left open.
			zip.getEntry("main.properties");
			fail("zip still open");
		}
		catch (IllegalStateException closed)
		{
		}
		// A closed RandomAccessFile leaves its FileDescriptor invalid.
		assertFalse(raw.getFD().valid());
		assertNull(sounds.pool);
		assertNull(reader.session.soundCache);
	}

	@Test
	public void readAloudOffIsStoredAndTheReaderGetsNoSounds() throws Exception
	{
		final BookOptionsActivity options = options(true);
		// The click turns read aloud off, which must be written to the tts_enable preference at
		// once and not only when the screen closes.
		options.findViewById(R.id.read_aloud).performClick();
		assertFalse(app.getSharedPreferences("PREF_SHARED", Context.MODE_PRIVATE).getBoolean("tts_enable", true));
		assertFalse(IkkvoldApplication.isTtsEnabled(app));

		final BookReaderActivity reader = read(options).get();
		// With read aloud off no sound is loaded, no sound entries exist, and the text entries
		// carry no sound path.
		assertEquals(0, reader.session.loadedCount);
		assertTrue(reader.session.soundCache.entriesByName.isEmpty());
		assertNull(reader.session.book.chapterAt(0).entries.get(0).path);
	}

	@Test
	public void aDamagedPackReadsWhatItCanOrClosesTheReader() throws Exception
	{
		// A picture missing from the pack leaves its page empty, and the page's count stays whole.
		final BookOptionsActivity options = options(true);
		// Damaged after the options screen is up but before read, so the reader opens the damaged
		// zip.
		damage("img/w.png");
		final ActivityController<BookReaderActivity> controller = read(options);
		final BookReaderActivity reader = controller.get();
		// Idles until every page load has ended, so the null bitmap below means the load failed
		// and not that it is still under way.
		TestHost.idleUntil(() -> reader.session.pageSource.pendingTasks.isEmpty());
		assertNull(reader.back.sprite.bitmap);
		drag(reader.turnView, -reader.turnView.getWidth());
		assertEquals(1, reader.spread);
		// Turning away from page 0 must give back every reference its failed load took, leaving
		// the count at 0.
		assertEquals(0, reader.session.pageSource.cache.store.refCounts[0]);
		// The first reader is torn down before main.properties is damaged, so the second one opens
		// the zip afresh.
		controller.pause().stop().destroy();

		// A main.properties that cannot be read gives no book: the reader says so and closes.
		damage("main.properties");
		options.findViewById(R.id.read).performClick();
		final BookReaderActivity closed = Robolectric
				.buildActivity(BookReaderActivity.class, shadowOf(options).getNextStartedActivity()).create().get();
		assertEquals(app.getString(R.string.error), ShadowToast.getTextOfLatestToast());
		assertTrue(closed.isFinishing());
	}

	/**
	 * Damages the installed pack: a picture's name in the directory, so the pack seems to lack it, or
	 * main.properties' local header, so reading it fails.
	 */
	private void damage(final String name) throws IOException
	{
		final File file = new File(app.getFilesDir(), "fox.zip");
		final byte[] zip = Files.readAllBytes(file.toPath());
		// ISO-8859-1 maps each byte to one char, so indexes in text are byte offsets into zip.
		final String text = new String(zip, StandardCharsets.ISO_8859_1);
		// The name's last copy is the directory's; its first follows its local header's 30 bytes.
		zip[name.startsWith("img/") ? text.lastIndexOf(name) : text.indexOf(name) - 30] = 'X';
		final File damaged = new File(file.getPath() + ".part");
		// Written beside the pack and then moved over it, so the pack file is replaced in one
		// step.
		Files.write(damaged.toPath(), zip);
		Files.move(damaged.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** The options screen as the list starts it. */
	private BookOptionsActivity options(boolean tts)
	{
		final Intent intent = new Intent(app, BookOptionsActivity.class);
		// Arguments as the list would pass them, with the tts flag chosen by the caller and no
		// fourth argument.
		new BookArgs("fox", "Fox", "en", null, tts).putExtrasInto(intent);
		return Robolectric.buildActivity(BookOptionsActivity.class, intent).setup().get();
	}

	/** Read on the options screen; the host gives the GL surface the view's size. */
	private static ActivityController<BookReaderActivity> read(BookOptionsActivity options)
	{
		options.findViewById(R.id.read).performClick();
		final ActivityController<BookReaderActivity> controller = Robolectric
				.buildActivity(BookReaderActivity.class, shadowOf(options).getNextStartedActivity()).setup();
		final TurnView view = controller.get().turnView;
		// No real GL surface exists, so the surface callbacks are made here with the view's size,
		// which the page loads and the turn use.
		view.renderer.onSurfaceCreated(GL, null);
		view.renderer.onSurfaceChanged(GL, view.getWidth(), view.getHeight());
		return controller;
	}

	private static String text(BookOptionsActivity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void drag(TurnView view, float dx)
	{
		// Down at (300, 100), then move and up at 300 + dx, 10 ms apart; a negative dx drags to
		// the left.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 300 + dx, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 300 + dx, 100, 0));
	}

	private static void advance(long millis)
	{
		// Runs the main looper's tasks due within millis; 0 runs only those already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The host's load-complete call for every sound of the spread. */
	private static void loadSounds(BookReaderActivity reader)
	{
		// Completes the load of every sound the cache has entries for, that is of the current
		// spread's sounds.
		final HostSoundPool pool = Shadow.extract(reader.session.soundCache.pool);
		for (String name : reader.session.soundCache.entriesByName.keySet())
			pool.notifyPathLoaded(offset(reader, name), true);
	}

	private static boolean played(BookReaderActivity reader, String name)
	{
		final HostSoundPool pool = Shadow.extract(reader.session.soundCache.pool);
		return pool.wasPathPlayed(offset(reader, name));
	}

	private static String offset(BookReaderActivity reader, String name)
	{
		// The same name HostSoundPool._load gives a sound loaded at this entry's data offset.
		return String.valueOf(reader.session.zipReader.entries.get(name).dataOffset);
	}

	private static Bitmap picture(String name) throws IOException
	{
		// Read from the pack sources under TestHost.PACKS, not from the installed zip, so damage
		// leaves these pictures whole.
		final byte[] png = Files.readAllBytes(new File(TestHost.PACKS, "fox/img/" + name).toPath());
		return BitmapFactory.decodeByteArray(png, 0, png.length);
	}

	private static int[] pixels(Bitmap bitmap)
	{
		final int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		// The stride is the width, so pixels are packed row after row with no gap.
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return pixels;
	}

	private static int darkPixels(Bitmap bitmap)
	{
		int count = 0;
		for (int y = 0; y < bitmap.getHeight(); y++)
			for (int x = 0; x < bitmap.getWidth(); x++)
				if (Color.luminance(bitmap.getPixel(x, y)) < 0.3f)
					count++;
		return count;
	}
}
