/*
 * A checked exception carrying only a message, which SocketIO builds from a connection error's
 * first argument.
 */
package com.brarenor.witsandroidapp.socket;

/**
 * Handed to IOCallback.onError when the connection fails.
 */
public class SocketIOException extends Exception {
    public SocketIOException(String message) {
        super(message);
    }
}
