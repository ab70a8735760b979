package com.albenex.pss.discovery.external_agent;

import com.albenex.pss.dock.platform.discovery.platform.Systemd;
import com.albenex.pss.dock.platform.discovery.util.OsUtil;
import com.albenex.pss.dock.platform.util.Log;

public class AgentServerTime {
    private static final Log LOG = Log.makeLog();

    private static final long offset_threshold_ms = 2000;
    private static volatile long offset;
    private static volatile String timezoneOffset = "0";

    public static long now() {
        return System.currentTimeMillis() + offset;
    }

    /**
     * The new offset is stored, unless the system clock is shifted by it, which happens only past
     * 2000 ms plus the round-trip time (apache is then restarted). For example, rtt 300 gives a
     * limit of 2300, so an offset of 2500 triggers it.
     */
    public static void setOffset(long offset, long roundTripTime) {
        long diff = offset - AgentServerTime.offset;
        AgentServerTime.offset = offset;
        if (Math.abs(offset) > offset_threshold_ms + Math.abs(roundTripTime)) {
            LOG.info(String.format("offset %sms(%sms) exceeds threshold +-%sms", offset, diff, offset_threshold_ms + Math.abs(roundTripTime)));
            OsUtil.setSystemTimeOffset(offset);
            // The clock now carries the offset.
            AgentServerTime.offset = 0;
            // A failed restart is logged only, and the offset stays applied.
            try {
                Systemd.restartUnit("apache2.service");
            } catch (Throwable error) {
                LOG.error(error, "attempted to restart apache due to change in system clock but failed");
            }
        }
    }

    public static String getTimezoneOffset() {
        return timezoneOffset;
    }

    public static void setTimezoneOffset(String timezoneOffset) {
        AgentServerTime.timezoneOffset = timezoneOffset;
    }
}
