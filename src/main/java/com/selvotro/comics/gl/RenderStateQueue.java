package com.selvotro.comics.gl;

import java.util.ArrayList;

/**
 * Ordered render states, deduplicated and reprioritized lazily on pop or check; an empty queue
 * reports DRAW_LOADER.
 */
public class RenderStateQueue {

	protected enum State {
		DRAW_LOADER, LOADING, WORKING, PAUSING, RESUMING
	}

	private ArrayList<State> queue = new ArrayList<State>();
	private boolean isSorted = true;
	private boolean isPaused = true;

	protected void push(State state) {
		// A push equal to the current tail is dropped, so repeated pushes each frame do not grow
		// the queue.
		if (queue.size() > 0 && queue.get(queue.size() - 1) == state) {
			return;
		}
		if (state == State.PAUSING) {
			isPaused = true;
		}
		queue.add(state);
		// One element is trivially sorted; anything longer needs sort before the next read.
		isSorted = queue.size() > 1 ? false : true;
	}

	protected State pop() {
		if (queue.size() == 0) {
			return State.DRAW_LOADER;
		}
		sort();
		// Only consuming RESUMING clears the paused flag; PAUSING sets it when pushed.
		if (queue.get(0) == State.RESUMING) {
			isPaused = false;
		}
		return queue.remove(0);
	}

	protected State check() {
		if (queue.size() == 0) {
			return State.DRAW_LOADER;
		}
		sort();
		return queue.get(0);
	}

	protected boolean isPaused() {
		return isPaused;
	}

	protected void clear() {
		queue.clear();
	}

	private void sort() {
		if (isSorted) {
			return;
		}
		// 1. Remove duplicated states
		fixDuplicates();
		// 2. Reorder queue
		fixPriority();
		isSorted = true;
	}

	private void fixDuplicates() {
		State[] states = {
				State.DRAW_LOADER,
				State.LOADING,
				State.WORKING,
				State.PAUSING,
				State.RESUMING
		};
		for (State state : states) {
			// If state exists in queue more then once remove duplicates from
			// head
			while (queue.indexOf(state) != queue.lastIndexOf(state)) {
				// remove deletes the first occurrence, so the last copy of each state is kept.
				queue.remove(state);
			}
		}
	}

	private void fixPriority() {
		int idx = queue.indexOf(State.LOADING);
		if (idx != -1) {
			// Loading state can be only right after DRAW_LOADER
			// Look for loading state and if it does not appear after DRAW_LOADER
			// move it there.
			queue.remove(idx);
			// This reads element 0, so it assumes the queue still holds something once LOADING is
			// removed.
			int pos = queue.get(0) == State.DRAW_LOADER ? 1 : 0;
			queue.add(pos, State.LOADING);
		}
		idx = queue.indexOf(State.PAUSING);
		if (idx != -1) {
			// Pausing state can be right after DRAW_LOADER or right after
			// LOADING
			// Look for PAUSING state and if it does not appear after DRAW_LOADER
			// or right after LOADING move it there.
			queue.remove(idx);
			int pos = queue.get(0) == State.DRAW_LOADER ? 1 : 0;
			if (pos < queue.size() && queue.get(pos) == State.LOADING) {
				pos++;
			}
			queue.add(pos, State.PAUSING);
		}
	}

}
