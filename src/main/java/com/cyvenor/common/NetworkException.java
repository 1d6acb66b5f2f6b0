package com.cyvenor.common;

/**
 * Thrown when the SDK's server can't be reached.
 */
public class NetworkException extends Exception {
    private static final long serialVersionUID = 1L;

    public NetworkException(String message) {
        super(message);
    }
}
