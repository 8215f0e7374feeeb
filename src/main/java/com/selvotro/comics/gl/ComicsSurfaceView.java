/*
 * Hosts the renderer and hands each touch event to it on the GL thread, blocking the UI thread for
 * up to 250 ms for the answer. Pause and resume reach the renderer through the same queue.
 */
package com.selvotro.comics.gl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

public class ComicsSurfaceView extends GLSurfaceView {

	private static final long ON_TOUCH_MAX_IDLE_TIME = 250;

	private ComicsRenderer renderer = new ComicsRenderer();

	private class TouchEventProc implements Runnable {
		private MotionEvent event = null;
		/**
		 * Null until the GL thread has answered; volatile so the waiting UI thread sees the write.
		 */
		private volatile Boolean result = null;
		private Object syncToken = null;

		public TouchEventProc(MotionEvent event, Object syncToken) {
			super();
			this.event = event;
			this.syncToken = syncToken;
		}

		@Override
		public void run() {
			synchronized (syncToken) {
				result = renderer.onTouchEvent(event);
				syncToken.notify();
			}
			// The GL thread is the copy's last reader, also when the UI thread has stopped waiting.
			event.recycle();
		}

		public boolean isResult() {
			return result != null;
		}

		public boolean getResult() {
			return result;
		}
	}

	public ComicsSurfaceView(Context context) {
		super(context);
		setRenderer(renderer);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A copy is passed because the framework may reuse the original once this method returns,
		// while the GL thread reads the event later.
		MotionEvent event_copy = MotionEvent.obtain(event);
		Object syncToken = new Object();
		TouchEventProc touchEvent = new TouchEventProc(event_copy, syncToken);
		queueEvent(touchEvent);
		try {
			synchronized (syncToken) {
				// The GL thread may have run the task already; then its notify has come and gone.
				if (!touchEvent.isResult()) {
					syncToken.wait(ON_TOUCH_MAX_IDLE_TIME);
				}
			}
		} catch (InterruptedException e) {

		}
		// A timeout or an interrupt reports the touch as not handled.
		return touchEvent.isResult() ? touchEvent.getResult() : false;

	}

	@Override
	public void onPause() {
		// Queued before the GL thread is paused, so the renderer's release runs on that thread.
		queueEvent(new Runnable() {

			@Override
			public void run() {
				renderer.onPause();
			}
		});
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Queued after super.onResume, once the GL thread runs again.
		queueEvent(new Runnable() {

			@Override
			public void run() {
				renderer.onResume();
			}
		});
	}

}
