/*
 * Moves a property's matrix by an offset interpolated linearly between a start point and an end
 * point read from the node's attributes. Parsing happens once in the constructor, and each
 * animateProgress call applies the offset for the given progress to the matrix in place.
 */
package com.selvotro.comics.animation;

import android.graphics.PointF;
import android.opengl.Matrix;

import java.util.Locale;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class AnimationTranslate extends Animation {

	public static final String NODE_NAME = "translate";

	/**
	 * Both points default to the origin, so an omitted attribute means no movement on that axis at
	 * that end.
	 */
	private PointF from = new PointF(0.0f, 0.0f);
	private PointF to = new PointF(0.0f, 0.0f);

	public AnimationTranslate(Node node) throws AnimationException {
		super();
		readOptions(node.getAttributes());
		type = Type.TRANSLATE;
	}

	@Override
	protected void animateProgress(Property prop, float time, float progress) {
		PointF translate = new PointF();
		// With fromX 0, toX 10 and progress 0.25, the x offset is 0 + 10 × 0.25 = 2.5.
		translate.x = from.x + (to.x - from.x) * progress;
		translate.y = from.y + (to.y - from.y) * progress;
		// There is no z offset. The shift composes with what earlier matrix animations left in the
		// matrix, so their order changes the result.
		Matrix.translateM(prop.getMatrix(), 0, translate.x, translate.y, 0.0f);
	}

	@Override
	protected void readOptions(NamedNodeMap attributes) throws AnimationException {
		super.readOptions(attributes);
		for (int i = 0; i < attributes.getLength(); i++) {
			Node attribute = attributes.item(i);
			String name = attribute.getNodeName().toLowerCase(Locale.ENGLISH);
			String value = attribute.getNodeValue();
			// Names are lowercased first and then compared ignoring case, so "FROMX" and "fromx"
			// both match.
			if ("fromX".equalsIgnoreCase(name)) {
				try {
					from.x = Float.parseFloat(value);
				} catch (NumberFormatException e) {
					// A value that Float.parseFloat rejects makes the constructor throw, and the
					// exception carries the raw text.
					throw new AnimationException(AnimationException.MessageId.TRANSLATE_BAD_FROM_X_VALUE, value);
				}
			}
			if ("fromY".equalsIgnoreCase(name)) {
				try {
					from.y = Float.parseFloat(value);
				} catch (NumberFormatException e) {
					throw new AnimationException(AnimationException.MessageId.TRANSLATE_BAD_FROM_Y_VALUE, value);
				}
			}
			if ("toX".equalsIgnoreCase(name)) {
				try {
					to.x = Float.parseFloat(value);
				} catch (NumberFormatException e) {
					throw new AnimationException(AnimationException.MessageId.TRANSLATE_BAD_TO_X_VALUE, value);
				}
			}
			if ("toY".equalsIgnoreCase(name)) {
				try {
					to.y = Float.parseFloat(value);
				} catch (NumberFormatException e) {
					throw new AnimationException(AnimationException.MessageId.TRANSLATE_BAD_TO_Y_VALUE, value);
				}
			}
		}
	}
}
