/*
 * Keeps one SocketIO connection for the process and acts as its callback. connectSocket builds the
 * socket with this object as listener, and emitSocketEvent sends through it. Every library
 * callback is re-posted to the main looper and handed to whichever delegate is set at that moment.
 * Screens should therefore call setDelegate before connecting if they want the first events.
 * disconnectSocketOnLogout drops the socket and marks the drop as asked for, so that onDisconnect
 * stays quiet.
 */
package com.brarenor.witsandroidapp.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.brarenor.witsandroidapp.socket.IOAcknowledge;
import com.brarenor.witsandroidapp.socket.IOCallback;
import com.brarenor.witsandroidapp.socket.SocketIO;
import com.brarenor.witsandroidapp.socket.SocketIOException;
import com.brarenor.witsandroidapp.views.SocketDelegate;
import com.brarenor.witsandroidapp.web.WitsAPIController;

import org.json.JSONObject;

import java.net.URISyntaxException;

/**
 * The one socket.io connection to the match server, shared by the search and game screens. Each
 * event reaches the current delegate on the main thread as (event, first argument as text); a
 * failed connection or one that drops without being asked to reaches it as a failure.
 */
public class SocketIOManager implements IOCallback {
    /**
     * Created on the first getInstance call and kept afterwards; the Context argument is never
     * used.
     */
    private static SocketIOManager instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SocketIO socket;
    /**
     * Read when a posted runnable runs, not when the event arrives, so an event that is queued
     * while screens swap delegates goes to the newer screen.
     */
    private SocketDelegate delegate;
    /**
     * Set only by disconnectSocketOnLogout and cleared by connectSocket, which is how onDisconnect
     * tells a requested drop from a lost connection.
     */
    private boolean disconnectRequested;

    public static SocketIOManager getInstance(Context context) {
        if (instance == null)
            instance = new SocketIOManager();
        return instance;
    }

    public void setDelegate(SocketDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * True when the socket is already connected; otherwise it starts connecting, and the server's
     * "connected" event follows.
     */
    public boolean connectSocket(Context context) {
        // An existing but unconnected socket is reused and connect is called on it again, rather
        // than building a new one.
        if (socket != null && socket.isConnected())
            return true;
        try {
            if (socket == null)
                socket = new SocketIO(WitsAPIController.serverUrl("http://game-server.example:3000"), this);
            // Cleared before connecting, so that a later drop of this connection is reported as a
            // failure even after an earlier logout.
            disconnectRequested = false;
            socket.connect();
        } catch (URISyntaxException e) {
            // A malformed URL reaches the delegate as an ordinary failure, and the method still
            // returns false.
            onError(new SocketIOException(e.getMessage()));
        }
        return false;
    }

    public void emitSocketEvent(String event, JSONObject data) {
        Log.i("WITS", "emit " + event + " : " + data);
        // Before the first connect or after logout the socket is null, so the event is logged but
        // not sent.
        if (socket != null)
            socket.emit(event, data);
    }

    public void disconnectSocketOnLogout() {
        if (socket != null) {
            disconnectRequested = true;
            socket.disconnect();
            // Dropping the reference makes the next connectSocket build a fresh SocketIO instead
            // of reconnecting the old one.
            socket = null;
        }
    }

    @Override
    public void onConnect() {
    }

    @Override
    public void onMessage(String data, IOAcknowledge ack) {
        on("message", ack, data);
    }

    @Override
    public void onMessage(JSONObject json, IOAcknowledge ack) {
        on("message", ack, json);
    }

    @Override
    public void on(final String event, IOAcknowledge ack, final Object... args) {
        // Library callbacks arrive off the main thread. For example, on("turn", ack, {"a":1})
        // becomes callbackSuccess("turn", "{\"a\":1}") on the main thread, and an event with no
        // arguments passes "". The ack is never used.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null)
                    delegate.callbackSuccess(event, args.length > 0 ? String.valueOf(args[0]) : "");
            }
        });
    }

    @Override
    public void onError(SocketIOException socketIOException) {
        Log.w("WITS", "socket failure", socketIOException);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null)
                    delegate.callbackFailure();
            }
        });
    }

    @Override
    public void onDisconnect() {
        // A drop the app did not ask for is passed on as an error, so the delegate's
        // callbackFailure runs.
        if (!disconnectRequested)
            onError(new SocketIOException("disconnected"));
    }
}
