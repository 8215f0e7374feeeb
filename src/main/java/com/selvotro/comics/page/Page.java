package com.selvotro.comics.page;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.selvotro.comics.Button;
import com.selvotro.comics.ComicsException;
import com.selvotro.comics.CommonOptions;
import com.selvotro.comics.FlurryEvents;
import com.selvotro.comics.gl.Sprite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Page {

	// Create a page using page builder
	Page(PageBuilder builder, Node node) throws PageException {				
		// Link with page builder
		pageBuilder = builder;
		readAttributes(node.getAttributes());			
		
		// Read layers
		NodeList childrens = node.getChildNodes();
		for (int i = 0; i < childrens.getLength(); ++i) {		
			Node child = childrens.item(i);			
			String nodeName = child.getNodeName().toLowerCase(Locale.ENGLISH);
			
			try {				
				// Read a layer
				if (nodeName.equals(Layer.NODE_NAME)) {
					// A layer or button that fails to parse is logged and left out, and the rest
					// of the page still loads.
					Layer layer = new Layer(child);
					layers.add(layer);
				}
				
				// Read a button layer
				if (nodeName.equals(ButtonLayer.NODE_NAME)) {
					ButtonLayer button = new ButtonLayer(child, this);
					buttons.add(button);
				}
			} catch(PageException e) {
				FlurryEvents.logException(e);
			}								
		}
		
		// Read text (if any)
		
		try {
			// Any PageException while building Text is taken to mean the page has no text.
			text = new Text(this, node);
		} catch (PageException e) {
			// Page doesn`t contain a text
			text = null;
		}
	}
	
	public void init() {
		
		// If this page already loaded, return
		if (sprites != null) return;
		
		// Load sprites
		initLayers();
		
		// Init the text
		if (text != null)
			text.init();
		
		// Create the caption sprite
		if (captionText.length() > 0) {
			Bitmap bitmap = CommonOptions.bitmapFromText(captionText, pageBuilder.getFontSize());
			captionSprite = new Sprite(bitmap, 1.0f, true);
			
			// The caption keeps its pixel height, as a fraction of the screen height; x is scaled
			// by the aspect so the bitmap's proportions stay.
			captionScale.y = (float)captionSprite.getHeight() / CommonOptions.getHeight();
			captionScale.x = captionScale.y * captionSprite.getAspect();
		}
	}
	
	public void release() {
		
		// No textures are loaded - nothing to do
		if (sprites == null) return;
		
		// Stop if playing
		if (playing)
			stop();
		
		// Release caption sprite
		if (captionText.length() > 0)
			captionSprite.release();
		
		// Release the text
		if (text != null)
			text.release();

		// Free textures
		for (Layer layer : layers)
			layer.setSprite(null);
	
		// Free sprite pool
		for (Sprite sprite : sprites.values())
			sprite.release();
			
		// Setting this to null marks the page unloaded, so draw does nothing and init can load
		// again.
		sprites = null;
	}
	
	public void draw() {
		
		// Nothing to draw until sprites are loaded
		if (sprites == null) return;

		final GL10 gl = CommonOptions.getGl();
		
		// Update time
		if (playing)
			time = (float)(lastSystemTime - startSystemTime) / 1000;
		else
			time = 0;
		
		Sprite.beginDraw();
		
		// Get viewport for drawing page
		PageBuilder.Viewport pageViewport = (text != null)
				? pageBuilder.getPageWithTextVP() : pageBuilder.getPageNoTextVP();
		
		// Setup viewport and scissor
		float aspect = (float)pageViewport.width / pageViewport.height;
		gl.glViewport(pageViewport.x, pageViewport.y, pageViewport.width, pageViewport.height);
		gl.glScissor(pageViewport.x, pageViewport.y, pageViewport.width, pageViewport.height);
		gl.glEnable(GL10.GL_SCISSOR_TEST);
		
		// Update matrices (view ortho is -aspect..aspect by -1..1)
		gl.glMatrixMode(GL10.GL_PROJECTION);			
		gl.glLoadIdentity();
		gl.glOrthof(-aspect, aspect, -1, 1, 0, 1);
		
		gl.glMatrixMode(GL10.GL_MODELVIEW);

		// Draw layers		
		for (int i = 0; i < layers.size(); ++i)
			layers.get(i).draw(time);
	
		// Disable page`s scissor
		gl.glDisable(GL10.GL_SCISSOR_TEST);
		
		// The caption is drawn after the page's scissor is turned off, because it sets up its own
		// viewport.
		drawCaption();
		
		// Draw text (if any)
		if (text != null) {
			// Get text viewport
			PageBuilder.Viewport textViewport = pageBuilder.getTextVP();
			
			// Setup viewport and scissor
			gl.glViewport(textViewport.x, textViewport.y, textViewport.width, textViewport.height);
			gl.glScissor(textViewport.x, textViewport.y, textViewport.width, textViewport.height);
			gl.glEnable(GL10.GL_SCISSOR_TEST);
			
			// Update matrices (projection = identity, view is -1..1)
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();
			
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			
			// Draw text			
			text.draw(currentTextLine);
			
			// Disable text`s scissor
			gl.glDisable(GL10.GL_SCISSOR_TEST);
		}
		
		Sprite.endDraw();
		
		// Update time
		lastSystemTime = System.currentTimeMillis();
	}
	
	public Button findButton(String name) {
		
		for (ButtonLayer button : buttons)
			if (button.getName().equals(name))
				return button.getButton();
		
		return null;		
	}
	
	public void play() {
		
		if (playing == false) {				
			FlurryEvents.startPage(number);
			for (ButtonLayer b : buttons)
				b.getButton().setVisible(true);
			
			playing = true;
			startSystemTime = System.currentTimeMillis();
			lastSystemTime = System.currentTimeMillis();
			currentTextLine = 0;
		}
	}
	
	public void stop() {
		
		if (playing == true) {
			FlurryEvents.endPage(number);
			playing = false;
			startSystemTime = 0;
			lastSystemTime = 0;
			currentTextLine = 0;
			
			for (ButtonLayer b : buttons)
				b.getButton().setVisible(false);
		}
		
	}
	
	public boolean isPlaying() {
		return playing;
	}
	
	public float getTime() {
		return time;
	}
	
	public int getNumber() {
		return number;
	}
	
	// Returns true if page contains a text
	public boolean hasText() {
		return text != null;
	}
	
	public boolean isFirstLine() {
		return text != null && currentTextLine == 0;
	}
	
	public boolean isLastLine() {
		// A page whose text has 0 lines never reports its last line.
		return text != null && currentTextLine == text.getLinesCount() - 1;
	}
	
	public boolean nextLine() {
		// true means the page cannot move further forward; false means it went to the next line.
		if (text == null || isLastLine())
			return true;
		else {
			++currentTextLine;
			return false;
		}
	}
	
	/**
	 * Like nextLine: true means already at the first line or no text.
	 */
	public boolean prevLine() {
		if (text == null || isFirstLine())
			return true;
		else {
			--currentTextLine;
			return false;
		}
	}
	
	// This function is used for friend classes (note: bad)
	PageBuilder getPageBuilder() {
		return pageBuilder;
	}
	
	// Loads sprites
	private void initLayers() {
		
		float factor;
		if (text != null)
			factor = pageBuilder.getPageWithTextScaleF();
		else
			factor = pageBuilder.getPageNoTextScaleF();
		
		sprites = new HashMap<String, Sprite>();
		for (int i = 0; i < layers.size(); ++i) {			
			Layer layer = layers.get(i);			
			String drawableName = layer.getName();			
			// Layers that share a drawable name share one Sprite, and release frees it once.
			Sprite sprite = sprites.get(drawableName);
			
			if (sprite == null) {				
				// Sprite wasn`t loaded yet, getting
				// bitmap and creating sprite
				try {
					Bitmap bitmap = CommonOptions.getDrawable(drawableName);
					sprite = new Sprite(bitmap, factor, true);
					// The bitmap is recycled right away, which assumes the Sprite has already
					// copied it to a texture.
					bitmap.recycle();
					sprites.put(drawableName, sprite);
				} catch(ComicsException e) {
					// No such a bitmap - log and skip it
					FlurryEvents.logException(e);
					// A layer without a bitmap keeps a null sprite and draw skips it.
					continue;
				}								
			}
			
			// Set sprite for the layer
			layer.setSprite(sprite);
		}
	}
	
	// Reads page`s attributes
	private void readAttributes(NamedNodeMap nodeMap) throws PageException {
		
		for (int i = 0; i < nodeMap.getLength(); ++i) {
			
			Node node = nodeMap.item(i);
			
			String attrName = node.getNodeName().toLowerCase(Locale.ENGLISH);
			String attrValue = node.getNodeValue();
			
			// This is the number of page
			if ("number".equalsIgnoreCase(attrName)) {
				try {
					number = Integer.parseInt(attrValue);
				} catch (NumberFormatException e) {
					throw new PageException(PageException.MessageId.PAGE_BAD_NUMBER_VALUE, attrValue);
				}
			}

			// This is the page caption
			if ("caption".equalsIgnoreCase(attrName))
				captionText = attrValue;
		}
	}
	
	private void drawCaption() {
		
		// Draw caption (if any)
		if (captionText.length() == 0) return;
		
		GL10 gl = CommonOptions.getGl();
		
		// Get viewport for caption
		PageBuilder.Viewport captionVP = pageBuilder.getPageNoTextVP();
		
		// Setup viewport and scissor
		float aspect = (float)captionVP.width / captionVP.height;
		gl.glViewport(captionVP.x, captionVP.y, captionVP.width, captionVP.height);
		gl.glScissor(captionVP.x, captionVP.y, captionVP.width, captionVP.height);
		gl.glEnable(GL10.GL_SCISSOR_TEST);
		
		// Update matrices (view ortho is -aspect..aspect by -1..1)
		gl.glMatrixMode(GL10.GL_PROJECTION);			
		gl.glLoadIdentity();
		gl.glOrthof(-aspect, aspect, -1, 1, 0, 1);
		
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		
		// Draw caption
		gl.glLoadIdentity();
		// Moves the caption into the top-right corner: its right edge at x=aspect and its top edge
		// at y=1.
		gl.glTranslatef(aspect - captionScale.x, 1.0f - captionScale.y, 0.0f);
		gl.glScalef(captionScale.x, captionScale.y, 1.0f);
		
		gl.glColor4f(1, 1, 1, 1);
		captionSprite.draw();
		
		// Disable scissor
		gl.glDisable(GL10.GL_SCISSOR_TEST);
	}

	public static final String NODE_NAME = "page";
	
	private int number;
	private String captionText;
	private Sprite captionSprite;
	private PointF captionScale;
	private PageBuilder pageBuilder;
	private Map<String, Sprite> sprites;
	ArrayList<Layer> layers;
	ArrayList<ButtonLayer> buttons;
	private Text text;
	private float time;
	private long startSystemTime;
	private long lastSystemTime;
	private boolean playing;	
	private int currentTextLine;
	
	{ number = 0; captionText = ""; captionSprite = null; captionScale = new PointF();
	  pageBuilder = null; sprites = null; layers = new ArrayList<Layer>();
	  buttons = new ArrayList<ButtonLayer>(); text = null; time = 0; startSystemTime = 0;
	  lastSystemTime = 0;  playing = false; currentTextLine = 0; }
}
