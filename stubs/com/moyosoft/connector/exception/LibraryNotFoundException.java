package com.moyosoft.connector.exception;

/**
 * <p>Stand-in for the Java Outlook Connector (Windows COM library, not served by any package
 * registry), holding only what {@code com.lanvono.util.MailOutlook} uses. It answers as a machine
 * without Outlook: {@code new Outlook()} throws {@link com.moyosoft.connector.exception.LibraryNotFoundException}.</p>
 * <p>The native library that reaches Outlook can't be loaded.</p>
 */
public class LibraryNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * @param message Error message
	 */
	public LibraryNotFoundException(String message) {
		super(message);
	}
}
