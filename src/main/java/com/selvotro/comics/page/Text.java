/*
 * Holds one page's caption in the device language and cuts it into bitmap sprites, one per
 * screenful of the text strip. The constructor picks the language and extracts the text. init lays
 * the text out at the builder's font size and strip width, with fixTextLines moving sentence
 * starts to block boundaries, then renders each block to a sprite. draw shows one block, and
 * release frees the sprites so that init can rebuild them.
 */
package com.selvotro.comics.page;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.selvotro.comics.ComicsActivity;
import com.selvotro.comics.CommonOptions;
import com.selvotro.comics.gl.Sprite;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.microedition.khronos.opengles.GL10;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Text
{
	// Presets
	private static final String NODE_NAME = "text";
	private static final String ATTR_LANGUAGE = "language";
	private static final float LEFT_MARGIN = 5.0f;
	private static final float RIGHT_MARGIN = 5.0f;	
	
	// Members
	private Page page = null;
	private String lines = "";
	/**
	 * Set once fixTextLines has finished rewriting lines; it stays set across release, so a
	 * rebuild reuses the rewritten text.
	 */
	private boolean linesFixed = false;
	private Sprite[] sprites = null;
	
	protected Text(Page page, Node pageNode) throws PageException
	{
		this.page = page;
		
		String systemLang = ComicsActivity.getDistributionInfo().getLanguage();
		NodeList nodes = pageNode.getChildNodes();
		Node textNode = null;
		Node defaultNode = null;
		int i;
		
		for(i = 0; i < nodes.getLength(); ++i)
		{
			Node node = nodes.item(i);
			
			if(node.getNodeName().toLowerCase(Locale.ENGLISH).equals(NODE_NAME))
			{
				// Get language
				String nodeLang = "";
				NamedNodeMap attribs = node.getAttributes();
				for(int j = 0; j < attribs.getLength(); ++j)
				{
					Node attrib = attribs.item(j);
					if(attrib.getNodeName().toLowerCase(Locale.ENGLISH).equals(ATTR_LANGUAGE))
					{
						nodeLang = attrib.getNodeValue().toLowerCase(Locale.ENGLISH);
						break;
					}
				}

				// The last "en" node seen is kept as the fallback, while the loop stops at the
				// first node whose language equals the system language.
				if(nodeLang.equals("en"))
				{
					defaultNode = node;
				}
				
				// Check language
				if(systemLang.equals(nodeLang))
				{
					textNode = node;
					break;
				}
			}
		}
	
		if(textNode == null)
		{
			if(defaultNode == null)
			{
				throw new PageException(PageException.MessageId.TEXT_NO_LANG_NODE, systemLang);
			}
			else
			{
				// Use default language
				textNode = defaultNode;
			}
		}
		
		// Get lines inside <text> node
		StringBuilder b = new StringBuilder();
		NodeList nl = textNode.getChildNodes();
		for(i = 0; i < nl.getLength(); ++i)
		{
			b.append(nl.item(i).getNodeValue());
		}

		// Remove whitespaces at the beginning and end
		Pattern regex = Pattern.compile("(^[\t ]+|[\t ]+$)", Pattern.MULTILINE);
		lines = regex.matcher(b.toString()).replaceAll("").trim();
	}
	
	public void init()
	{
		// Sprites are built once and kept until release; empty text leaves sprites null, so
		// getLinesCount reports 0.
		if(sprites == null)
		{
			if(lines.length() == 0)
			{
				return;
			}
			
			int textWidth = page.getPageBuilder().getTextVP().width;
			int vpHeight = page.getPageBuilder().getTextVP().height;
			
			TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			textPaint.setColor(Color.WHITE);
			textPaint.setTextSize(page.getPageBuilder().getFontSize());
			
			StaticLayout textLayout = fixTextLines(textPaint, textWidth, vpHeight);
			
			int frameLinesCnt = textLayout.getLineCount();
			int i;
			// Count lines fitting in frame
			for(i = 0; i < textLayout.getLineCount(); ++i)
			{
				if(textLayout.getLineBottom(i) - textLayout.getLineTop(0) > vpHeight)
				{
					// A line taller than the frame still gets a frame of its own
					frameLinesCnt = Math.max(i, 1);
					break;
				}
			}
			
			// Ceiling division: 10 lines at 4 per frame give 3 blocks.
			int lineBlocksCnt = (textLayout.getLineCount() + frameLinesCnt - 1) / frameLinesCnt;
			
			// For every block calc top and bottom coord
			int j;
			ArrayList<Point> lineTBList = new ArrayList<Point>();
			for(i = 0; i < lineBlocksCnt; ++i)
			{
				// x is top and y is bottom
				Point lineTB = new Point(Integer.MAX_VALUE, 0);
				for(j = 0; j < frameLinesCnt; ++j) 
				{
					int lineId = i * frameLinesCnt + j;
					if(lineId >= textLayout.getLineCount())
					{
						break;
					}
					
					// Don't consider lines with only linebreak (empty lines)
					int lineStart = textLayout.getLineStart(lineId);
					// Indexing lines is valid here because the layout was built from this same
					// string.
					if(lines.charAt(lineStart) != '\n')
					{
						lineTB.x = Math.min(lineTB.x, textLayout.getLineTop(lineId));
						lineTB.y = Math.max(lineTB.y, textLayout.getLineBottom(lineId));
					}
				}
				
				// If top or bottom was not set, block is empty
				if(lineTB.x < lineTB.y)
				{
					lineTBList.add(lineTB);
				}
			}
			
			// Draw whole text
			Bitmap b = Bitmap.createBitmap(textLayout.getWidth(), textLayout.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas oc = new Canvas(b);
			textLayout.draw(oc);
			
			sprites = new Sprite[lineTBList.size()];
			
			// Copy lines to separate canvases
			for(i = 0; i < lineTBList.size(); ++i)
			{
				Point tb = lineTBList.get(i);
				
				// Create bitmap and draw element
				Bitmap bt = Bitmap.createBitmap(textWidth, tb.y - tb.x, Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(bt);
				// The block is shifted right by the left margin and up by its top, so its first
				// line lands at row 0 of its own bitmap.
				c.drawBitmap(b, LEFT_MARGIN, -tb.x, null);
				
				sprites[i] = new Sprite(bt, 1.0f, true);
				
				bt.recycle();				
			}
			
			b.recycle();
		}
	}
	
	public void release()
	{
		if(sprites != null)
		{
			for(Sprite sprite : sprites)
			{
				sprite.release();
			}
			sprites = null;
		}
	}
	
	/**
	 * Draws block lineNumber into the current viewport and scales y by the viewport aspect over
	 * the sprite aspect: a 700x140 strip (aspect 5) with a sprite of aspect 10 gives a y scale of
	 * 0.5. An index past the last block draws nothing.
	 */
	public void draw(int lineNumber)
	{
		if(lineNumber < sprites.length)
		{
			int textWidth = page.getPageBuilder().getTextVP().width;
			int vpHeight = page.getPageBuilder().getTextVP().height;
			float vpAspect = (float)textWidth / vpHeight; 
		
			Sprite sprite = sprites[lineNumber]; 
			GL10 gl = CommonOptions.getGl();
			 
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();
			gl.glScalef(1.0f, vpAspect / sprite.getAspect(), 1.0f);
			
			Sprite.beginDraw();
			gl.glColor4f(1, 1, 1, 1);
			sprite.draw();
			Sprite.endDraw();
		}
	}
	
	public int getLinesCount()
	{
		return (sprites == null) ? 0 : sprites.length;
	}
	
	/**
	 * Rewrites lines so that block boundaries avoid splitting a sentence. For each full block it
	 * finds the last '.', '!' or '?' and pads with line breaks so the text after it starts the
	 * next block, then lays the text out again and restarts from block 0. linesFixed is set when
	 * the first line alone overflows the strip or the scan reaches the last block.
	 */
	private StaticLayout fixTextLines(TextPaint textPaint, int textWidth, int vpHeight)
	{
		// Layout width excludes left and right margins
		StaticLayout textLayout = new StaticLayout(lines, textPaint, textWidth - (int)(LEFT_MARGIN + RIGHT_MARGIN), Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, false);
		
		if(!linesFixed)
		{
			int frameLinesCnt = textLayout.getLineCount();
			int i;
			// Count lines fitting in frame
			for(i = 0; i < textLayout.getLineCount(); ++i)
			{
				if(textLayout.getLineBottom(i) - textLayout.getLineTop(0) > vpHeight)
				{
					frameLinesCnt = i;
					break;
				}
			}
			if(frameLinesCnt == 0)
			{
				linesFixed = true;
				return textLayout;
			}
			
			for(i = 0; i < textLayout.getLineCount() / frameLinesCnt; ++i)
			{
				int lineStart = i * frameLinesCnt;
				int lineEnd = lineStart + frameLinesCnt - 1;
				if(lineEnd >= (textLayout.getLineCount() - 1))
				{
					// Last block reached
					linesFixed = true;
					// One more pass only to obtain the layout; with linesFixed set it returns at
					// once.
					textLayout = fixTextLines(textPaint, textWidth, vpHeight);
					return textLayout;
				}

				int startCharIndex = textLayout.getLineStart(lineStart); 
				int stopCharIndex = textLayout.getLineEnd(lineEnd);
				
				String linesInside = lines.substring(startCharIndex, stopCharIndex);
				
				int indexOfDot = linesInside.lastIndexOf('.');
				int indexOfExclam = linesInside.lastIndexOf('!');
				int indexOfQuestion = linesInside.lastIndexOf('?');
				
				// One past the last sentence end, or 0 when the block has none.
				int indexToBreak = Math.max(indexOfDot, Math.max(indexOfExclam, indexOfQuestion)) + 1;
				
				if(indexToBreak > 0 && indexToBreak < linesInside.length() - 1)
				{
					// The case when dot, ! or ? is the last (or next to last) char inside the block of lines
					// is not intercepted, because we require, that the kept char should not be linebreak
					if(linesInside.charAt(indexToBreak + 1) != '\n')
					{
						int posToBreak = startCharIndex + indexToBreak;
						int breakingLine = textLayout.getLineForOffset(posToBreak);
						
						String before = lines.substring(0, posToBreak).trim();
						String after = lines.substring(posToBreak).trim();
						String linebreaks = new String();
						
						int j;
						for(j = breakingLine; j <= lineEnd; ++j)
						{
							linebreaks += "\n";
						}
						lines = before + linebreaks + after;
						textLayout = fixTextLines(textPaint, textWidth, vpHeight);
						return textLayout;
					}
				}
			}
		}
		return textLayout;
	}
}
