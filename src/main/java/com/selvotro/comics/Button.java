/*
 * Draws an OpenGL sprite button that can pulse, and turns touch events into down, up and click
 * callbacks. init loads the sprite from a drawable and release frees it, so the pair must bracket
 * draw calls. The button is hidden until setVisible(true), and it ignores touches while hidden.
 */
package com.selvotro.comics;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.FloatMath;
import android.view.MotionEvent;

import com.selvotro.comics.gl.Sprite;

import javax.microedition.khronos.opengles.GL10;

public class Button {
	/**
	 * Length in seconds of one pulse cycle.
	 */
	private static final float PULSE_TIME = 1.3f;
	private static final float PULSE_ALPHA_MAX = 1.0f;
	private static final float PULSE_ALPHA_MIN = 0.05f;

	static public interface OnClickEvent {
		public void onClickEvent();
	}

	/**
	 * Shared by every Button and set only by the first one built, so all pulsing buttons fade in
	 * step.
	 */
	private static long startTime = 0;
	private OnClickEvent onClick = null;
	private OnClickEvent onDown = null;
	private OnClickEvent onUp = null;
	private PointF position = null;
	private PointF size = null;
	private RectF area = null;
	private boolean visible = false;
	private boolean pulsate = false;
	private boolean pushed = false;
	private Sprite sprite = null;
	private String resName = "";

	public Button(PointF position, PointF size, RectF area, String resName, OnClickEvent OnClick) {
		onClick = OnClick;
		this.position = new PointF(position.x, position.y);
		this.size = new PointF(size.x, size.y);
		this.area = new RectF(area);
		if (resName != null) {
			this.resName = resName;
		}
		if (startTime == 0) {
			startTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * No position, size or drawable name is set, so init never loads a sprite and draw paints
	 * nothing; this button only reacts to touches inside area.
	 */
	public Button(RectF area, OnClickEvent OnClick, OnClickEvent onDownEvent, OnClickEvent onUpEvent) {
		onClick = OnClick;
		this.area = new RectF(area);
		onDown = onDownEvent;
		onUp = onUpEvent;
		if (startTime == 0) {
			startTime = System.currentTimeMillis();
		}
	}
	
	public void init() {
		// Does nothing if a sprite already exists. If the drawable can't be found, the error is
		// logged and sprite stays null, so draw skips the button.
		if (sprite == null && resName.length() != 0) {
			try {
				Bitmap b = CommonOptions.getDrawable(resName);
				sprite = new Sprite(b, 1.0f, false);
				// The bitmap is recycled right after the Sprite is built from it.
				b.recycle();
			} catch (ComicsException e) {
				FlurryEvents.logException(e); 
			}
		}
	}
	
	public void release() {
		if (sprite != null) {
			sprite.release();
			// Nulling the sprite lets a later init load it again.
			sprite = null;
		}
	}
	
	public void draw() {
		if (visible && sprite != null) {
			float alpha = 1.0f;
			GL10 gl = CommonOptions.getGl();
			if (pulsate) {
				// alpha rises and falls once per pulse period
				float time = (System.currentTimeMillis() - startTime) / 1000.f / PULSE_TIME;
				// value is the fractional part of the cycle; for example, 0.65 s after startTime
				// gives time 0.5, value 0.5 and alpha sin(π/2) = 1, while value 0 gives alpha 0.
				float value = time - FloatMath.floor(time);
				if (value < 0.5f) {
					alpha = FloatMath.sin(value * (float)Math.PI);
				} else {
					alpha = FloatMath.sin((1f - value) * (float)Math.PI);
				}
			}
			if (pushed) {
				alpha = PULSE_ALPHA_MAX;
			} else {
				// A held button is fully opaque; otherwise alpha is clamped to at least 0.05, so a
				// pulsing button never disappears fully.
				alpha = Math.max(PULSE_ALPHA_MAX * alpha, PULSE_ALPHA_MIN);
			}
			Sprite.beginDraw();

			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();
			// The sprite is centred in the button box and scaled by half its size, with y negated.
			gl.glTranslatef(position.x + size.x / 2.0f, position.y + size.y / 2.0f, 0);
			gl.glScalef(size.x / 2.0f, -size.y / 2.0f, 1.0f);
			gl.glColor4f(1.0f, 1.0f, 1.0f, alpha);
			sprite.draw();

			Sprite.endDraw();
		}
	}
	
	public void onTouchEvent(MotionEvent event) {
		if (visible) {
			PointF point = new PointF(event.getX(), event.getY());
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				// Dragging out of the area releases the button, which fires onUp; dragging back in
				// presses it again, which fires onDown.
				setPushed(area.contains(point.x, point.y));
				break;
			case MotionEvent.ACTION_UP:
				setPushed(false);
				// A click fires only if the finger is lifted inside the area, so a press that ends
				// outside is dropped.
				if (area.contains(point.x, point.y)) {
					onClick.onClickEvent();
				}
				break;
			default:
				// Any other action, such as a cancel, just releases the button without a click.
				setPushed(false);
				break;
			}
		}
	}
	
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	public void setPulsate(boolean pulsate) {
		this.pulsate  = pulsate;
	}

	public void setOnClick(OnClickEvent OnClick) {
		onClick = OnClick;
	}
	
	private void setPushed(boolean push) {
		// Callbacks fire only when the state changes, so repeated move events inside the area
		// don't fire onDown again.
		if (pushed != push) {
			if (push) {
				if (onDown != null) {
					onDown.onClickEvent();
				}
			} else {
				if (onUp != null) {
					onUp.onClickEvent();
				}
			}
			pushed = push;
		}
	}
}
