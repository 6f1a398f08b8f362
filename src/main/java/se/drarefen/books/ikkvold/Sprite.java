/*
 * Keeps a bitmap and its GL texture for one page. setBitmap and onSurfaceReady only mark the
 * texture as stale. draw, on the GL thread, makes the texture if needed, uploads the bitmap once
 * after each change, and then draws a triangle strip scaled to fit inside the rect. Texture
 * coordinates are fixed in the constructor, while vertex positions are rebuilt on every draw from
 * the rect and the bitmap's size.
 */
package se.drarefen.books.ikkvold;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLES10;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * One page texture drawn in a page rect of the renderer, centred at the bitmap's own aspect. The
 * bitmap is set under the renderer's lock and becomes the texture on the GL thread, in draw.
 */
public final class Sprite
{
	/** A rect of the renderer (getPageRect), read at each draw so it follows the layout. */
	private final RectF rect;

	/**
	 * Odd pages carry their text drawn on a mirrored x axis (PageImageLoader.loadBitmap), so their
	 * texture is drawn mirrored.
	 */
	private final boolean mirrored;

	Bitmap bitmap;
	private boolean loaded;
	/**
	 * The GL texture name; 0 means none has been generated in the current context.
	 */
	private final int[] texture = new int[1];

	private final FloatBuffer vertices;
	private final FloatBuffer texCoords;

	public Sprite(RectF rect, boolean mirrored)
	{
		this.rect = rect;
		this.mirrored = mirrored;
		// Four vertices of two floats each, 4 bytes per float, in direct buffers as GL's client
		// arrays need.
		vertices = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		texCoords = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		// Triangle strip: bottom left, bottom right, top left, top right. Bitmap row 0 is t 0.
		final float left = mirrored ? 1 : 0;
		final float right = 1 - left;
		// When mirrored, s runs from 1 on the left to 0 on the right, so the texture is flipped
		// across x.
		texCoords.put(new float[] { left, 1, right, 1, left, 0, right, 0 }).position(0);
	}

	/** Call with the renderer locked. Null draws nothing. */
	public final void setBitmap(Bitmap bitmap)
	{
		this.bitmap = bitmap;
		loaded = false;
	}

	/** The GL context was created anew, so the texture has to be made again. */
	public final void onSurfaceReady()
	{
		// Names from the old context mean nothing in the new one, so draw generates a new name.
		texture[0] = 0;
		loaded = false;
	}

	public final void draw()
	{
		if (bitmap == null)
			return;

		// The name is generated only on the first draw with a bitmap.
		if (texture[0] == 0)
			GLES10.glGenTextures(1, texture, 0);
		GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, texture[0]);
		// The bitmap is uploaded only once after each setBitmap or new surface, not on every
		// frame.
		if (!loaded)
		{
			GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_LINEAR);
			GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_LINEAR);
			GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_S, GLES10.GL_CLAMP_TO_EDGE);
			GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_T, GLES10.GL_CLAMP_TO_EDGE);
			GLUtils.texImage2D(GLES10.GL_TEXTURE_2D, 0, bitmap, 0);
			loaded = true;
		}

		// GL's y grows upwards, so the rect's top is above its bottom.
		final float width = rect.width();
		final float height = rect.top - rect.bottom;
		// The bitmap fills the rect in one dimension and keeps its aspect: a rect 2 wide and 2
		// high with a 400 by 600 bitmap gives a scale of 1/300, a half width of 0.67 and a half
		// height of 1.
		final float scale = Math.min(width / bitmap.getWidth(), height / bitmap.getHeight());
		final float halfWidth = bitmap.getWidth() * scale / 2;
		final float halfHeight = bitmap.getHeight() * scale / 2;
		final float x = rect.centerX();
		final float y = (rect.top + rect.bottom) / 2;
		// The corners are written in the same order as texCoords: bottom left, bottom right, top
		// left, top right.
		vertices.put(x - halfWidth).put(y - halfHeight).put(x + halfWidth).put(y - halfHeight)
				.put(x - halfWidth).put(y + halfHeight).put(x + halfWidth).put(y + halfHeight).position(0);

		GLES10.glEnable(GLES10.GL_TEXTURE_2D);
		GLES10.glEnableClientState(GLES10.GL_VERTEX_ARRAY);
		GLES10.glEnableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
		GLES10.glVertexPointer(2, GLES10.GL_FLOAT, 0, vertices);
		GLES10.glTexCoordPointer(2, GLES10.GL_FLOAT, 0, texCoords);
		GLES10.glDrawArrays(GLES10.GL_TRIANGLE_STRIP, 0, 4);
		GLES10.glDisableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
		GLES10.glDisableClientState(GLES10.GL_VERTEX_ARRAY);
		GLES10.glDisable(GLES10.GL_TEXTURE_2D);
	}
}
