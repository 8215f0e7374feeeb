/*
 * Draws a logo on a white screen, shrunk to fit while keeping its proportions. If building the
 * sprite failed, draw does nothing at all.
 */
package com.selvotro.comics.gl;

import android.graphics.Bitmap;

import com.selvotro.comics.ComicsException;
import com.selvotro.comics.CommonOptions;
import com.selvotro.comics.FlurryEvents;

import javax.microedition.khronos.opengles.GL10;

public class Loader {

	private static final String ICON_NAME = "logo";
	
	private Sprite sprite = null;

	public Loader() {
		super();

		try {
			Bitmap bitmap = CommonOptions.getDrawable(ICON_NAME);
			sprite = new Sprite(bitmap, 1.0f, false);
			bitmap.recycle();
		} catch (ComicsException e) {
			FlurryEvents.logException(e);
		}
	}

	public void draw() {
		if (sprite == null) {
			return;
		}
		GL10 gl = CommonOptions.getGl();
		gl.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		// Restores the black clear colour that the renderer's own per-frame clear relies on.
		gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();

		float xScale = (float) sprite.getWidth() / CommonOptions.getScreenWidth();
		float yScale = (float) sprite.getHeight() / CommonOptions.getScreenHeight();
		// A 1200×300 icon on an 800×480 screen gives scales of 1.5 and 0.625, which become 1 and
		// about 0.42.
		if (xScale > 1.0f) {
			yScale /= xScale;
			xScale = 1.0f;
		}
		if (yScale > 1.0f) {
			xScale /= yScale;
			yScale = 1.0f;
		}
		gl.glScalef(xScale, yScale, 1.0f);
		
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		Sprite.beginDraw();
		sprite.draw();
		Sprite.endDraw();
	}
	
	/**
	 * After release, draw returns at once; the renderer builds a new Loader instead.
	 */
	public void release(){
		if (sprite != null) {
			sprite.release();
		}
		sprite = null;
	}

}
