/*
 * Pushes states into RenderStateQueue and drains them with pop to check its ordering and pause
 * rules, then times FlipperOverlay by moving Robolectric's clock between draw calls with a
 * RecordingGL installed. A pop on an empty queue gives DRAW_LOADER, which the drains count on.
 */
package com.selvotro.comics.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selvotro.comics.CommonOptions;
import com.selvotro.comics.gl.RenderStateQueue.State;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class RenderStateQueueTest {

	private static List<State> drain(RenderStateQueue queue, int count) {
		List<State> states = new ArrayList<State>();
		for (int i = 0; i < count; i++) {
			states.add(queue.pop());
		}
		return states;
	}

	@Test
	public void loadingComesRightAfterTheLoaderAndDuplicatesKeepTheirLastPlace() {
		RenderStateQueue queue = new RenderStateQueue();
		queue.push(State.DRAW_LOADER);
		queue.push(State.LOADING);
		queue.push(State.DRAW_LOADER);
		queue.push(State.RESUMING);
		queue.push(State.RESUMING);
		queue.push(State.LOADING);
		// check reads the head without taking it, since the drain still starts with DRAW_LOADER.
		assertEquals(State.DRAW_LOADER, queue.check());
		// Three distinct states are queued, LOADING moved up behind the loader; the fourth pop
		// finds the queue empty.
		assertEquals(List.of(State.DRAW_LOADER, State.LOADING, State.RESUMING, State.DRAW_LOADER), drain(queue, 4));
	}

	@Test
	public void pausingJumpsAheadAndOnlyResumingClearsThePause() {
		RenderStateQueue queue = new RenderStateQueue();
		assertTrue(queue.isPaused());
		queue.push(State.RESUMING);
		queue.pop();
		assertFalse(queue.isPaused());
		queue.push(State.WORKING);
		queue.push(State.DRAW_LOADER);
		// PAUSING sets the pause as soon as it is pushed and goes to the front of the queue.
		queue.push(State.PAUSING);
		assertTrue(queue.isPaused());
		assertEquals(List.of(State.PAUSING, State.WORKING, State.DRAW_LOADER), drain(queue, 3));
		assertTrue(queue.isPaused());
		queue.push(State.LOADING);
		queue.push(State.WORKING);
		queue.clear();
		assertEquals(State.DRAW_LOADER, queue.pop());
	}

	@Test
	public void theFlipperCallsBackAtFullBlackOnceAndIgnoresAStartWhileRunning() {
		// Installs a recording GL so draw can issue its GL calls without a device.
		CommonOptions.setGl(new RecordingGL().gl);
		final List<String> events = new ArrayList<String>();
		FlipperOverlay flipper = new FlipperOverlay();
		FlipperOverlay.OnStateEvent listener = new FlipperOverlay.OnStateEvent() {
			@Override
			public void onStateEvent(FlipperOverlay.State state, Object options) {
				events.add(state + " " + options);
			}
		};
		flipper.start(0.3f, "first", listener);
		// Ignored while the first run lasts, so every event carries the options first.
		flipper.start(0.3f, "second", listener);
		ShadowSystemClock.advanceBy(Duration.ofMillis(150));
		flipper.draw();
		assertEquals(FlipperOverlay.State.FADE_IN, flipper.getState());
		// Halfway through the 0.3 s fade-in, alpha matches sin(π/2 × 150/300) = sin(π/4).
		assertEquals((float) Math.sin(0.25 * Math.PI), flipper.getAlpha(), 0.02f);
		ShadowSystemClock.advanceBy(Duration.ofMillis(200));
		flipper.draw();
		// At 350 ms the fade-in is over; after both draws FLIP has been reported and the state is
		// FADE_OUT.
		flipper.draw();
		assertEquals(FlipperOverlay.State.FADE_OUT, flipper.getState());
		ShadowSystemClock.advanceBy(Duration.ofMillis(300));
		flipper.draw();
		// Each state is reported once, with the first start's options.
		assertEquals(List.of("FADE_IN first", "FLIP first", "FADE_OUT first", "IDLE first"), events);
		assertEquals(0f, flipper.getAlpha(), 0f);
	}
}
