/*
 * Unchecked exception holding a numeric id and a message text. The two-argument constructor keeps
 * them only in its own fields, so getMessage() stays null, and the no-argument form leaves id at
 * 0.
 */
package com.syratec.voiceConfigurationService.db.exception;

@SuppressWarnings("serial")
public class NVoipBERuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private long id;
	private String messageException;

	public NVoipBERuntimeException() {
	}

	public NVoipBERuntimeException(long id, String messageException) {
		this.id = id;
		this.messageException = messageException;
	}

	public long getId() {
		return id;
	}

	public String getMessageException() {
		return messageException;
	}
}
