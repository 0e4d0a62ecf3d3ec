package com.lanvono.util.exceptions;

/**
 * Exception related to reaching the maximum number of users.
 */
public class MaxUsersReachedException extends GenericException {
	/**
	 * Only the implicit no-arg constructor exists, so every message field is null.
	 */
	private static final long serialVersionUID = 1L;
}
