package com.lanvono.util.exceptions;

/**
 * Exception for Java compilation error.
 */
public class JavaCompilationException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * @param message The exception message
	 */
	public JavaCompilationException(String message) {
		// Extends Exception directly, so it has no message list and is not caught as
		// GenericException.
		super(message);
	}
	/**
	 * Constructor
	 * @param t The underlying exception
	 */
	public JavaCompilationException(Throwable t) {
		super(t);
	}
}
