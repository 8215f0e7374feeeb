/*
 * Optional background picture for the text strip, loaded as a sprite by resource name and drawn
 * into the strip's viewport. A null or empty name disables it. A failed load is logged and leaves
 * it disabled, so draw does nothing until init succeeds.
 */
package com.selvotro.comics.page;

import android.graphics.Bitmap;

import com.selvotro.comics.ComicsException;
import com.selvotro.comics.CommonOptions;
import com.selvotro.comics.FlurryEvents;
import com.selvotro.comics.gl.Sprite;

import javax.microedition.khronos.opengles.GL10;

public class TextBg
{
	// Members
	private PageBuilder pageBuilder = null;
	private String resourceName = "";
	private Sprite sprite = null;
	
	TextBg(PageBuilder pageBuilder, String resourceName)
	{
		this.pageBuilder = pageBuilder;
		if(resourceName != null)
		{
			this.resourceName = resourceName;
		}
	}
	
	public void init()
	{
		if(sprite == null && resourceName.length() != 0)
		{
			Bitmap bitmap;
			try
			{
				bitmap = CommonOptions.getDrawable(resourceName);
				sprite = new Sprite(bitmap, pageBuilder.getTextScaleF(), true);
				bitmap.recycle();
			}
			catch(ComicsException e)
			{
				FlurryEvents.logException(e);
			}
		}
	}
	
	public void release()
	{
		if(sprite != null && resourceName.length() != 0)
		{
			sprite.release();
			sprite = null;
		}
	}
	
	public void draw()
	{
		if(sprite != null)
		{
			GL10 gl = CommonOptions.getGl();
			Sprite.beginDraw();
			PageBuilder.Viewport vp = pageBuilder.getTextVP();
			// Viewport and scissor are set to the strip so the sprite fills it without spilling
			// onto the page; the viewport stays set to the strip after return.
			gl.glViewport(vp.x, vp.y, vp.width, vp.height);
			gl.glScissor(vp.x, vp.y, vp.width, vp.height);
			gl.glEnable(GL10.GL_SCISSOR_TEST);
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();
			
			gl.glColor4f(1, 1, 1, 1);
			sprite.draw();
			
			Sprite.endDraw();
			gl.glDisable(GL10.GL_SCISSOR_TEST);
		}
	}
}
