/*
 * Touch drags on the main thread scroll the renderer, and a drag that finds no more room to scroll
 * changes the spread through the reader. On the GL thread, onFrame scrolls towards the back page
 * by itself while the narration has a page waiting. Arriving at the back page, by either path,
 * goes through arrive. Under the monitor's lock, arrive either lets the waiting page go on or sets
 * the monitor's signal for the narration to find later. enterSpread drops any pending hand-over,
 * so one left from the previous spread is never completed.
 */
package se.drarefen.books.ikkvold;

import android.content.Context;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import se.drarefen.base.downloadbase.TextUtil;

/**
 * Shows a spread through a PageRenderer: one page at a time on a portrait screen (mode 1), scrolled
 * between the front and the back page, or both pages on a landscape one (mode 2). A drag past the
 * spread's end moves to the next or previous spread.
 */
public class TurnView extends GLSurfaceView
{
	/**
	 * Hands the turn to the back page over to the narration (BookPageLoader.onPageTurn): signal is
	 * set when the view got there before the narration did.
	 */
	public final TextUtil.Monitor turnMonitor = new TextUtil.Monitor(new Object());

	/** The narration's page that waits for the view to reach the back page. */
	public volatile TextUtil.HandlerSignal pendingSignal;

	PageRenderer renderer;

	private BookReaderActivity reader;
	private final PageRenderer.Cursor cursor = new PageRenderer.Cursor();
	private final int touchSlop;
	private float downX;
	private float lastX;
	/**
	 * Set when a drag has changed the spread; reset on ACTION_DOWN, so each drag changes the
	 * spread at most once.
	 */
	private boolean turned;

	public TurnView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	final void start(BookReaderActivity reader, PageRenderer renderer)
	{
		this.reader = reader;
		this.renderer = renderer;
		final boolean landscape =
				getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// The mode is chosen once from the orientation at start.
		renderer.setMode(landscape ? 2 : 1);
		setRenderer(renderer);
	}

	/**
	 * A new spread opens at its front page, or at its back page; a hand-over of the spread before
	 * is dropped.
	 */
	final void enterSpread(boolean atFront)
	{
		// Under the lock, so an arrive running at the same time cannot signal the old spread's
		// hand-over after this reset.
		synchronized (turnMonitor.lock)
		{
			turnMonitor.reset();
			pendingSignal = null;
		}
		renderer.seekTo(atFront ? 1 : 0, true);
	}

	/**
	 * True while the front page still shows. The narration asks only when it reaches the back page,
	 * and then waits for the turn.
	 */
	public boolean isTurning()
	{
		return renderer.hasOffset();
	}

	/** Each frame, on the GL thread: once a page waits, the view turns to the back page by itself. */
	final void onFrame()
	{
		// Each frame scrolls 0.1 units towards the back page. Arrival counts only when this scroll
		// moved and no offset remains.
		if (pendingSignal != null && renderer.scrollBy(-0.1f, cursor) != 0 && !renderer.hasOffset())
			arrive();
	}

	/** At the back page: the waiting page goes on, or the narration will find the signal. */
	private void arrive()
	{
		synchronized (turnMonitor.lock)
		{
			// The lock decides between a page that is already waiting and a signal left for a page
			// that comes later.
			if (pendingSignal != null)
			{
				pendingSignal.markPending(1);
				pendingSignal = null;
			}
			else
				turnMonitor.signal();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		final float x = event.getX();
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				downX = x;
				turned = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// One spread change a drag at most; the view spans 2 GL units in height.
				final float amount = (x - lastX) * 2 / getHeight();
				// Moves within the touch slop of the down point do not scroll.
				if (!turned && amount != 0 && Math.abs(x - downX) > touchSlop)
				{
					if (renderer.scrollBy(amount, cursor) == 0)
					{
						turned = true;
						// scrollBy gives 0 when the spread has no more room in that direction. A
						// drag to the left then opens the next spread, and a drag to the right the
						// previous one.
						reader.turnSpread(amount < 0 ? 1 : -1);
					}
					else if (!renderer.hasOffset())
						arrive();
				}
				break;
		}
		// lastX is also set on ACTION_DOWN, so the first move is measured from the down point.
		lastX = x;
		return true;
	}
}
