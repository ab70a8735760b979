/*
 * Adapts a TWN4 reader to the controller interface by handing nearly all device work to a
 * TWN4RfidReaderControllerDelegate, which talks over the channel and runs on the given executor.
 * The constructor builds the delegate disabled, with default mode and dump level, sends the
 * initial requests and reports the connection. Incoming messages and controller verdicts are
 * forwarded to the delegate, and tags it finds come back through tagDiscovered. setConfig resends
 * mode, key and frequency masks only when they differ from what was last applied.
 */
package com.albenex.pss.discovery.external_agent.rfid;

import com.albenex.pss.dock.platform.discovery.util.StringUtil;
import com.albenex.pss.dock.platform.util.Log;
import com.albenex.pss.manager.rfid.RfidMaskUtil;
import com.albenex.pss.manager.rfid.RfidMaskUtil.FrequencyMasks;
import com.albenex.pss.manager.rfid.RfidMode;
import com.albenex.pss.manager.rfid.adto.RfidReaderConfigAdto;
import com.albenex.pss.manager.rfid.device.TWN4RfidReaderControllerDelegate;
import com.albenex.pss.manager.rfid.twn4.TWN4Util;

import java.util.ArrayList;
import java.util.concurrent.ScheduledExecutorService;

import pss.io.netty.channel.Channel;

public class TWN4RfidReaderController extends AbstractRfidReaderController {

    private static final int DEFAULT_DUMP_LEVEL = 1;

    private static final Log LOG = Log.makeLog();

    private final TWN4RfidReaderControllerDelegate delegate;

    /**
     * Last masks sent to the delegate; they start with the same values passed to
     * sendInitialRequests, so masksChanged can skip resending unchanged masks.
     */
    private String lowFrequencyMask  = "FFFFFFFF";

    private String highFrequencyMask = "FFFFFFFF";

    public TWN4RfidReaderController(RfidReaderControllerListener listener, Channel channel,
                                    ScheduledExecutorService executor) {
        super(channel, listener);
        delegate = TWN4RfidReaderControllerDelegate.builder()
                .withExecutorAs(executor)
                .withModeAs(RfidMode.mode0)
                .runningThisOperationWhenTagDiscovered(id -> tagDiscovered(id))
                .withChannelAs(channel)
                .withDumpLevelAs(DEFAULT_DUMP_LEVEL)
                .withEnabledAs(false)
                .withPerTypeConfigAs(new ArrayList<>()).build();
        delegate.sendInitialRequests("FFFFFFFF", "FFFFFFFF");
        listener.rfidDeviceConnected(this);
    }

    @Override
    public void messageReceived(String message) {
        delegate.messageReceived(message);
    }

    @Override
    public void success() {
        delegate.success();
    }

    @Override
    public void failure() {
        delegate.failure();
    }

    @Override
    public void deviceDisconnected() {
        // Disables the delegate before the base clears the current event and notifies the
        // listener.
        delegate.disable();
        super.deviceDisconnected();
    }

    @Override
    public void awaitTag() {
        delegate.awaitTag();
    }

    @Override
    public void shortSuccess() {
        delegate.shortSuccess();
    }

    @Override
    public void enableDevice(boolean flag) {
        // enable() is called for both flag values; the flag only decides between waiting for a tag
        // and turning the LEDs off and then blinking them.
        delegate.enable();
        if (flag) {
            awaitTag();
        } else {
            delegate.request(TWN4Util.Request.LEDS_OFF, TWN4Util.Request.LEDS_BLINK);
        }
    }

    @Override
    public void setConfig(RfidReaderConfigAdto rfidConfig) {
        synchronized (this) {
            // Ignoring legacy settings clears mode and key; otherwise they are resent only when
            // either differs from what the delegate holds.
            if (rfidConfig.ignoreLegacyModeSettings) {
                delegate.setModeAndKey(null, null);
            } else if (modeChanged(rfidConfig) || keyChanged(rfidConfig)) {
                delegate.setModeAndKey(RfidMode.forValue(rfidConfig.mode), rfidConfig.key);
            }
            // Masks come from the tag-type mappings only when legacy settings are ignored and
            // mappings exist; otherwise the config's own low and high masks are used.
            FrequencyMasks masks = rfidConfig.ignoreLegacyModeSettings && !rfidConfig.rfidTagTypeMappings.isEmpty()
                    ? RfidMaskUtil.deriveFromTypeConfig(rfidConfig.rfidTagTypeMappings)
                    : new FrequencyMasks(rfidConfig.lowFrequencyMask, rfidConfig.highFrequencyMask);
            if (masksChanged(masks)) {
                lowFrequencyMask  = masks.low();
                highFrequencyMask = masks.high();
                delegate.setMasks(masks.low(), masks.high());
            }
            // Dump level and type mappings are passed on every call, whether they changed or not.
            delegate.setDumpLevel(rfidConfig.dumpLevel);
            delegate.setNewTypeConfig(rfidConfig.rfidTagTypeMappings);
        }
    }

    private boolean masksChanged(FrequencyMasks masks) {
        return !StringUtil.areEqual(lowFrequencyMask, masks.low()) || !StringUtil.areEqual(highFrequencyMask, masks.high());
    }

    private boolean keyChanged(RfidReaderConfigAdto rfidConfig) {
        return !StringUtil.areEqual(rfidConfig.key, delegate.getKey());
    }

    private boolean modeChanged(RfidReaderConfigAdto rfidConfig) {
        return !RfidMode.forValue(rfidConfig.mode).equals(delegate.getMode());
    }

}
