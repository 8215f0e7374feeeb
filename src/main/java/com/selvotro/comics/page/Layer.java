package com.selvotro.comics.page;

import android.graphics.PointF;
import android.opengl.Matrix;

import com.selvotro.comics.CommonOptions;
import com.selvotro.comics.animation.Animation;
import com.selvotro.comics.animation.AnimationsList;
import com.selvotro.comics.gl.Sprite;

import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Layer {

	public static final String NODE_NAME = "layer";

	public Layer(Node layer) throws PageException {
		// Read options
		readOptions(layer.getAttributes());
		
		// Init animations list
		animations = AnimationsList.initFromNode(layer, true);		
	}
	
	public String getName() {		
		return new String(name);		
	}
	
	// Sets a sprite for this layer (null is allowed value and is used to unload sprite)
	public void setSprite(Sprite sprite) {
		this.sprite = sprite;
	}
	
	// Draws layer on screen
	public void draw(float time) {
		
		// Cannot draw if there is no such a sprite
		if (sprite == null) return;
		
		// Apply animation to the given property
		property.setAlpha(alpha);
		// The matrix is reset every frame so animation transforms don't pile up from frame to
		// frame.
		Matrix.setIdentityM(property.getMatrix(), 0);
		animations.animate(property, time);
		
		// If layer is transparent, no need to execute GL commands
		if (property.getAlpha() < 0.0001f) return;
		
		// Scale matrix according size (and divide by half
		// so (-size, size) interval maps to (-1, 1))
		Matrix.scaleM(property.getMatrix(), 0, size.x / 2.0f, size.y / 2.0f, 1);
		
		// Now draw the layer using our matrix
		GL10 gl = CommonOptions.getGl();
		gl.glLoadMatrixf(property.getMatrix(), 0);
		gl.glColor4f(1.0f, 1.0f, 1.0f, property.getAlpha());
		
		// Setup the blend function (if needs)
		int[] srcDstFactors = { srcFactor, dstFactor };
		// A factor left at BLEND_FACTOR_DEFAULT falls back to SRC_ALPHA / ONE_MINUS_SRC_ALPHA, the
		// pair that is restored after drawing.
		if (srcFactor == BLEND_FACTOR_DEFAULT)
			srcDstFactors[0] = GL10.GL_SRC_ALPHA;
		if (dstFactor == BLEND_FACTOR_DEFAULT)
			srcDstFactors[1] = GL10.GL_ONE_MINUS_SRC_ALPHA;
		
		// glBlendFunc is called only when at least one factor was set in the XML.
		if (srcFactor != BLEND_FACTOR_DEFAULT || dstFactor != BLEND_FACTOR_DEFAULT)
			gl.glBlendFunc(srcDstFactors[0], srcDstFactors[1]);
		
		sprite.draw();
		
		// Restore default blend function
		if (srcFactor != BLEND_FACTOR_DEFAULT || dstFactor != BLEND_FACTOR_DEFAULT)
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
	}
	
	// Reads layer options from the given node
	private void readOptions(NamedNodeMap nodeMap) throws PageException {
		
		String srcFactorStr = "";
		String dstFactorStr = "";
		
		for (int i = 0; i < nodeMap.getLength(); ++i) {
			
			Node node = nodeMap.item(i);
			
			String attrName = node.getNodeName().toLowerCase(Locale.ENGLISH);
			String attrValue = node.getNodeValue();
			
			// Name
			if ("name".equalsIgnoreCase(attrName))
				name = attrValue.toLowerCase(Locale.ENGLISH);
			
			// ID
			if ("id".equalsIgnoreCase(attrName))
				id = attrValue.toLowerCase(Locale.ENGLISH);
			
			// To place layer on screen correctly we need to know width and height
			if ("width".equalsIgnoreCase(attrName)) {
				try {
					size.x = Float.parseFloat(attrValue);
				} catch (NumberFormatException e) {
					throw new PageException(PageException.MessageId.LAYER_BAD_WIDTH_VALUE, attrValue);
				}
			}			

			if ("height".equalsIgnoreCase(attrName)) {
				try {
					size.y = Float.parseFloat(attrValue);
				} catch (NumberFormatException e) {
					throw new PageException(PageException.MessageId.LAYER_BAD_HEIGHT_VALUE, attrValue);
				}
			}
			
			// The alpha
			if ("alpha".equalsIgnoreCase(attrName)) {
				try {
					alpha = Float.parseFloat(attrValue);
				} catch (NumberFormatException e) {
					throw new PageException(PageException.MessageId.LAYER_BAD_ALPHA_VALUE, attrValue);
				}
			}
			
			// Blend factors (names of GL10 constants)
			if ("srcFactor".equalsIgnoreCase(attrName))
				srcFactorStr = attrValue;
			
			if ("dstFactor".equalsIgnoreCase(attrName))
				dstFactorStr = attrValue;
		}
		
		parseBlendFactors(srcFactorStr, dstFactorStr);
		
		// Throw an exception if name attribute was not found
		//
		// Note that this check is just for current class (parent of ProxyLayer) because
		// interface of ProxyLayer differs from this (is IDs used instead of names) and we
		// don`t want to throw exceptions
		if (name.length() == 0 && getClass().getName().equals(Layer.class.getName()))
			throw new PageException(PageException.MessageId.LAYER_NO_NAME, "");
	}

	// Helper function converts string tokens to OpenGL blend factors
	private void parseBlendFactors(String srcFactorStr, String dstFactorStr) throws PageException {
		try {
			if (srcFactorStr.length() > 0)
				srcFactor = GL10.class.getField(srcFactorStr).getInt(null);
			if (dstFactorStr.length() > 0)
				dstFactor = GL10.class.getField(dstFactorStr).getInt(null);
		} catch (Exception e) {
			throw new PageException(PageException.MessageId.LAYER_BAD_BLEND_FACTOR_VALUE, e.getMessage());
		}	
	}
	
	AnimationsList animations;
	String name, id;
	int srcFactor, dstFactor;
	PointF size;
	float alpha;
	Sprite sprite;
	Animation.Property property;
	
	{ animations = null; name = ""; id = ""; srcFactor = BLEND_FACTOR_DEFAULT;
	  dstFactor = BLEND_FACTOR_DEFAULT; size = new PointF(1.0f, 1.0f); alpha = 1.0f; 
	  sprite = null; property = new Animation.Property(); }
	
	static final int BLEND_FACTOR_DEFAULT = -1;
}
