/*
 * Checked exception raised while reading animation XML. Its MessageId names the failing attribute
 * or rule, and the offending value is appended to the message.
 */
package com.selvotro.comics.animation;

/**
 * The common exception of animation library
 */
public class AnimationException extends Exception {

	private static final long serialVersionUID = 8056525972295059766L;
	
	public enum MessageId {
		BAD_START_VALUE,
		BAD_STOP_VALUE,
		BAD_DURATION_VALUE,
		BAD_REPEAT_VALUE,
		START_STOP_DURATION_COMBINED,
		
		FADE_BAD_FROM_ALPHA_VALUE,
		FADE_BAD_TO_ALPHA_VALUE,
		
		PROXY_TARGET_NOT_FOUND,
		PROXY_BAD_OFFSET_VALUE,
		PROXY_NO_TARGET,
		
		ROTATE_BAD_FROM_ANGLE_VALUE,
		ROTATE_BAD_TO_ANGLE_VALUE,
		
		SCALE_BAD_FROM_X_VALUE,
		SCALE_BAD_TO_X_VALUE,
		SCALE_BAD_FROM_Y_VALUE,
		SCALE_BAD_TO_Y_VALUE,
		
		TRANSLATE_BAD_FROM_X_VALUE,
		TRANSLATE_BAD_TO_X_VALUE,
		TRANSLATE_BAD_FROM_Y_VALUE,
		TRANSLATE_BAD_TO_Y_VALUE
	}

	private MessageId messageId;
	
	protected AnimationException(MessageId messageId, String message) {
		// The enum name is kept in the text as well, so a logged message alone shows the error
		// kind while getMessageId serves code that branches on it.
		super("AnimationException("+messageId.name()+"): "+message);
		this.messageId = messageId;
	}
	
	public MessageId getMessageId() {
		return messageId;
	}
}
