/*
 * Reads its own timing attributes, then its child animations, and replays those children on a
 * clock local to this node.
 */
package com.selvotro.comics.animation;

import org.w3c.dom.Node;

/**
 * Combines a list of animations to a single result
 */
public class AnimationCombine extends Animation {
	
	public static final String NODE_NAME = "combine";
	
	AnimationsList childrens = null;
	
	public AnimationCombine(Node node) throws AnimationException {
		
		readOptions(node.getAttributes());
		childrens = AnimationsList.initFromNode(node, true);
		
		type = Type.COMBINE;
	}

	@Override
	protected void animateProgress(Property prop, float time, float progress) {
		float combined_time = time - (Float.isInfinite(start) ? 0f : start);
		// With a duration, the children see the position within the current cycle: duration 2 at
		// time 5 gives progress 0.5, so time 1.
		if(!Float.isNaN(duration)) combined_time = duration * progress;
		
		childrens.animate(prop, combined_time);
	}
	
}
