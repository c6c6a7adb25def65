package com.brarenor.witsandroidapp.socket;

import org.json.JSONObject;

/**
 * One object receives every connection event. Plain-text and JSON messages arrive through
 * different onMessage overloads, so implementations must handle both.
 */
public interface IOCallback {

	/**
	 * Fire when connect.
	 */
	public void onConnect();

	/**
	 * Fire when a message reaches from server.
	 */
	public void onMessage(String data, IOAcknowledge ack);

	/**
	 * Fire when a json message reaches from server.
	 */
	public void onMessage(JSONObject json, IOAcknowledge ack);

	/**
	 * Fire when a message with an event reaches from server.
	 * 
	 * @param event event name
	 * @param ack acknowledge object
	 */
	public void on(String event, IOAcknowledge ack, Object... args);

	/**
	 * Fire when error occur in connection.
	 */
	public void onError(SocketIOException socketIOException);

	/**
	 * Fire when disconnect from server.
	 */
	public void onDisconnect();
}
