// Stands in for the maker's RFID library (com.albenex.pss.manager.rfid), which no registry serves.
package com.albenex.pss.manager.rfid.device;

import com.albenex.pss.manager.rfid.RfidMode;
import com.albenex.pss.manager.rfid.adto.RfidReaderConfigAdto.RfidTagTypeMapping;
import com.albenex.pss.manager.rfid.twn4.TWN4Util.Request;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import pss.io.netty.channel.Channel;

/**
 * Speaks to a TWN4 reader app over the channel. Each request is one line ended by CR:
 * a {@link Request} name, {@code MODE <mode|-> <key|->}, {@code MASKS <low> <high>},
 * {@code DUMP <level>} or {@code TYPES <H|L><type>,...|->}. The reader reports a tag found after
 * SEARCH as the line {@code TAG <id>}; its other lines are ignored.
 */
public class TWN4RfidReaderControllerDelegate {

    private static final long FAIL_DELAY_MS = 5000;

    private final ScheduledExecutorService executor;
    private final Consumer<String> onTag;
    private final Channel channel;
    private RfidMode mode;
    private String key;
    private int dumpLevel;
    private List<RfidTagTypeMapping> typeConfig;
    private boolean enabled;
    private boolean searching;

    private TWN4RfidReaderControllerDelegate(Builder builder) {
        executor = builder.executor;
        onTag = builder.onTag;
        channel = builder.channel;
        mode = builder.mode;
        dumpLevel = builder.dumpLevel;
        typeConfig = builder.typeConfig;
        enabled = builder.enabled;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Sends the mode, the given masks, the dump level and the type config.
     */
    public synchronized void sendInitialRequests(String lowFrequencyMask, String highFrequencyMask) {
        setModeAndKey(mode, key);
        setMasks(lowFrequencyMask, highFrequencyMask);
        setDumpLevel(dumpLevel);
        setNewTypeConfig(typeConfig);
    }

    public void messageReceived(String message) {
        synchronized (this) {
            if (!enabled || !searching || !message.startsWith("TAG ")) {
                return;
            }
            searching = false;
        }
        onTag.accept(message.substring(4).trim());
    }

    public void success() {
        request(Request.LEDS_SUCCESS, Request.BEEP_SUCCESS);
    }

    /**
     * Signals the failure, then looks for the next tag after a pause.
     */
    public void failure() {
        request(Request.LEDS_FAIL, Request.BEEP_FAIL);
        executor.schedule(this::awaitTag, FAIL_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    public synchronized void awaitTag() {
        if (enabled) {
            request(Request.LEDS_READY, Request.SEARCH);
        }
    }

    public void shortSuccess() {
        request(Request.BEEP_SHORT, Request.SEARCH);
    }

    public synchronized void enable() {
        enabled = true;
    }

    public synchronized void disable() {
        enabled = false;
        searching = false;
    }

    public synchronized void request(Request... requests) {
        for (Request request : requests) {
            write(request.name());
            searching = request == Request.SEARCH;
        }
    }

    /**
     * A null mode leaves the choice to the type config.
     */
    public synchronized void setModeAndKey(RfidMode mode, String key) {
        this.mode = mode;
        this.key = key;
        write("MODE " + (mode == null ? "-" : mode.name()) + " " + (key == null ? "-" : key));
    }

    public synchronized void setMasks(String lowFrequencyMask, String highFrequencyMask) {
        write("MASKS " + lowFrequencyMask + " " + highFrequencyMask);
    }

    public synchronized void setDumpLevel(int dumpLevel) {
        this.dumpLevel = dumpLevel;
        write("DUMP " + dumpLevel);
    }

    public synchronized void setNewTypeConfig(List<RfidTagTypeMapping> typeConfig) {
        this.typeConfig = typeConfig;
        write("TYPES " + (typeConfig.isEmpty() ? "-" : typeConfig.stream()
                .map(m -> (m.highFrequency ? "H" : "L") + m.tagType).collect(Collectors.joining(","))));
    }

    public synchronized String getKey() {
        return key;
    }

    public synchronized RfidMode getMode() {
        return mode;
    }

    private void write(String line) {
        channel.writeAndFlush(line + "\r");
    }

    public static class Builder {
        private ScheduledExecutorService executor;
        private Consumer<String> onTag;
        private Channel channel;
        private RfidMode mode;
        private int dumpLevel;
        private List<RfidTagTypeMapping> typeConfig;
        private boolean enabled;

        public Builder withExecutorAs(ScheduledExecutorService executor) {
            this.executor = executor;
            return this;
        }

        public Builder withModeAs(RfidMode mode) {
            this.mode = mode;
            return this;
        }

        public Builder runningThisOperationWhenTagDiscovered(Consumer<String> onTag) {
            this.onTag = onTag;
            return this;
        }

        public Builder withChannelAs(Channel channel) {
            this.channel = channel;
            return this;
        }

        public Builder withDumpLevelAs(int dumpLevel) {
            this.dumpLevel = dumpLevel;
            return this;
        }

        public Builder withEnabledAs(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder withPerTypeConfigAs(List<RfidTagTypeMapping> typeConfig) {
            this.typeConfig = typeConfig;
            return this;
        }

        public TWN4RfidReaderControllerDelegate build() {
            return new TWN4RfidReaderControllerDelegate(this);
        }
    }
}
