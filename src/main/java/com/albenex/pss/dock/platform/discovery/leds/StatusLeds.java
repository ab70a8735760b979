package com.albenex.pss.dock.platform.discovery.leds;

import com.albenex.pss.dock.platform.util.Log;

/**
 * The status LEDs a platform provides.
 */
public class StatusLeds {
    private static final Log LOG = Log.makeLog();

    public enum Mode {
        off,
        on,
        blinkSlow,
        blinkFast
    }

    /**
     * One LED. A mode is passed to apply() only when it differs from the current one.
     */
    public abstract static class AbstractLed {
        protected final LedType type;
        private Mode mode;

        protected AbstractLed(LedType type) {
            this.type = type;
        }

        public synchronized void set(Mode mode) {
            if (mode != this.mode) {
                this.mode = mode;
                apply(mode);
            }
        }

        protected abstract void apply(Mode mode);
    }

    /**
     * An LED with no hardware behind it: changes are only logged.
     */
    public static class DummyLed extends AbstractLed {

        public DummyLed(LedType type) {
            super(type);
        }

        @Override
        protected void apply(Mode mode) {
            LOG.debug("LED %s: %s", type, mode);
        }
    }
}
