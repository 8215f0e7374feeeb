/*
 * Draws a full-screen black veil with a centred icon that fades in, signals a flip and fades out.
 * A small state machine advances one step per draw call and is timed by the wall clock. The caller
 * starts it with a duration, an options object and a callback, which hears each state entered and
 * gets the options back. init loads the icon and release drops it.
 */
package com.selvotro.comics.gl;

import android.graphics.Bitmap;
import android.util.FloatMath;

import com.selvotro.comics.ComicsException;
import com.selvotro.comics.CommonOptions;
import com.selvotro.comics.FlurryEvents;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class FlipperOverlay {

	private static final String SPRITE_NAME = "wait";

	public enum State {
		IDLE, FADE_IN, FLIP, FADE_OUT
	}

	public interface OnStateEvent {
		public void onStateEvent(State state, Object options);
	}

	private State state = State.IDLE;

	private OnStateEvent onStateEvent = null;
	/**
	 * The length of each fade, in seconds.
	 */
	private float fadeDuration = 0.0f;
	/**
	 * Wall-clock milliseconds when the current fade began.
	 */
	private long stateStartTime = 0;
	private FloatBuffer vertices = null;
	private float alpha = 0.0f;
	private Object options = null;
	private Sprite sprite = null;

	public FlipperOverlay() {
		super();
		float[] vertices = {
				-1f, -1f,
				-1f, +1f,
				+1f, +1f,
				+1f, -1f,
		};
		// Four vertices of two floats at 4 bytes each, in a direct native-order buffer as GL
		// requires.
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertices.length * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		this.vertices = byteBuffer.asFloatBuffer();
		this.vertices.put(vertices);
		this.vertices.position(0);
	}

	@Override
	protected void finalize() throws Throwable {
		vertices.clear();
		super.finalize();
	}

	public void init() {
		if (sprite == null) {
			try {
				Bitmap bitmap = CommonOptions.getDrawable(SPRITE_NAME);
				sprite = new Sprite(bitmap, 1.0f, false);
				bitmap.recycle();
			} catch (ComicsException e) {
				FlurryEvents.logException(e);
			}
		}
	}

	public void release() {
		reset();
		if (sprite != null) {
			sprite.release();
		}
		sprite = null;
	}

	public void start(float fadeDuration, Object options, OnStateEvent onStateEvent) {
		// A start while a flip is still running is ignored, so the first callback and options are
		// kept.
		if (state == State.IDLE) {
			this.fadeDuration = fadeDuration;
			this.onStateEvent = onStateEvent;
			this.options = options;
			state = State.FADE_IN;
			stateStartTime = System.currentTimeMillis();
			onStateEvent.onStateEvent(state, this.options);
		}
	}

	public State getState() {
		return state;
	}

	public float getAlpha() {
		return alpha;
	}

	/**
	 * Returns to IDLE without notifying the callback.
	 */
	public void reset() {
		state = State.IDLE;
		alpha = 0.0f;
	}

	public void draw() {
		GL10 gl = CommonOptions.getGl();
		int width = CommonOptions.getWidth();
		int height = CommonOptions.getHeight();

		float diff = (System.currentTimeMillis() - stateStartTime) / 1000.0f;
		// With a 0.3 s fade and 150 ms elapsed, progress is 0.5.
		float progress = diff / fadeDuration;
		alpha = 1.0f;
		switch (state) {
		case IDLE:
			return;
		case FADE_IN:
			alpha = progress;
			if (progress >= 1.0f) {
				// After fade in do flip
				state = State.FLIP;
				alpha = 1.0f;
			}
			break;
		case FLIP:
			// The FLIP event fires while the screen is fully covered. FADE_OUT then starts with a
			// fresh timer, and both happen in the same frame.
			onStateEvent.onStateEvent(state, options);
			state = State.FADE_OUT;
			stateStartTime = System.currentTimeMillis();
			onStateEvent.onStateEvent(state, options);
			break;
		case FADE_OUT:
			alpha = 1.0f - progress;
			if (progress >= 1.0f) {
				state = State.IDLE;
				onStateEvent.onStateEvent(state, options);
				alpha = 0.0f;
			}
			break;
		default:
			break;
		}
		// Eases the linear alpha: 0.5 becomes sin(π/4) ≈ 0.71, while 0 and 1 are unchanged.
		alpha = FloatMath.sin(alpha * 0.5f * (float) Math.PI);

		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();

		gl.glEnable(GL10.GL_BLEND);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glColor4f(0, 0, 0, alpha);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertices);
		// With identity matrices, the four corners at ±1 cover the whole viewport as a triangle
		// fan.
		gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisable(GL10.GL_BLEND);

		if (sprite != null) {
			gl.glColor4f(1, 1, 1, alpha);
			float xScale = (float) sprite.getWidth() / CommonOptions.getScreenWidth();
			float yScale = (float) sprite.getHeight() / CommonOptions.getScreenHeight();
			// The icon size is taken relative to the screen and halved: a 200-px icon on an 800-px
			// screen gives 0.125.
			gl.glScalef(xScale * 0.5f, yScale * 0.5f, 1.0f);
			Sprite.beginDraw();
			sprite.draw();
			Sprite.endDraw();
		}
	}
}
