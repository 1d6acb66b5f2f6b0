/*
 * A reportable error: a message for logs and an int code that listeners receive as their status.
 */
package com.jalreza.common;

public interface BellevioErrorCode {
    String getMessage();

    int getIntCode();
}
