/*
 * Checked KWP exception signalling a busy client, adding nothing beyond KwpException's message and
 * optional details map.
 */
package se.galvilor.stoneridge.protocols;

import java.util.Map;

/**
 * Signals that the KWP client is busy.
 * 
 */
public class KwpClientBusyException extends KwpException
{
	private static final long serialVersionUID = 6347154777772215697L;

	public KwpClientBusyException()
	{
		// Passes a null message, so the details map stays null.
		this(null);
	}

	public KwpClientBusyException(String detailMessage, Map<String, Object> details)
	{
		super(detailMessage, details);
	}

	public KwpClientBusyException(String detailMessage)
	{
		super(detailMessage);
	}
}
