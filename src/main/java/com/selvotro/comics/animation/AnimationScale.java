/*
 * Scales a property's matrix by a factor interpolated linearly between a start pair and an end
 * pair read from the node's attributes. The constructor parses the attributes once, and each
 * animateProgress call then multiplies the property's matrix in place by the factor for the given
 * progress.
 */
package com.selvotro.comics.animation;

import android.graphics.PointF;
import android.opengl.Matrix;

import java.util.Locale;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class AnimationScale extends Animation {

	public static final String NODE_NAME = "scale";

	/**
	 * Both pairs default to 1, so an attribute left out keeps that axis unscaled at that end.
	 */
	private PointF from = new PointF(1.0f, 1.0f);
	private PointF to = new PointF(1.0f, 1.0f);

	public AnimationScale(Node node) throws AnimationException {
		super();
		readOptions(node.getAttributes());
		type = Type.SCALE;
	}

	@Override
	protected void animateProgress(Property prop, float time, float progress) {
		PointF scale = new PointF();
		// With fromX 1, toX 3 and progress 0.5, the x factor is 1 + 2 × 0.5 = 2; progress 0 gives
		// from and progress 1 gives to.
		scale.x = from.x + (to.x - from.x) * progress;
		scale.y = from.y + (to.y - from.y) * progress;
		// Z stays at 1, so depth is never scaled, and the scale composes with whatever earlier
		// animations left in the matrix.
		Matrix.scaleM(prop.getMatrix(), 0, scale.x, scale.y, 1.0f);
	}

	@Override
	protected void readOptions(NamedNodeMap attributes) throws AnimationException {
		super.readOptions(attributes);
		for (int i = 0; i < attributes.getLength(); i++) {
			Node attribute = attributes.item(i);
			// Lowercasing and then comparing with equalsIgnoreCase makes the match
			// case-insensitive. Attributes other than the four names are skipped by this loop.
			String name = attribute.getNodeName().toLowerCase(Locale.ENGLISH);
			String value = attribute.getNodeValue();
			if ("fromX".equalsIgnoreCase(name)) {
				try {
					from.x = Float.parseFloat(value);
				} catch (NumberFormatException e) {
					throw new AnimationException(AnimationException.MessageId.SCALE_BAD_FROM_X_VALUE, value);
				}
			}
			if ("fromY".equalsIgnoreCase(name)) {
				try {
					from.y = Float.parseFloat(value);
				} catch (NumberFormatException e) {
					throw new AnimationException(AnimationException.MessageId.SCALE_BAD_FROM_Y_VALUE, value);
				}
			}
			if ("toX".equalsIgnoreCase(name)) {
				try {
					to.x = Float.parseFloat(value);
				} catch (NumberFormatException e) {
					throw new AnimationException(AnimationException.MessageId.SCALE_BAD_TO_X_VALUE, value);
				}
			}
			if ("toY".equalsIgnoreCase(name)) {
				try {
					to.y = Float.parseFloat(value);
				} catch (NumberFormatException e) {
					throw new AnimationException(AnimationException.MessageId.SCALE_BAD_TO_Y_VALUE, value);
				}
			}
		}
	}

}
