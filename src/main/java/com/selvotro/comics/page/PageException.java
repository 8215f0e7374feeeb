/*
 * Checked exception for malformed page data that carries a MessageId callers can switch on. The
 * message has the form "PageException(NAME): info", so messageId must not be null.
 */
package com.selvotro.comics.page;

public class PageException extends Exception
{
	private static final long serialVersionUID = 8421151085975345388L;

	public enum MessageId
	{
		PAGE_BAD_NUMBER_VALUE,
		LAYER_BAD_WIDTH_VALUE,
		LAYER_BAD_HEIGHT_VALUE,
		LAYER_BAD_ALPHA_VALUE,
		LAYER_NO_NAME,
		LAYER_BAD_BLEND_FACTOR_VALUE,
		TEXT_NO_LANG_NODE,
		PROXYLAYER_NO_ID,
		PROXYLAYER_TARGET_NOT_FOUND,
		BUTTONLAYER_NO_NAME,
		BUTTONLAYER_NO_AREA,
		BUTTONLAYER_BAD_AREA_VALUE		
	};
	private MessageId messageId = null;
	
	/**
	 * Protected, so only this package and its subclasses raise it.
	 */
	protected PageException(MessageId messageId, String info)
	{
		super("PageException(" + messageId.name() + "): " + info);
		this.messageId = messageId;
	}
	public MessageId getMessageId()
	{
		return messageId;	
	}
}
