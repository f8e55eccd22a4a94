/*
 * Unchecked exception thrown when a stored access token cannot be refreshed, optionally wrapping
 * the cause.
 */
package com.fendabex.peltevex.exception;

public class RefreshTokenException extends RuntimeException {
    public RefreshTokenException(String message) {
        super(message);
    }

    public RefreshTokenException(String message, Throwable cause) {
        super(message, cause);
    }
}
