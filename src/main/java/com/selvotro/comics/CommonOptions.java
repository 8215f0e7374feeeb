/*
 * Holds app-wide static state: the activity, the GL handle, the screen size and the vertical dpi.
 * It also loads drawables, falling back to a language suffix, and renders text to bitmaps. Init
 * must run before any accessor that uses the activity, and setGl must be called before getGl
 * returns anything but null.
 */
package com.selvotro.comics;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;

import javax.microedition.khronos.opengles.GL10;

public class CommonOptions {

	private static GL10 gl = null;
	private static Activity activity = null;
	private static int screenWidth = 0;
	private static int screenHeight = 0;
	private static float dpi = 0.0f;
	
	public static void Init(Activity activity, int width, int height) {
		CommonOptions.activity = activity;
		screenWidth = width;
		screenHeight = height;
		DisplayMetrics metrics = new DisplayMetrics();
		CommonOptions.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Only the vertical density is kept; it sets text size and button size elsewhere.
		dpi = metrics.ydpi;
	}
	
	/**
	 * @return the gl
	 */
	public static GL10 getGl() {
		return gl;
	}

	/**
	 * @param gl the gl to set
	 */
	public static void setGl(GL10 gl) {
		CommonOptions.gl = gl;
	}

	public static Resources getResources() { return activity.getResources(); }
	public static String getPackageName() { return activity.getPackageName(); }
	public static Activity getActivity() { return activity; }
	public static int getScreenWidth() { return screenWidth; }
	public static void setScreenWidth(int screenWidth) { CommonOptions.screenWidth = screenWidth; }
	public static int getScreenHeight() { return screenHeight; }
	public static void setScreenHeight(int screenHeight) { CommonOptions.screenHeight = screenHeight; }

	/**
	 * getWidth and getHeight return the larger and smaller screen sides, so layouts assume
	 * landscape whatever the orientation.
	 */
	public static int getWidth() { return Math.max(screenWidth, screenHeight); }
	public static int getHeight() { return Math.min(screenWidth, screenHeight); }
	
	public static float getDpi() {
		return dpi;
	}
	
	public static int findDrawable(String name) throws ComicsException {
		String packageName = CommonOptions.getPackageName();
		String resName = "";
		if (name != null) {
			resName = new String(name);
		}
		int id = activity.getResources().getIdentifier(resName, "drawable", packageName);
		if (id == 0) { // trying to load overriding resource 
			// Fallback lookup: for example, "prev" is tried as-is, then as "prev_" followed by the
			// distribution's language.
			resName = name + "_" + ComicsActivity.getDistributionInfo().getLanguage();
			id = activity.getResources().getIdentifier(resName, "drawable", packageName);
		}
		if (id == 0) {
			// The error message holds the name as passed, not the suffixed one.
			throw new ComicsException(ComicsException.MessageId.DRAWABLE_RESOURCE_NOT_FOUND, name);
		}
		return id;
	}
	
	/**
	 * Loads a bitmap from the drawable directory.
	 * 
	 * If no resource has the given name, it looks for one with the language suffix.
	 */
	public static Bitmap getDrawable(String name) throws ComicsException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false; // don't scale bitmap
		return BitmapFactory.decodeResource(getResources(), findDrawable(name), options);
	}
	
	public static Bitmap bitmapFromText(String text, float pixelTextHeight) {
		TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.WHITE);
		textPaint.setShadowLayer(2, 0, 0, Color.BLACK);
		textPaint.setTextSize(pixelTextHeight);
		Rect bounds = new Rect();
		textPaint.getTextBounds(text, 0, text.length(), bounds);
		// Adds 10 px to the measured width as the layout's wrap width, so the text, including its
		// shadow, fits on one centred line.
		bounds.right += 10;
		StaticLayout textLayout = new StaticLayout(text, textPaint, bounds.right, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
		// The bitmap is sized to the layout's width and height; the caller owns it.
		Bitmap textBitmap = Bitmap.createBitmap(textLayout.getWidth(), textLayout.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(textBitmap); 
		textLayout.draw(canvas);
		return textBitmap;
	}
}
