package com.moyosoft.connector.com;

/**
 * <p>Stand-in for the Java Outlook Connector (Windows COM library, not served by any package
 * registry), holding only what {@code com.lanvono.util.MailOutlook} uses. It answers as a machine
 * without Outlook: {@code new Outlook()} throws {@link com.moyosoft.connector.exception.LibraryNotFoundException}.</p>
 * <p>Error of a COM call.</p>
 */
public class ComponentObjectModelException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * @param message Error message
	 */
	public ComponentObjectModelException(String message) {
		super(message);
	}
}
