/*
 * Exception for the comic viewer's loading errors, tagged with a MessageId so callers can tell the
 * cause apart. fromException wraps another exception into a one-string summary.
 */
package com.selvotro.comics;

public class ComicsException extends Exception {
	private static final long serialVersionUID = 1079315789734987255L;
	public enum MessageId { 
		DEFAULT_EXCEPTION,
		DRAWABLE_RESOURCE_NOT_FOUND,
		DOWNLOAD_LINK_NULL_OR_EMPTY,
		XML_LOADING_FAILED,
		COMICS_NO_COMICS_NODE,
		COMICS_BAD_ATTRIBUTE_VALUE,
		COMICS_NO_NATIVE_RESOLUTION,
		COMICS_NO_DOWNLOAD_NODE,
		MUSIC_RESOURCE_NOT_FOUND,
		MUSIC_CANT_BE_INITIALIZED,
		MUSIC_NO_NAME_VALUE
	}

	private MessageId messageId;
	
	protected ComicsException(MessageId messageId, String message) {
		// The text reads "ComicsException(NAME): message"; for example, MUSIC_NO_NAME_VALUE with
		// an empty message becomes "ComicsException(MUSIC_NO_NAME_VALUE): ".
		super("ComicsException(" + messageId.name() + "): " + message);
		this.messageId = messageId;
	}
	
	protected static ComicsException fromException(MessageId messageId, Exception ioException) {
		String msg = ioException.getMessage();
		if (msg == null) {
			msg = "<no message>";
		}
		String stack = "";
		StackTraceElement[] elements = ioException.getStackTrace();
		// Keeps at most the top five frames, joined by " <- ", so the message stays short enough
		// to log.
		for (int i = 0; i < Math.min(elements.length, 5); i++) {
			if (i != 0) {
				stack += " <- ";
			}
			stack += elements[i].toString();
		}
		return new ComicsException(messageId, ioException.toString() + "\n" + stack + "\n" + msg);
	}
	
	public MessageId getMessageId() {
		return messageId;
	}
}
