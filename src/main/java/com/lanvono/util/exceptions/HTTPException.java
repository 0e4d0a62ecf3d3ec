package com.lanvono.util.exceptions;

public class HTTPException extends GenericException {
}
