package com.obrivio.structures;

import java.io.Serializable;

/**
 * One chat line: sender ("ME" for this device's own messages) and the text. Serializable, as
 * ChatDFragment keeps the list in its private ChatLog file.
 */
public class ChatQueue implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String sender;
	public String message;
}
