/*
 * Reuses an animation registered earlier by id, so the target must be parsed before the proxy or
 * the constructor throws. Animating hands off to the target with time shifted by offset, so the
 * proxy's own start, stop and duration are bypassed.
 */
package com.selvotro.comics.animation;

import java.util.Locale;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Contains a link to other animation
 */
public class AnimationProxy extends Animation {
	
	public static final String NODE_NAME = "proxy";

	private String targetId = "";
	private Animation target = null;
	private float offset = 0f;
	
	protected AnimationProxy(Node node) throws AnimationException {
		readOptions(node.getAttributes());
		
		target = getAnimationById(targetId);
		
		if(target == null) {
			throw new AnimationException(AnimationException.MessageId.PROXY_TARGET_NOT_FOUND, targetId);
		}
		
		type = Type.PROXY;
	}
	
	/** Returns the type of the target animation */
	protected Type getTargetType() {
		return target.getType();
	}
	
	@Override
	protected void animate(Property prop, float time) {
		// The target still applies its own timing rules: offset 2 at time 1 animates the target as
		// if at time 3.
		target.animate(prop, offset + time);
	}

	@Override
	protected void animateProgress(Property prop, float time, float progress) {
		target.animateProgress(prop, time, progress);
	}

	@Override
	protected void readOptions(NamedNodeMap attributes) throws AnimationException {
		// Base options run first, so an id on this proxy is indexed before the target check can
		// fail.
		super.readOptions(attributes);
		
		for (int i = 0; i < attributes.getLength(); i++) {
			Node attribute = attributes.item(i);
			String name = attribute.getNodeName().toLowerCase(Locale.ENGLISH);
			String value = attribute.getNodeValue();
			
			if ("target".equalsIgnoreCase(name)) {
				targetId = value;
			}
			if ("offset".equalsIgnoreCase(name)) {
				try {
					offset = Float.parseFloat(value);
				} catch(NumberFormatException e) {
					throw new AnimationException(AnimationException.MessageId.PROXY_BAD_OFFSET_VALUE, value);
				}
			}
		}
		
		if(targetId.length() == 0) 
			throw new AnimationException(AnimationException.MessageId.PROXY_NO_TARGET, "");
	}
}
