package com.lanvono.util.exceptions;

public class AuthenticationException extends GenericException {
}
