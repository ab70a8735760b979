/*
 * Base class for RFID reader controllers bound to a Netty channel. It passes connect, tag and
 * disconnect notices to a listener and holds the scan event for the tag being handled.
 * tagDiscovered creates a fresh ScanEvent and hands it to the listener, and deviceDisconnected
 * drops that event before reporting the loss.
 */
package com.albenex.pss.discovery.external_agent.rfid;

import com.albenex.pss.manager.rfid.ScanEvent;
import com.albenex.pss.manager.rfid.adto.RfidReaderConfigAdto;
import com.albenex.pss.manager.rfid.device.Controller;
import com.albenex.pss.manager.rfid.device.RfidReaderController;

import pss.io.netty.channel.Channel;

public abstract class AbstractRfidReaderController implements RfidReaderController<Controller> {

    protected Channel channel;

    private RfidReaderControllerListener listener;

    /**
     * Replaced on each tag and cleared on disconnect, so getCurrentEvent returns null before the
     * first tag and after a disconnect.
     */
    private ScanEvent<RfidReaderController<Controller>, Controller> currentEvent;

    protected AbstractRfidReaderController(Channel channel, RfidReaderControllerListener listener) {
        this.channel = channel;
        this.listener = listener;
    }

    @Override
    public ScanEvent<RfidReaderController<Controller>, Controller> getCurrentEvent() {
        return currentEvent;
    }

    @Override
    public void setCurrentEvent(ScanEvent<RfidReaderController<Controller>, Controller> event) {
        this.currentEvent = event;
    }


    protected void started() {
        listener.rfidDeviceConnected(this);
    }

    @Override
    public void shutdown() {
        channel.close();
    }

    @Override
    public void tagDiscovered(String input) {
        this.currentEvent = new ScanEvent<>(this);
        this.listener.rfidDeviceTagDiscovered(input, currentEvent);
    }

    @Override
    public void deviceDisconnected() {
        this.currentEvent = null;
        this.listener.rfidDeviceDisconnected(this);
    }

    public abstract void enableDevice(boolean flag);

    public abstract void setConfig(RfidReaderConfigAdto rfidConfig);



}
