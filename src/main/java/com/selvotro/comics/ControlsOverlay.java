/*
 * Holds buttons and passes touch, pause, resume and draw calls to each in insertion order. onDraw
 * first sets a full-screen orthographic projection with the origin at the top left and y pointing
 * down, so buttons draw in pixel coordinates.
 */
package com.selvotro.comics;

import android.view.MotionEvent;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public abstract class ControlsOverlay {
	
	
	private ArrayList<Button> buttons = new ArrayList<Button>();
	
	public void addButton(Button button) {
		buttons.add(button);
	}
	
	public boolean onTouchEvent(MotionEvent e) {
		for(Button button: buttons) {
			button.onTouchEvent(e);
		}
		// Reports every event as consumed, whatever the buttons did with it.
		return true;
	}

	public void onPause() {
		for(Button button: buttons) button.release();
	}

	public void onResume() {
		for(Button button: buttons) button.init();
	}
	
	protected void onDraw() {
		GL10 gl = CommonOptions.getGl();

		int width = CommonOptions.getScreenWidth();
		int height = CommonOptions.getScreenHeight();

 		gl.glViewport(0, 0, width, height);
 
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glOrthof(0, width, height, 0, 0, 1);
        for(Button button: buttons) {
        	button.draw();
        }
	}
}
