/*
 * onCreate opens a session through the application, takes the page state from its page source and
 * adds two sprites to a PageRenderer: the mirrored front one in page rect 1 and the back one in
 * rect 2. TurnView then runs that renderer. Pages are asked for only after onLayoutChanged has set
 * the page size. The spread's pages and the next spread's pages are requested from the page
 * source, and SpriteLoadCallback puts the loaded bitmaps on the sprites. The narration runs
 * through the ScheduleHandler: applyState passes each step to the session together with the
 * TurnView, and resolveSlot and releaseSlot start and stop the sounds.
 */
package se.drarefen.books.ikkvold;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.IOException;

import se.drarefen.base.downloadbase.TextUtil;
import se.drarefen.books.ikkvold.BookListActivity.BookArgs;
import se.drarefen.books.ikkvold.Chapter.ChapterPage;
import se.drarefen.books.ikkvold.PageRenderer2.CachedBitmap;
import se.drarefen.books.ikkvold.PageRenderer2.LoadCallback;
import se.drarefen.books.ikkvold.PageRenderer2.PageImageLoader;
import se.drarefen.books.ikkvold.PageRenderer2.RefCounts;

/**
 * Reads a book in a session of the application, spread by spread: spread i shows chapter 2i-1 on
 * its front page and chapter 2i on its back page, and narrates their texts' sounds in order.
 */
public class BookReaderActivity extends Activity implements ScheduleHandler.Callback, PageRenderer.Listener
{
	protected BookPageLoader session;
	protected ScheduleHandler handler;
	protected TurnView turnView;
	protected ProgressBar loading;
	protected RefCounts state;
	protected SpriteLoadCallback front;
	protected SpriteLoadCallback back;
	/**
	 * The spread shown now, from 0 up to session.settings.getHalfRows().
	 */
	protected int spread;
	/** The page size in pixels from the renderer's layout; 0 until the surface is there. */
	protected int pageWidth;
	protected int pageHeight;

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_reader);

		final IkkvoldApplication application = (IkkvoldApplication) getApplication();
		application.loadLanguage(this);
		session = (BookPageLoader) application.openSession(new BookInfo(new BookArgs(getIntent().getExtras())));
		// A book that could not be read has no pages to show.
		if (session.pageSource == null)
		{
			Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		state = session.pageSource.createState(getResources());
		handler = new ScheduleHandler(this);
		loading = (ProgressBar) findViewById(R.id.loading);

		final PageRenderer renderer = new PageRenderer(this);
		// Front pages are odd chapters, whose text is drawn mirrored, so only the front sprite is
		// mirrored.
		front = new SpriteLoadCallback(new Sprite(renderer.getPageRect(1), true));
		back = new SpriteLoadCallback(new Sprite(renderer.getPageRect(2), false));
		renderer.addSprite(front.sprite);
		renderer.addSprite(back.sprite);
		turnView = (TurnView) findViewById(R.id.turn_view);
		turnView.start(this, renderer);

		// The book opens at spread 0, which has no front page.
		showSpread(0, false);
	}

	/** Spread 0 has no front page, so it opens at its back page. */
	protected final void showSpread(final int i, final boolean atFront)
	{
		spread = i;
		// Spread 0 always opens at its back page, whatever atFront says.
		turnView.enterSpread(atFront && i > 0);
		try
		{
			session.loadSpread(handler, i);
		}
		catch (IOException e)
		{
		}
		// Narration begins once the spread's sounds have loaded.
		setLoading(session.loadedCount > 0);
		requestPages();
	}

	/** A drag past the spread's end; there is no spread before 0 or after getHalfRows(). */
	final void turnSpread(final int step)
	{
		final int i = spread + step;
		// A drag to the left (step 1) from the last spread, or to the right (step -1) from spread
		// 0, changes nothing.
		if (i >= 0 && i <= session.settings.getHalfRows())
			showSpread(i, step > 0);
	}

	protected final void requestPages()
	{
		// Until onLayoutChanged gives the size there is nothing to decode for, and that call asks
		// again.
		if (pageWidth == 0)
			return;
		// For spread 2, pages 3 and 4 go on the sprites, and pages 5 and 6 are fetched if the book
		// has that many chapters.
		updateRequest(front, spread * 2 - 1);
		updateRequest(back, spread * 2);
		// The next spread is fetched ahead.
		for (int pageIndex = spread * 2 + 1; pageIndex <= spread * 2 + 2; pageIndex++)
			if (pageIndex < session.book.chapters.size())
				session.pageSource.requestPage(state, pageIndex, pageWidth, pageHeight);
	}

	/** Pages are the book's chapters; a page outside the book leaves the sprite empty. */
	private void updateRequest(final SpriteLoadCallback callback, final int pageIndex)
	{
		final PageImageLoader pageSource = session.pageSource;
		// Spread 0's front page is -1, so here the front sprite's request is cancelled.
		if (pageIndex >= 0 && pageIndex < session.book.chapters.size())
			pageSource.updateRequest(state, callback, pageIndex, pageWidth, pageHeight);
		else
			pageSource.cancelRequest(state, callback, 0);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		turnView.onResume();
	}

	@Override
	public void onPause()
	{
		turnView.onPause();
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		// No step of the narration may run after the session's sounds are gone.
		if (handler != null)
			handler.removeCallbacksAndMessages(null);
		((IkkvoldApplication) getApplication()).releaseSession(session);
		super.onDestroy();
	}

	// ---- ScheduleHandler.Callback: the narration ----

	@Override
	public void applyState(final TextUtil.HandlerSignal action)
	{
		session.onPageTurn(turnView, action);
	}

	@Override
	public int resolveSlot(final ChapterPage entry)
	{
		final SoundCache cache = session.soundCache;
		final SoundCache.SoundEntry sound = cache.entriesByName.get(entry.path);
		// An entry with no loaded sound gives slot -1.
		return sound != null ? cache.pool.play(sound.id, 1, 1, 1, 0, 1) : -1;
	}

	@Override
	public void releaseSlot(final int slot)
	{
		session.soundCache.pool.stop(slot);
	}

	@Override
	public void setLoading(final boolean visible)
	{
		loading.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	// ---- PageRenderer.Listener ----

	@Override
	public void onLayoutChanged(final int textWidth, final int textHeight)
	{
		// From the GL thread's onSurfaceChanged; pages are asked for on the main thread.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				pageWidth = textWidth;
				pageHeight = textHeight;
				// Page texts are drawn in the picture's pixels, the end text in the page's.
				session.pageSource.setFont(Typeface.SERIF, 12, textHeight / 16f);
				requestPages();
			}
		});
	}

	@Override
	public void onDraw()
	{
		turnView.onFrame();
	}

	@Override
	public void onSurfaceReady()
	{
		front.sprite.onSurfaceReady();
		back.sprite.onSurfaceReady();
	}

	/**
	 * Load callback that puts a page's bitmap on a sprite, as ViewLoadCallback does on an ImageView.
	 * Runs on the main thread; the sprite changes under the renderer's lock.
	 */
	protected final class SpriteLoadCallback implements LoadCallback
	{
		final Sprite sprite;
		int currentPage = -1;
		int pendingPage = -1;

		SpriteLoadCallback(final Sprite sprite)
		{
			this.sprite = sprite;
		}

		@Override
		public int tryLoad(final int pageIndex, final int dispWidth, final int dispHeight)
		{
			// Asking again for the page shown or awaited keeps it and returns the page index
			// itself.
			int storage = pageIndex;
			// The page shown is given up for release, so its bitmap leaves the sprite now.
			if (currentPage != pageIndex && pendingPage != pageIndex)
			{
				storage = currentPage;
				show(null);
				currentPage = -1;
				pendingPage = pageIndex;
			}
			return storage;
		}

		@Override
		public int onBitmapReady(final int pageIndex, final CachedBitmap contents, final int storage)
		{
			// Page -1 (cancelRequest) gives up the page shown; only the page asked for last is taken.
			if (pageIndex != -1 && pageIndex != pendingPage)
				return -2;
			show(contents != null ? contents.bitmap : null);
			// The page that is replaced is returned, or -1 if there was none.
			final int cancel = currentPage;
			currentPage = pageIndex;
			pendingPage = -1;
			return cancel;
		}

		private void show(final Bitmap bitmap)
		{
			// draw reads the bitmap on the GL thread, so the sprite is only changed under the
			// renderer's lock.
			synchronized (turnView.renderer)
			{
				sprite.setBitmap(bitmap);
			}
		}
	}
}
