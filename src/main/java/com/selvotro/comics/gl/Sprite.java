package com.selvotro.comics.gl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.selvotro.comics.CommonOptions;
import com.selvotro.comics.misc.MethodPairHandler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A bitmap copied into a GL texture at once and drawn on the quad from -1 to 1. The texture sides
 * are padded to powers of two, as OpenGL ES 1.0 asks.
 */
public class Sprite {

	/**
	 * Corners in fan order: bottom left, top left, top right, bottom right; draw() uses all 4 as
	 * one GL_TRIANGLE_FAN.
	 */
	private static final FloatBuffer QUAD = floatBuffer(new float[] {
			-1f, -1f,
			-1f, +1f,
			+1f, +1f,
			+1f, -1f,
	});

	/**
	 * beginDraw/endDraw pairs nest (a page draws its text inside its own pair), so only the
	 * outermost pair sets and restores the GL state.
	 */
	private static final MethodPairHandler drawState = new MethodPairHandler() {
		@Override
		public void onEnable() {
			GL10 gl = CommonOptions.getGl();
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glEnable(GL10.GL_BLEND);
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		}

		@Override
		public void onDisable() {
			GL10 gl = CommonOptions.getGl();
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glDisable(GL10.GL_BLEND);
			gl.glDisable(GL10.GL_TEXTURE_2D);
		}
	};

	private int texture = 0;
	private int width = 0;
	private int height = 0;
	private FloatBuffer texCoords = null;

	/**
	 * The bitmap is scaled by scale and may be recycled as soon as this returns. smooth is true for
	 * the comic's own images (layers, text, caption, text background), which are scaled to fit the
	 * page: they are filtered linearly. Controls, logo and the wait sprite pass false and are
	 * sampled by the nearest pixel.
	 */
	public Sprite(Bitmap bitmap, float scale, boolean smooth) {
		// At least 1 pixel each way, so the texture sides below are at least 1 and getAspect never
		// divides by zero.
		width = Math.max(1, Math.round(bitmap.getWidth() * scale));
		height = Math.max(1, Math.round(bitmap.getHeight() * scale));
		// highestOneBit(n * 2 - 1) is the smallest power of two not below n: 300 gives 599, then
		// 512; 256 gives 511, then 256; 1 stays 1.
		int textureWidth = Integer.highestOneBit(width * 2 - 1);
		int textureHeight = Integer.highestOneBit(height * 2 - 1);

		Bitmap image = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setFilterBitmap(smooth);
		// The scaled image fills only the top left corner; the rest of the new ARGB_8888 bitmap
		// stays transparent.
		new Canvas(image).drawBitmap(bitmap, null, new Rect(0, 0, width, height), paint);
		ByteBuffer pixels = ByteBuffer.allocateDirect(textureWidth * textureHeight * 4);
		image.copyPixelsToBuffer(pixels);
		// copyPixelsToBuffer moves the position to the end; glTexImage2D reads from the position,
		// so it must go back to 0.
		pixels.position(0);
		image.recycle();

		GL10 gl = CommonOptions.getGl();
		int[] names = new int[1];
		gl.glGenTextures(1, names, 0);
		texture = names[0];
		// No mipmaps are uploaded, so the min filter must not be a mipmap mode such as the GL
		// default, or the texture is incomplete.
		int filter = smooth ? GL10.GL_LINEAR : GL10.GL_NEAREST;
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, filter);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, filter);
		gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, textureWidth, textureHeight, 0,
				GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixels);

		// Bitmap row 0 is the top of the image, so it goes to the top edge of the quad (y = 1).
		float u = (float) width / textureWidth;
		float v = (float) height / textureHeight;
		texCoords = floatBuffer(new float[] {
				0f, v,
				0f, 0f,
				u, 0f,
				u, v,
		});
	}

	public static void beginDraw() {
		drawState.enable();
	}

	public static void endDraw() {
		drawState.disable();
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public float getAspect() {
		return (float) width / height;
	}

	/**
	 * Only binds and draws; the enables come from beginDraw, so call this between beginDraw and
	 * endDraw.
	 */
	public void draw() {
		GL10 gl = CommonOptions.getGl();
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, QUAD);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
		gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
	}

	public void release() {
		// Texture 0 marks a sprite already released, so a second release deletes nothing.
		if (texture != 0) {
			CommonOptions.getGl().glDeleteTextures(1, new int[] { texture }, 0);
			texture = 0;
		}
	}

	private static FloatBuffer floatBuffer(float[] values) {
		// Direct and in native order because GL reads the floats outside the Java heap; position 0
		// so reading starts at the first value.
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values);
		buffer.position(0);
		return buffer;
	}
}
