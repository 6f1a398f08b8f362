/*
 * Draws a scrollable page view with OpenGL ES 1.0 and keeps the page geometry in view-space units.
 * onSurfaceChanged sets a viewport two units tall and as wide as twice the aspect ratio.
 * layoutPages derives the content and page rectangles from that viewport and the margin fractions
 * and reports the text area in pixels to the Listener. scrollBy, seekTo and the sprite methods
 * change the horizontal offset and the sprite list under the renderer's lock. onDrawFrame holds
 * the same lock and translates every sprite by that offset. Mode 1 allows scrolling across one
 * page width, while mode 2 splits the content in half and sets the page width to zero.
 */
package se.drarefen.books.ikkvold;

import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES10;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class PageRenderer implements GLSurfaceView.Renderer
{
	/**
	 * Point whose x can be placed relative to baseX, which scrollBy sets to the latest offset;
	 * setPoint resets baseX to 0, and copyFrom copies the point and baseX.
	 */
	public static final class Cursor
	{
		final PointF point = new PointF();
		float baseX;
		float baseY;

		public final void setPoint(float x, float y)
		{
			point.set(x, y);
			baseX = 0;
		}

		public final void copyFrom(Cursor in)
		{
			point.set(in.point);
			baseX = in.baseX;
		}

		public final void copyTo(PointF out)
		{
			out.set(point.x, point.y);
		}

		public final void setX(float x)
		{
			point.x = x;
		}

		public final void setY(float y)
		{
			point.y = y;
		}

		/**
		 * Places x relative to the last scroll: with baseX 2.0, moveX(0.5) sets x to 2.5.
		 */
		public final void moveX(float x)
		{
			point.x = baseX + x;
		}
	}

	public interface Listener
	{
		void onLayoutChanged(int textWidth, int textHeight);
		void onDraw();
		void onSurfaceReady();
	}

	private final RectF pageRect;
	private final RectF contentRect;
	private final RectF margins;

	private final Listener listener;

	final RectF viewport;

	final float[] clearColor;

	private float pageWidth;
	private float midpoint;

	private final ArrayList <Sprite> sprites;

	private int mode = 1;

	float offset;

	int width;
	int height;

	final RectF visibleRect;

	int pageIndex;

	public PageRenderer(Listener listener)
	{
		this.listener = listener;
		sprites = new ArrayList <Sprite> (4);
		pageRect = new RectF();
		contentRect = new RectF();
		margins = new RectF();
		viewport = new RectF();
		visibleRect = new RectF();
		clearColor = new float[4];
		offset = 0;
	}

	private void layoutPages()
	{
		final float spaceWidth = viewport.width();
		final float spaceHeight = viewport.height();

		// Returns while the viewport still has zero width, as it does before the first
		// onSurfaceChanged, so margins set earlier only apply at the next layout.
		if (spaceWidth == 0 || spaceWidth == 0)
			return;

		if (mode == 1)
		{
			contentRect.set(viewport);
			// Viewport y runs from 1 at the top to -1 at the bottom, so the RectF height is -2 and
			// the top and bottom steps still move inward: a top margin of 0.1 turns top 1 into
			// 0.8.
			contentRect.left += margins.left * spaceWidth;
			contentRect.right -= margins.right * spaceWidth;
			contentRect.top += margins.top * spaceHeight;
			contentRect.bottom -= margins.bottom * spaceHeight;

			pageRect.set(contentRect);
			// pageRect is the content rectangle moved one content width to the left.
			pageRect.offset(-contentRect.width(), 0);

			// Scales view units to pixels: a 1600 pixel wide surface with viewport width 4 and
			// side margins of 0.1 gives content width 3.2 and textWidth 1280. The height divides
			// two negative values, so it stays positive.
			final int textWidth = (int)((contentRect.width() * width) / spaceWidth);
			final int textHeight = (int)(contentRect.height() * height / spaceHeight);

			listener.onLayoutChanged(textWidth, textHeight);

			// The scroll range equals the content width, and midpoint is where scrollBy reports a
			// crossing.
			pageWidth = spaceWidth * (1 - margins.left - margins.right);
			midpoint = pageWidth / 2;
		}
		else if (mode == 2)
		{
			contentRect.set(viewport);
			contentRect.left += margins.left * spaceWidth;
			contentRect.right -= margins.right * spaceWidth;
			contentRect.top += margins.top * spaceHeight;
			contentRect.bottom -= margins.bottom * spaceHeight;

			pageRect.set(contentRect);
			// Splits the content in half: pageRect keeps the left half and contentRect the right
			// half, which sets the reported text size.
			pageRect.right = (pageRect.right + pageRect.left) / 2;
			contentRect.left = pageRect.right;

			final int textWidth = (int)((contentRect.width() * width) / spaceWidth);
			final int textHeight = (int)(contentRect.height() * height / spaceHeight);

			listener.onLayoutChanged(textWidth, textHeight);

			// A zero page width stops scrolling: canScroll(0) is false and scrollBy cannot push
			// the offset above zero.
			pageWidth = 0;
			midpoint = 0;
		}
	}

	public final int scrollBy(float amount, Cursor cursor)
	{
		final float initialOffset;
		float finalOffset;

		// Negative amounts clamp at 0, while positive or zero amounts clamp at pageWidth; if the
		// offset is already at that limit, 0 is returned and the cursor is left unchanged.
		if (amount < 0)
		{
			synchronized (this)
			{
				initialOffset = offset;
				finalOffset = offset + amount;
				if (finalOffset > 0)
					offset = finalOffset;
				else if (offset== 0)
					return 0;
				else
					offset = finalOffset = 0;
			}
		}
		else
		{
			synchronized (this)
			{
				initialOffset = offset;
				finalOffset = offset + amount;
				if (finalOffset < pageWidth)
					offset = finalOffset;
				else if (offset == pageWidth)
					return 0;
				else
					offset = finalOffset = pageWidth;
			}
		}

		// 2 when the scroll crossed the middle of the page
		int result = 1;
		// This runs outside the lock on the local before and after values, and landing exactly on
		// the midpoint is not a crossing. With pageWidth 3.2, offset 1.0 and amount 1.0, the
		// offset becomes 2.0, passing 1.6, so the result is 2.
		if (initialOffset > midpoint && finalOffset < midpoint
			|| initialOffset < midpoint && finalOffset > midpoint)
		{
			result = 2;
		}
		
		cursor.baseX = finalOffset;
		return result;
	}

	/**
	 * Returns the live rectangles, so a caller's changes alter the renderer's layout until the
	 * next layoutPages.
	 */
	public final RectF getPageRect(int which)
	{
		if (which == 1)
			return pageRect;
		else if (which == 2)
			return contentRect;
		else
			return null;
	}

	public final synchronized void setMargins(float left, float top, float right, float bottom)
	{
		margins.left = left;
		margins.top = top;
		margins.right = right;
		margins.bottom = bottom;

		layoutPages();
	}

	/**
	 * f is a fraction of pageWidth counted from the start or the end and is not clamped: with
	 * pageWidth 3.2 and f 0.25 the offset is 0.8, or 2.4 from the end.
	 */
	public final synchronized void seekTo(float f, boolean fromStart)
	{
		if (fromStart)
			offset = pageWidth * f;
		else
			offset = pageWidth * (1f - f);
	}

	public final synchronized void addSprite(Sprite sprite)
	{
		// Removing every copy first keeps the sprite in the list once and moves it to the end, so
		// it draws last; addSprites adds without this check.
		removeSprite(sprite);

		sprites.add(sprite);
	}

	public final synchronized void addSprites(Sprite[] sprites, int count)
	{
		for (int i = 0; i < count; i++)
			this.sprites.add(sprites[i]);
	}

	public final synchronized boolean hasOffset()
	{
		return offset > 0;
	}

	public final synchronized boolean canScroll(float amount)
	{
		if (amount < 0)
			return offset > 0;
		else if (amount > 0)
			return offset < pageWidth;
		else
			return pageWidth != 0;
	}

	public final synchronized void clearSprites()
	{
		sprites.clear();
	}

	/**
	 * Values other than 1 and 2 are ignored and the current mode is kept.
	 */
	public final synchronized void setMode(int mode)
	{
		if (mode == 1)
		{
			this.mode = mode;
			layoutPages();
		}
		else if (mode == 2)
		{
			this.mode = mode;
			layoutPages();
		}
	}

	/**
	 * ArrayList.remove drops only the first match, so the loop repeats until no copy is left.
	 */
	public final synchronized void removeSprite(Sprite sprite)
	{
		while (sprites.remove(sprite));
	}

	public final synchronized boolean hasNoSprites()
	{
		return sprites.isEmpty();
	}

	@Override
	public final synchronized void onDrawFrame(GL10 gl)
	{
		// The listener runs first in each frame while the lock is held, so the offset and sprites
		// cannot change until the frame ends.
		listener.onDraw();

		GLES10.glClearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
		GLES10.glClear(GLES10.GL_COLOR_BUFFER_BIT);
 
		GLES10.glLoadIdentity();
		// Shifts the whole scene right by the scroll offset in view units.
		GLES10.glTranslatef(offset, 0, 0);

		for (Sprite sprite : sprites)
			sprite.draw();
	}

	@Override
	public final synchronized void onSurfaceChanged(GL10 gl, int width, int height)
	{
		GLES10.glViewport(0, 0, width, height);
 
		this.width = width;
		this.height = height;

		// A 1600 by 800 surface gives w 2, so the viewport spans -2 to 2 across and 1 to -1 from
		// top to bottom.
		final float w = (float)width / (float)height;
		final float h = 1f;
 
		viewport.top = h;
		viewport.bottom = -h;
		viewport.left = -w;
		viewport.right = w;

		// Layout runs before the projection is set, so onLayoutChanged gets the new text size on
		// the GL thread while the lock is held.
		layoutPages();

		GLES10.glMatrixMode(GLES10.GL_PROJECTION);
		GLES10.glLoadIdentity();
		// The orthographic projection maps the viewport rectangle onto the whole surface, so
		// layout units match what is drawn.
		GLU.gluOrtho2D(gl, viewport.left, viewport.right, viewport.bottom, viewport.top);
 
		GLES10.glMatrixMode(GLES10.GL_MODELVIEW);
		GLES10.glLoadIdentity();
	}

	@Override
	public final void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		GLES10.glClearColor(0f, 0f, 0f, 1);
		GLES10.glShadeModel(GLES10.GL_SMOOTH);
		GLES10.glHint(GLES10.GL_PERSPECTIVE_CORRECTION_HINT, GLES10.GL_FASTEST);
		GLES10.glHint(GLES10.GL_LINE_SMOOTH_HINT, GLES10.GL_FASTEST);
		GLES10.glHint(GLES10.GL_POLYGON_SMOOTH_HINT, GLES10.GL_FASTEST);
		GLES10.glEnable(GLES10.GL_LINE_SMOOTH);
		GLES10.glDisable(GLES10.GL_DEPTH_TEST);
		GLES10.glDisable(GLES10.GL_CULL_FACE);

		listener.onSurfaceReady();
	}
}
