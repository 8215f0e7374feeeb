/*
 * Builds an ordered list of animations from the recognised child elements of an XML node and
 * applies them in turn to one property. A child whose construction throws is logged and dropped.
 * The rest are split into a fade group and a matrix group; the matrix group is optionally
 * reversed, and the fade group is placed first.
 */
package com.selvotro.comics.animation;

import com.selvotro.comics.FlurryEvents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AnimationsList {

	private ArrayList<Animation> animations = null;

	/**
	 * Instances come only from initFromNode.
	 */
	private AnimationsList(ArrayList<Animation> animations) {
		super();
		this.animations = animations;
	}

	public static AnimationsList initFromNode(Node node, boolean reverseMatrixOp) {
		ArrayList<Animation> matrixAnimations = new ArrayList<Animation>();
		ArrayList<Animation> otherAnimations = new ArrayList<Animation>();

		NodeList childs = node.getChildNodes();
		for (int i = 0; i < childs.getLength(); i++) {
			Node child = childs.item(i);
			String name = child.getNodeName().toLowerCase(Locale.ENGLISH);
			// isAnimation matches names ignoring case, and the lowercased name is then checked
			// against each NODE_NAME, so a tag such as "Scale" reaches the scale branch.
			if (isAnimation(child)) {
				try {
					if (AnimationCombine.NODE_NAME.equals(name)) {
						matrixAnimations.add(new AnimationCombine(child));
					}
					if (AnimationTranslate.NODE_NAME.equals(name)) {
						matrixAnimations.add(new AnimationTranslate(child));
					}
					if (AnimationRotate.NODE_NAME.equals(name)) {
						matrixAnimations.add(new AnimationRotate(child));
					}
					if (AnimationScale.NODE_NAME.equals(name)) {
						matrixAnimations.add(new AnimationScale(child));
					}
					if (AnimationFade.NODE_NAME.equals(name)) {
						otherAnimations.add(new AnimationFade(child));
					}
					if (AnimationProxy.NODE_NAME.equals(name)) {
						AnimationProxy proxy = new AnimationProxy(child);
						// A proxy is grouped by the type it targets, so a proxy for a fade runs
						// with the fades and is not reordered by the reversal.
						if (proxy.getTargetType() == Animation.Type.FADE) {
							otherAnimations.add(proxy);
						} else {
							matrixAnimations.add(proxy);
						}
					}
				} catch (AnimationException e) {
					FlurryEvents.logException(e);
				}
			}
		}
		// Matrix operations compose in list order, so reversing turns translate-then-scale into
		// scale-then-translate.
		if (reverseMatrixOp) {
			Collections.reverse(matrixAnimations);
		}

		// Move one way animations to begin of the list
		ArrayList<Animation> animations = new ArrayList<Animation>(otherAnimations);
		animations.addAll(matrixAnimations);
		return new AnimationsList(animations);
	}

	public void animate(Animation.Property prop, float time) {
		for (int i = 0; i < animations.size(); i++) {
			// Every animation receives the same property and time, and each matrix animation
			// builds on the matrix left by the ones before it.
			animations.get(i).animate(prop, time);
		}
	}

	public int getCount() {
		return animations.size();
	}

	private static boolean isAnimation(Node node) {
		String[] typeNames = {
				AnimationProxy.NODE_NAME,
				AnimationCombine.NODE_NAME,
				AnimationRotate.NODE_NAME,
				AnimationTranslate.NODE_NAME,
				AnimationScale.NODE_NAME,
				AnimationFade.NODE_NAME,
		};
		for (String typeName : typeNames) {
			if (typeName.equalsIgnoreCase(node.getNodeName())) {
				return true;
			}
		}
		return false;
	}

}
