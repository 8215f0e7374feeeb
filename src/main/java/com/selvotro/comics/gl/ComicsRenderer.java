/*
 * Drives the GL frame loop through a queue of render states. It starts in a loader phase, builds
 * the comics manager, and then uses a fade overlay to switch to drawing comics. Each frame pops
 * one state, acts on it, and draws either the loader or the comics, with the overlay on top while
 * it runs. Pause and resume arrive as calls on the GL thread and reset the queue.
 */
package com.selvotro.comics.gl;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.selvotro.comics.ComicsException;
import com.selvotro.comics.ComicsManager;
import com.selvotro.comics.CommonOptions;
import com.selvotro.comics.FlurryEvents;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ComicsRenderer implements GLSurfaceView.Renderer {

	private Loader loader = null;
	private ComicsManager comicsManager = null;
	private RenderStateQueue stateQueue = new RenderStateQueue();
	private FlipperOverlay loaderFlipper = new FlipperOverlay();

	public ComicsRenderer() {
		super();
		// The first frames show the loader and then create the comics manager; the queue keeps
		// LOADING right after DRAW_LOADER.
		stateQueue.push(RenderStateQueue.State.DRAW_LOADER);
		stateQueue.push(RenderStateQueue.State.LOADING);
	}

	private void FlipFromLoadingState() {
		loaderFlipper.init();
		// The overlay fades to black over the loader. At full black its FLIP event pushes WORKING,
		// so the comics appear as the overlay fades out. The queue goes in as options and comes
		// back as the callback argument.
		loaderFlipper.start(0.3f, stateQueue, new FlipperOverlay.OnStateEvent() {

			@Override
			public void onStateEvent(FlipperOverlay.State state, Object options) {
				if (state == FlipperOverlay.State.FLIP) {
					RenderStateQueue stateQueue = (RenderStateQueue) options;
					stateQueue.push(RenderStateQueue.State.WORKING);
				}
			}
		});
	}

	private RenderStateQueue.State UpdateState() {
		RenderStateQueue.State renderState = stateQueue.pop();
		switch (renderState) {
		case LOADING:
			try {
				comicsManager = new ComicsManager();
			} catch (ComicsException e) {
				FlurryEvents.logException(e);
				// If can't load comics finish activity
				CommonOptions.getActivity().finish();
				// Remove all queued events
				stateQueue.clear();
			}
			// When RESUMING is next, that case resumes the manager and starts the flip itself, so
			// the flip is not started here.
			if (stateQueue.check() != RenderStateQueue.State.RESUMING) {
				FlipFromLoadingState();
			}
			break;
		case WORKING:
			// Re-pushing keeps WORKING as the steady state, because an empty queue would pop as
			// DRAW_LOADER.
			stateQueue.push(RenderStateQueue.State.WORKING);
			break;
		case RESUMING:
			if (comicsManager != null) {
				comicsManager.onResume();
			}
			FlipFromLoadingState();
			break;
		default:
			break;
		}
		return renderState;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		CommonOptions.setGl(gl);
		stateQueue.push(RenderStateQueue.State.RESUMING);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		CommonOptions.setScreenWidth(width);
		CommonOptions.setScreenHeight(height);
		gl.glViewport(0, 0, width, height);
		gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		// In portrait orientation or while paused - show loader (WORKING still comes first in the
		// queue, so the frame itself must not draw the comics)
		boolean showLoader = CommonOptions.getScreenWidth() < CommonOptions.getScreenHeight() || stateQueue.isPaused();
		if (showLoader) {
			stateQueue.push(RenderStateQueue.State.DRAW_LOADER);
		}
		// Update state stack
		RenderStateQueue.State renderState = UpdateState();
		if (renderState == RenderStateQueue.State.WORKING && !showLoader) {
			// Draw working state (comics)
			if (comicsManager != null) {
				comicsManager.onDraw();
			}
		} else {
			// Draw loader
			if (loader == null) {
				// The loader is created lazily on the GL thread, and again after onPause has
				// released it.
				loader = new Loader();
			}
			loader.draw();
		}

		if (loaderFlipper.getState() != FlipperOverlay.State.IDLE) {
			// init reloads the overlay sprite if onPause released it in the middle of a fade;
			// otherwise it does nothing.
			loaderFlipper.init();
			loaderFlipper.draw();
		}
	}

	protected boolean onTouchEvent(MotionEvent event) {
		// Touches are ignored until a popped RESUMING state has cleared the paused flag.
		if (comicsManager != null && !stateQueue.isPaused()) {
			return comicsManager.onTouchEvent(event);
		}
		return false;
	}

	public void onPause() {
		// Pushing PAUSING onto the emptied queue sets the paused flag, so frames show the loader
		// until resume.
		stateQueue.clear();
		stateQueue.push(RenderStateQueue.State.PAUSING);
		if (loader != null) {
			loader.release();
			loader = null;
		}
		loaderFlipper.release();
		if (comicsManager != null) {
			comicsManager.onPause();
		}
	}

	public void onResume() {
		// RESUMING, once popped, unpauses the queue, resumes the manager and runs the flip back to
		// the comics.
		stateQueue.push(RenderStateQueue.State.DRAW_LOADER);
		stateQueue.push(RenderStateQueue.State.RESUMING);
	}

}
