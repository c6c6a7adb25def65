/*
 * Callback run when the server acknowledges, receiving any reply arguments.
 */
package com.brarenor.witsandroidapp.socket;

public interface IOAcknowledge {
	
	/**
	 * server acknowledge.
	 */
	public void ack(Object... args);
}
