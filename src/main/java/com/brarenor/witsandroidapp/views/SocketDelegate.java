/*
 * Listener with separate success and failure callbacks; success carries an event and a message.
 */
package com.brarenor.witsandroidapp.views;

public interface SocketDelegate {
    public void callbackSuccess(String event, String message);
    public void callbackFailure();
}
