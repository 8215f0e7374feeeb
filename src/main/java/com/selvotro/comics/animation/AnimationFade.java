/*
 * Fade node that interpolates alpha linearly from fromAlpha to toAlpha, using the progress that
 * the inherited animate method derives from the node's start/stop or duration.
 */
package com.selvotro.comics.animation;

import java.util.Locale;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The fading transformation animation node
 */
public class AnimationFade extends Animation {
	
	public static final String NODE_NAME = "fade";
	
	private float fromAlpha = 1f;
	/**
	 * Both ends default to 1, so a node without these attributes keeps alpha fully opaque.
	 */
	private float toAlpha = 1f;	
	
	public AnimationFade(Node node) throws AnimationException {
		readOptions(node.getAttributes());
		type = Type.FADE;
	}

	@Override
	protected void animateProgress(Property prop, float time, float progress) {
		float alpha = fromAlpha + (toAlpha - fromAlpha) * progress;
		// Alpha is overwritten, not multiplied: fromAlpha 0 and toAlpha 1 at progress 0.25 set
		// 0.25, whatever earlier animations set.
		prop.setAlpha(alpha);
	}

	@Override
	protected void readOptions(NamedNodeMap attributes) throws AnimationException {
		// Base attributes come first, so a node with an id is already indexed if a fade value then
		// fails to parse.
		super.readOptions(attributes);

		for (int i = 0; i < attributes.getLength(); i++) {
			Node attribute = attributes.item(i);
			String name = attribute.getNodeName().toLowerCase(Locale.ENGLISH);
			String value = attribute.getNodeValue();
			
			if ("fromAlpha".equalsIgnoreCase(name)) {
				try {
					fromAlpha = Float.parseFloat(value);
				} catch(NumberFormatException e) {
					throw new AnimationException(AnimationException.MessageId.FADE_BAD_FROM_ALPHA_VALUE, value);
				}
			}
			if ("toAlpha".equalsIgnoreCase(name)) {
				try {
					toAlpha = Float.parseFloat(value);
				} catch(NumberFormatException e) {
					throw new AnimationException(AnimationException.MessageId.FADE_BAD_TO_ALPHA_VALUE, value);
				}
			}
		}

	}
	
}
