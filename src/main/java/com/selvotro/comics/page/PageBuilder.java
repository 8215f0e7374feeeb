/*
 * Lays out a comic page and its text strip on the screen from the page's native pixel size and the
 * screen size in CommonOptions, with a scale factor for each. The constructor must run
 * initViewports before fixFontSize, because fixFontSize reads the text viewport that initViewports
 * creates. The reserve methods later cut button squares out of that shared text viewport, which
 * Text and TextBg read back through the getters.
 */
package com.selvotro.comics.page;

import android.graphics.PointF;

import com.selvotro.comics.CommonOptions;

import org.w3c.dom.Node;

public class PageBuilder
{
	// Presets
    // maximum lines on a screen (text vp)
	private static final int MAX_LINES_PER_TEXT_VP = 4;
	
	/**
	 * Screen rectangle in pixels that TextBg hands to glViewport, whose y counts from the bottom,
	 * so a y of 0 is the bottom edge of the screen.
	 */
	public static class Viewport
	{
		public int x = 0;
		public int y = 0;
		public int width = 0;
		public int height = 0;

		public Viewport(int x, int y, int width, int height)
		{
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}
	}
	
	private int nativeWidth = 0;
	private int nativeHeight = 0;
	private float aspectRatio = 0;
	private float textToPage = 0.1f;
	private float fontSize = 10.0f;
	private Viewport pageWithTextVP = null;
	private Viewport pageNoTextVP  = null;
	private Viewport textVP = null;
	private float pageWithTextScaleF = 1.0f;
	private float pageNoTextScaleF = 1.0f;
	private float textScaleF = 1.0f;
	private float prevButtonSize = 0;
	private float nextButtonSize = 0;
	
	public PageBuilder(int nativeWidth, int nativeHeight, float textToPage, float fontSize, float pnButtonInchSize)
	{
		this.nativeWidth = nativeWidth;
		this.nativeHeight = nativeHeight;
		aspectRatio = (float)nativeWidth / nativeHeight;
		this.textToPage = textToPage;
		this.fontSize = fontSize;
		initViewports();
		fixFontSize();
	}
	
	public Page newPage(Node pageNode) throws PageException
	{
		return new Page(this, pageNode);
	}	
	
	public TextBg newTextBg(String resId)
	{
		return new TextBg(this, resId);
	}
	
	public int getNativeWidth()
	{
		return nativeWidth;
	}

	public int getNativeHeight()
	{
		return nativeHeight;
	}
	public float getAspectRatio()
	{
		return aspectRatio;
	}
	
	public float getTextToPage()
	{
		return textToPage;
	}
	
	public float getFontSize()
	{
		return fontSize;
	}
	
	public Viewport getPageWithTextVP()
	{
		return pageWithTextVP;
	}
	
	public Viewport getPageNoTextVP()
	{
		return pageNoTextVP;
	}
	
	public Viewport getTextVP()
	{
		return textVP;
	}
	
	public float getPageWithTextScaleF()
	{
		return pageWithTextScaleF;
	}
	
	public float getPageNoTextScaleF()
	{
		return pageNoTextScaleF;
	}
	
	public float getTextScaleF()
	{
		return textScaleF;
	}

    /**
     * Only the first call sizes the button, as dpi times the inch size capped at 1.8 font heights,
     * and takes it off the left of the text viewport; later calls reuse that size, so the viewport
     * is never shrunk twice. Example: dpi 160 and 0.5 inches give 80, which a 30 font caps to 54.
     * The square's size is returned in p and its position in xy, just left of the text area and
     * centred in the strip's height.
     */
    public void reservePrevButton(PointF p, PointF xy, float size) {
        if(prevButtonSize == 0) {
            prevButtonSize = CommonOptions.getDpi() * size;
            if(prevButtonSize > fontSize * 1.8f){
                prevButtonSize = fontSize * 1.8f;
            }
            textVP.x += prevButtonSize;
            textVP.width -= prevButtonSize;
        }
        p.x = p.y = prevButtonSize;
        xy.x = textVP.x - p.x;
        xy.y = pageWithTextVP.height + (textVP.height - p.y) / 2.0f;
    }

    /**
     * Sized once in the same way as the previous button, but taken off the right edge of the text
     * viewport, where the button then sits.
     */
    public void reserveNextButton(PointF p, PointF xy, float size){
        if(nextButtonSize == 0) {
            nextButtonSize = CommonOptions.getDpi() * size;
            if(nextButtonSize > fontSize * 1.8f){
                nextButtonSize = fontSize * 1.8f;
            }
            textVP.width -= nextButtonSize;
        }
        p.x = p.y = nextButtonSize;
        xy.x = textVP.x + textVP.width;
        xy.y = pageWithTextVP.height + (textVP.height - p.y) / 2.0f;
    }
	
	private void initViewports()
	{
		// PAGE WITH TEXT Viewport
		int vpWidth;
		int vpHeight;
		int vpX;
		int vpY;
		
		// Make page+text Viewport
		vpHeight = (int)(CommonOptions.getHeight() * (1.0f - textToPage));
		vpWidth = (int)(vpHeight * aspectRatio);
		vpX = (CommonOptions.getWidth() - vpWidth) / 2;
		vpY = CommonOptions.getHeight() - vpHeight;
		// If screen is too narrow
		if(vpX < 0)
		{
			int diff = vpX;
			vpX = 0;
			vpWidth += diff * 2;
		}
		
		pageWithTextVP = new Viewport(vpX, vpY, vpWidth, vpHeight);
		pageWithTextScaleF = vpHeight / (float)nativeHeight;
		
		// Make page Viewport
		vpHeight = CommonOptions.getHeight();
		vpWidth = (int)(vpHeight * aspectRatio);
		vpX = (CommonOptions.getWidth() - vpWidth) / 2;
		vpY = 0;
		// If screen is too narrow
		if(vpX < 0)
		{
			int diff = vpX;
			vpX = 0;
			vpWidth += diff * 2;
		}
		
		pageNoTextVP = new Viewport(vpX, vpY, vpWidth, vpHeight);
		pageNoTextScaleF = vpHeight / (float)nativeHeight;

		// TEXT VIEWPORT
		vpHeight = CommonOptions.getHeight() - pageWithTextVP.height;
		vpWidth = pageWithTextVP.width;
		vpX = pageWithTextVP.x;
		vpY = 0;
		
		textVP = new Viewport(vpX, vpY, vpWidth, vpHeight);
		textScaleF = vpHeight / (nativeHeight * textToPage);
	}	

	/**
	 * Raises the font so that at most MAX_LINES_PER_TEXT_VP lines fill the strip. For example, a
	 * 128-row strip with a 10 font holds 12.8 lines, so the font becomes 128 / 4 = 32.
	 */
	private void fixFontSize()
	{
		if(textVP.height / fontSize > MAX_LINES_PER_TEXT_VP)
		{
			fontSize = textVP.height / MAX_LINES_PER_TEXT_VP;
		}
	}
}
