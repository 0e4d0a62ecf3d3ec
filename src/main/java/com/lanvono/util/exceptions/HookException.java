package com.lanvono.util.exceptions;

/**
 * Hook exception.
 */
public class HookException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * @param hook The hook name
	 * @param t The exception to wrap
	 */
	public HookException(String hook, Throwable t) {
		// Not a GenericException, so there is no message list or Grant translation. Hook "foo"
		// gives "Exception in foo hook".
		super("Exception in " + hook + " hook", t);
	}
	/**
	 * Constructor
	 * @param message The exception message
	 */
	public HookException(String message) {
		super(message);
	}
	/**
	 * Constructor
	 * @param t The underlying exception
	 */
	public HookException(Throwable t) {
		super(t);
	}
}
