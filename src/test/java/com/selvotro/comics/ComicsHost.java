package com.selvotro.comics;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.opengl.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.selvotro.comics.gl.ComicsRenderer;
import com.selvotro.comics.gl.ComicsSurfaceView;
import com.selvotro.comics.gl.RecordingGL;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;
import javax.xml.parsers.DocumentBuilderFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Does the host's part for ComicsActivity under Robolectric, where GLSurfaceView never draws: it
 * gives MediaPlayer its media info, calls the renderer's surface callbacks and frames with the GL10
 * stand-in, and sends taps through the activity's own surface view.
 */
public class ComicsHost {

	/**
	 * Each frame moves the main looper's clock by this much, so 10 frames are one second of
	 * animation.
	 */
	public static final long FRAME_MILLIS = 100;

	public final RecordingGL recorder = new RecordingGL();
	public final ActivityController<ComicsActivity> controller;
	public final ComicsActivity activity;
	public final ComicsSurfaceView view;
	public final ComicsRenderer renderer;
	/**
	 * Texture name to "WxH", for textures that no named sprite holds.
	 */
	private final Map<Integer, String> textureSizes = new HashMap<Integer, String>();
	// The GL state that describe() follows from call to call
	private final float[] modelView = new float[16];
	/**
	 * GL starts in GL_MODELVIEW mode, so matrix calls count until glMatrixMode says otherwise.
	 */
	private boolean model = true;
	private boolean texturing = false;
	private int texture = 0;
	private float alpha = 1;
	private String viewport = "";

	/** Makes the game look installed: a package with a launcher activity. */
	public static void installGame() {
		PackageInfo game = new PackageInfo();
		game.packageName = DistributionInfo.WARSPEAR_PACKAGE_NAME;
		ComponentName main = new ComponentName(game.packageName, game.packageName + ".Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(game);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, launcher);
	}

	/** Starts the activity and gives its renderer a landscape 800x480 surface. */
	public ComicsHost() {
		// Must be set before the activity creates its player; without media info the player cannot
		// prepare, which ComicsRulesTest uses to make the music fail.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		controller = Robolectric.buildActivity(ComicsActivity.class).setup();
		activity = controller.get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		view = (ComicsSurfaceView) content.getChildAt(0);
		renderer = (ComicsRenderer) field(view, "renderer");
		Matrix.setIdentityM(modelView, 0);
		// The view's resume was queued on the GL thread; waiting here keeps it from running after
		// the surface callbacks below.
		sync();
		surface(800, 480);
	}

	/** Waits until the GL thread has run the events queued so far (the view's resume, say). */
	public void sync() {
		CountDownLatch done = new CountDownLatch(1);
		view.queueEvent(done::countDown);
		try {
			done.await(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Pauses the activity and waits for the renderer's pause, which a device's view waits for. */
	public void pause() {
		controller.pause();
		sync();
	}

	/** Resumes the activity as a device does: the surface is created again. */
	public void resume() {
		controller.resume();
		sync();
		surface(800, 480);
	}

	/** Taps the right half (next) and lets the flip, if any, finish. */
	public List<RecordingGL.Call> next() {
		tap(600, 300);
		return frames(8);
	}

	/** Taps next until the page numbered number is shown. */
	public void showPage(int number) {
		// At most 20 taps, so a page that never shows ends the loop instead of hanging the test.
		for (int i = 0; i < 20 && !analytics().contains("logEvent Show page #" + number + " timed"); i++) {
			next();
		}
	}

	/** What a device does when the surface is (re)created or changes size. */
	public void surface(int width, int height) {
		renderer.onSurfaceCreated(recorder.gl, null);
		renderer.onSurfaceChanged(recorder.gl, width, height);
	}

	/** Draws count frames, FRAME_MILLIS apart, and returns the GL calls they made. */
	public List<RecordingGL.Call> frames(int count) {
		List<RecordingGL.Call> calls = new ArrayList<RecordingGL.Call>();
		for (int i = 0; i < count; i++) {
			// Advancing the looper also advances SystemClock, so the renderer sees FRAME_MILLIS
			// pass; due tasks such as queued touches run now.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MILLIS));
			renderer.onDrawFrame(recorder.gl);
			// Drained every frame, so each call is returned once and belongs to the frame that
			// made it.
			calls.addAll(recorder.takeCalls());
		}
		return calls;
	}

	public void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	public void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		// Returned to the pool right after dispatch, so anything that keeps the event sees
		// whatever the next obtain puts in it.
		event.recycle();
	}

	/** The FlurryAgent stand-in's log lines so far. */
	public static List<String> analytics() {
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
			lines.add(item.msg);
		}
		return lines;
	}

	/** Parses a piece of XML and returns its root element. */
	public static Element xml(String text) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(text))).getDocumentElement();
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	public ComicsManager manager() {
		return (ComicsManager) field(renderer, "comicsManager");
	}

	/** Reads a private field, looking in the object's class and its superclasses. */
	public static Object field(Object owner, String name) {
		// The most derived class wins, so a field hidden by a subclass is read from the subclass.
		for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalArgumentException(name);
	}

	/** The texture of each named sprite that the renderer holds now. */
	public Map<Integer, String> textureNames() {
		Map<Integer, String> names = new HashMap<Integer, String>();
		name(names, field(renderer, "loader"), "sprite", "logo");
		name(names, field(renderer, "loaderFlipper"), "sprite", "wait");
		ComicsManager manager = manager();
		if (manager != null) {
			name(names, field(manager, "comicsFlipper"), "sprite", "wait");
			name(names, field(manager, "textBg"), "sprite", "text background");
			for (Object button : (List<?>) field(manager, "buttons")) {
				name(names, button, "sprite", "button " + field(button, "resName"));
			}
			int current = (Integer) field(manager, "currentPage");
			Object page = ((List<?>) field(manager, "pages")).get(current);
			Map<?, ?> sprites = (Map<?, ?>) field(page, "sprites");
			// The page's sprite map is null until its sprites exist; iterate nothing then.
			for (Map.Entry<?, ?> sprite : sprites == null ? new HashMap<Object, Object>().entrySet() : sprites.entrySet()) {
				names.put((Integer) field(sprite.getValue(), "texture"), (String) sprite.getKey());
			}
			name(names, page, "captionSprite", "caption");
			Object text = field(page, "text");
			Object[] frames = text == null ? null : (Object[]) field(text, "sprites");
			for (int i = 0; frames != null && i < frames.length; i++) {
				names.put((Integer) field(frames[i], "texture"), "text frame " + i);
			}
		}
		return names;
	}

	private static void name(Map<Integer, String> names, Object owner, String spriteField, String name) {
		Object sprite = owner == null ? null : field(owner, spriteField);
		if (sprite != null) {
			names.put((Integer) field(sprite, "texture"), name);
		}
	}

	/**
	 * One line for each draw: what was drawn, its alpha, the viewport and the 2D part of the model
	 * view matrix (a b c d tx ty).
	 */
	public List<String> describe(List<RecordingGL.Call> calls) {
		// Names come from the sprites held when describe runs, not when the calls were made.
		Map<Integer, String> names = textureNames();
		List<String> draws = new ArrayList<String>();
		for (RecordingGL.Call call : calls) {
			switch (call.name) {
			case "glMatrixMode":
				model = (Integer) call.args[0] == GL10.GL_MODELVIEW;
				break;
			case "glLoadIdentity":
				if (model) Matrix.setIdentityM(modelView, 0);
				break;
			case "glLoadMatrixf":
				// args[1] is the offset into the array.
				if (model) System.arraycopy((float[]) call.args[0], (Integer) call.args[1], modelView, 0, 16);
				break;
			case "glTranslatef":
				if (model) Matrix.translateM(modelView, 0, call.floatArg(0), call.floatArg(1), call.floatArg(2));
				break;
			case "glScalef":
				if (model) Matrix.scaleM(modelView, 0, call.floatArg(0), call.floatArg(1), call.floatArg(2));
				break;
			case "glViewport":
				viewport = call.args[0] + "," + call.args[1] + " " + call.args[2] + "x" + call.args[3];
				break;
			case "glEnable":
			case "glDisable":
				// Only GL_TEXTURE_2D is followed; a draw with texturing off is reported as "black
				// fade".
				if ((Integer) call.args[0] == GL10.GL_TEXTURE_2D) {
					texturing = call.name.equals("glEnable");
				}
				break;
			case "glBindTexture":
				texture = (Integer) call.args[1];
				break;
			case "glTexImage2D":
				// glTexImage2D's arguments 3 and 4 are width and height.
				textureSizes.put(texture, call.args[3] + "x" + call.args[4]);
				break;
			case "glColor4f":
				alpha = call.floatArg(3);
				break;
			case "glClearColor":
				draws.add(String.format(Locale.ENGLISH, "clear %.0f %.0f %.0f", call.floatArg(0), call.floatArg(1), call.floatArg(2)));
				break;
			case "glDrawArrays":
				String what = !texturing ? "black fade" : names.containsKey(texture) ? names.get(texture)
						: "texture " + texture + " " + textureSizes.get(texture);
				// The GL matrix is column major: elements 0, 1, 4, 5, 12, 13 are a, b, c, d, tx,
				// ty.
				draws.add(String.format(Locale.ENGLISH, "draw %s alpha=%.2f viewport=%s matrix=[%.2f %.2f %.2f %.2f %.2f %.2f]",
						what, alpha, viewport, modelView[0], modelView[1], modelView[4], modelView[5], modelView[12], modelView[13]));
				break;
			default:
				break;
			}
		}
		return draws;
	}
}
