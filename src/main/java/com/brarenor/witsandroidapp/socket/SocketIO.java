/*
 * Wraps an io.socket Socket built for one url and turns its events into calls on a single
 * IOCallback. The constructor only registers listeners; nothing is sent until connect(), and emit
 * and disconnect pass straight through to the socket. Each incoming event is split into its name,
 * its data and an optional acknowledgement, so the callback never sees the library's Ack type.
 */
package com.brarenor.witsandroidapp.socket;

import org.json.JSONObject;

import java.net.URISyntaxException;
import java.util.Arrays;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

/**
 * A socket.io connection that reports everything to one IOCallback: connecting, errors,
 * disconnecting, "message" packets (text or JSON) and every other event with its arguments. The
 * transport is io.socket's client; callbacks arrive on its thread.
 */
public class SocketIO {
    private final Socket socket;

    public SocketIO(String url, final IOCallback callback) throws URISyntaxException {
        socket = IO.socket(url);
        socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                callback.onConnect();
            }
        });
        socket.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // The first argument becomes the exception's text; with no arguments, a fixed
                // message is used.
                callback.onError(new SocketIOException(args.length > 0 ? String.valueOf(args[0]) : "connect error"));
            }
        });
        socket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                callback.onDisconnect();
            }
        });
        socket.onAnyIncoming(new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                String event = (String) args[0];
                // Example: an incoming ("answer", {json}, ack) gives event "answer" and data
                // [{json}, ack] before the ack is split off.
                Object[] data = Arrays.copyOfRange(args, 1, args.length);
                IOAcknowledge ack = acknowledge(data);
                // Drops the trailing Ack so handlers get only the payload; in the example, data
                // becomes [{json}].
                if (ack != null)
                    data = Arrays.copyOf(data, data.length - 1);
                if ("message".equals(event) && data.length > 0 && data[0] instanceof JSONObject) {
                    callback.onMessage((JSONObject) data[0], ack);
                } else if ("message".equals(event) && data.length > 0) {
                    // Any other first value of a "message" becomes text through String.valueOf. A
                    // "message" with no data at all falls through to on() below.
                    callback.onMessage(String.valueOf(data[0]), ack);
                } else {
                    callback.on(event, ack, data);
                }
            }
        });
    }

    private static IOAcknowledge acknowledge(Object[] data) {
        if (data.length == 0 || !(data[data.length - 1] instanceof Ack))
            return null;
        final Ack ack = (Ack) data[data.length - 1];
        return new IOAcknowledge() {
            @Override
            public void ack(Object... args) {
                ack.call(args);
            }
        };
    }

    public void connect() {
        socket.connect();
    }

    public boolean isConnected() {
        return socket.connected();
    }

    public void emit(String event, Object... args) {
        socket.emit(event, args);
    }

    public void disconnect() {
        socket.disconnect();
    }
}
