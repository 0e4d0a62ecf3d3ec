package com.lanvono.util.exceptions;

import com.lanvono.util.Message;

/**
 * Script exception.
 */
public class ScriptException extends GenericException {
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * @param message The message
	 */
	public ScriptException(String message) {
		super(message);
	}
	/**
	 * Constructor
	 * @param message The exception message
	 */
	public ScriptException(Message message) {
		super(message);
	}
	/**
	 * Constructor
	 * @param e The previous exception
	 */
	public ScriptException(Throwable e) {
		// Only the cause is kept. getMessages() and getFullMessage() return null for this
		// constructor.
		super(e);
	}
}
