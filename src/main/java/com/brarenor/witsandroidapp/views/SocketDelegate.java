package com.brarenor.witsandroidapp.views;

public interface SocketDelegate {
    public void callbackSuccess(String viewType, String message);
    public void callbackFailure();
}
