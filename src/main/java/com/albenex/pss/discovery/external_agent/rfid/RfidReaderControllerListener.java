/*
 * Callbacks a reader controller uses to report that it connected, read a tag with its scan event,
 * or disconnected.
 */
package com.albenex.pss.discovery.external_agent.rfid;

import com.albenex.pss.manager.rfid.device.TouchAssignInitiator;

public interface RfidReaderControllerListener {
	
	void rfidDeviceConnected(AbstractRfidReaderController controller);

	void rfidDeviceTagDiscovered(String input, TouchAssignInitiator event);

	void rfidDeviceDisconnected(AbstractRfidReaderController controller);
}
