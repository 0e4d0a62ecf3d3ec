package com.lanvono.util.exceptions;

import java.net.HttpURLConnection;

/**
 * Exception for an HTTP call answered with an error status.
 */
public class HTTPException extends GenericException {
	private static final long serialVersionUID = 1L;

	/** HTTP status of the response */
	private int m_status = 0;

	/**
	 * Constructor
	 * @param status The HTTP status
	 * @param message The exception message (the error response)
	 */
	public HTTPException(int status, String message) {
		super(message);
		m_status = status;
	}

	/**
	 * HTTP status
	 * @return The HTTP status of the response
	 */
	public int getStatus() {
		return m_status;
	}

	/**
	 * Is the status 401 (unauthorized)?
	 * @return true if unauthorized
	 */
	public boolean isUnauthorized() {
		return m_status == HttpURLConnection.HTTP_UNAUTHORIZED;
	}

	/**
	 * Is the status 403 (forbidden)?
	 * @return true if forbidden
	 */
	public boolean isForbidden() {
		return m_status == HttpURLConnection.HTTP_FORBIDDEN;
	}
}
