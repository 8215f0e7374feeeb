/*
 * Rotation node that turns the shared property matrix about the z axis. The angle in degrees is
 * interpolated from fromAngle to toAngle using progress from the base timing.
 */
package com.selvotro.comics.animation;

import android.opengl.Matrix;

import java.util.Locale;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The rotating animation node
 */
public class AnimationRotate extends Animation {
	
	public static final String NODE_NAME = "rotate";

	private float from = 0f;
	/**
	 * Both angles default to 0, so without attributes the node adds no rotation.
	 */
	private float to = 0f;
	
	public AnimationRotate(Node node) throws AnimationException {
		readOptions(node.getAttributes());
		type = Type.ROTATE;
	}

	@Override
	protected void animateProgress(Property prop, float time, float progress) {
		float rotate = from + (to - from) * progress;
        // rotateM multiplies the rotation into the existing matrix in place, so it stacks on
        // transforms already applied. From 0 to 90 at progress 0.5 adds 45 degrees.
        Matrix.rotateM(prop.getMatrix(), 0, rotate, 0, 0, 1);
	}

	@Override
	protected void readOptions(NamedNodeMap attributes) throws AnimationException {
		super.readOptions(attributes);

		for (int i = 0; i < attributes.getLength(); i++) {
			Node attribute = attributes.item(i);
			String name = attribute.getNodeName().toLowerCase(Locale.ENGLISH);
			String value = attribute.getNodeValue();

			if ("fromAngle".equalsIgnoreCase(name)) {
				try {
					from = Float.parseFloat(value);
				} catch(NumberFormatException e) {
					throw new AnimationException(AnimationException.MessageId.ROTATE_BAD_FROM_ANGLE_VALUE, value);
				}
			}
			if ("toAngle".equalsIgnoreCase(name)) {
				try {
					to = Float.parseFloat(value);
				} catch(NumberFormatException e) {
					throw new AnimationException(AnimationException.MessageId.ROTATE_BAD_TO_ANGLE_VALUE, value);
				}
			}
		}
		
	}
	
}
