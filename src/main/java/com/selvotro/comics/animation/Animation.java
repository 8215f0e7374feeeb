package com.selvotro.comics.animation;

import android.util.FloatMath;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Describes general animation node. <p>
 * 
 * Contains a map of all animation elements, indexed by its ID
 */
public abstract class Animation {
	
	/** Property of the animation */
	public static class Property {
		/** Transformation matrix */
		private float matrix[] = {
				1f, 0f, 0f, 0f,
				0f, 1f, 0f, 0f,
				0f, 0f, 1f, 0f,
				0f, 0f, 0f, 1f,
		};
		
		/** Alpha channel */
		private float alpha = 1f;
		
		/**
		 * Identity 4x4 in the layout used by android.opengl.Matrix. The live array is returned, so
		 * callers transform it in place.
		 */
		public float[] getMatrix() {
			return matrix;
		}
		
		public float getAlpha() {
			return alpha;
		}
		
		public void setAlpha(float alpha) {
			this.alpha = alpha;
		}
	}
	
	/** Animation types */
	public enum Type {
		UNDEFINED, PROXY, COMBINE, TRANSLATE, ROTATE, SCALE, FADE
	}
	
	
	/**
	 * Static registry shared by all parsed animations. A repeated id overwrites the earlier entry.
	 */
	protected static Map<String, Animation> indexedAnimations = new HashMap<String, Animation>();
	
	
	/** Returns the animation from the map by its ID, NULL if not found */
	protected static Animation getAnimationById(String id) {
		return indexedAnimations.get(id);
	}

	
	
	protected String id = "";
	/**
	 * Infinite start/stop mean an open time window; a NaN duration selects window mode instead of
	 * cycle mode.
	 */
	protected float start = Float.NEGATIVE_INFINITY;
	protected float stop = Float.POSITIVE_INFINITY;
	protected float duration = Float.NaN;
	protected int repeat = 0;
	protected Type type = Type.UNDEFINED;
	
	
	/**
	 * Calculates and applies animation
	 * @param prop The property object
	 * @param time The elapsed time
	 */
	protected void animate(Property prop, float time) {
		// Cycle mode: duration 2, time 5 gives temp 2.5, count 2, progress 0.5. repeat 0 loops
		// forever; repeat 3 applies only cycles 0 to 2.
		if(!Float.isNaN(duration)) {
			/* Animation with defined duration */
			float temp = time / duration;
			float count = FloatMath.floor(temp);
			
			if(repeat == 0 || (int)count < repeat) {
				animateProgress(prop, time, temp - count);
			}
		} else {
			/* Animation with defined start/stop time */
			if(time < start) return;
			// The active window is [start, stop).
			if(time >= stop) return;
			
			// With both ends finite, start 1, stop 3 and time 2 give progress 0.5. With either end
			// open, progress is fixed at 1, the end value.
			if(!Float.isInfinite(start) && !Float.isInfinite(stop)) {
				float range = stop - start;
				float time_value = time - start;
				
				animateProgress(prop, time, time_value / range);
			} else {
				animateProgress(prop, time, 1f);
			}
		}
	}
	
	/** Returns the animation type (without incapsulated ones) */
	public Type getType() {
		return type;
	}
	
	/**
	 * Calculates the animation at given parameters
	 * @param prop The property object
	 * @param time The elapsed time
	 * @param progress The progress value of the animation between 0 and 1
	 */
	protected abstract void animateProgress(Property prop, float time, float progress);

	/** Reads the options of this node from XML and prepares data to animation */
	protected void readOptions(NamedNodeMap attributes) throws AnimationException {

		for (int i = 0; i < attributes.getLength(); i++) {
			Node attribute = attributes.item(i);
			// Names are lowercased and compared case-insensitively, so attribute case never
			// matters.
			String name = attribute.getNodeName().toLowerCase(Locale.ENGLISH);
			String value = attribute.getNodeValue();

			if ("id".equalsIgnoreCase(name)) {
				id = value;
			}
			
			if ("start".equalsIgnoreCase(name)) {
				try {
					start = Float.parseFloat(value);
				} catch(NumberFormatException e) {
					throw new AnimationException(AnimationException.MessageId.BAD_START_VALUE, value);
				}
			}
			
			if ("stop".equalsIgnoreCase(name)) {
				try {
					stop = Float.parseFloat(value);
				} catch(NumberFormatException e) {
					throw new AnimationException(AnimationException.MessageId.BAD_STOP_VALUE, value);
				}
			}
			
			if ("duration".equalsIgnoreCase(name)) {
				try {
					duration = Float.parseFloat(value);
				} catch(NumberFormatException e) {
					throw new AnimationException(AnimationException.MessageId.BAD_DURATION_VALUE, value);
				}
			}
			
			if ("repeat".equalsIgnoreCase(name)) {
				try {
					repeat = Integer.parseInt(value);
				} catch(NumberFormatException e) {
					throw new AnimationException(AnimationException.MessageId.BAD_REPEAT_VALUE, value);
				}
			}

		}
		
		// Setting start or stop together with duration is rejected.
		boolean isStartStop = !(Float.isInfinite(start) && Float.isInfinite(stop));
		boolean isDuration = !Float.isNaN(duration);
		
		if(isStartStop && isDuration) {
			throw new AnimationException(AnimationException.MessageId.START_STOP_DURATION_COMBINED, "");
		}
		
		// Registered only after validation and only with a non-empty id, so later proxies can
		// refer to it.
		if(id.length() > 0) indexedAnimations.put(id, this);
	}

}
