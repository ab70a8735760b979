package com.albenex.pss.discovery.util;

import com.albenex.pss.dock.platform.util.Log;

public class ExceptionUtil {

    private ExceptionUtil() {
    }

    /**
     * Logs msg as an error, with the exception when there is one.
     */
    public static void log(Log log, String msg, Throwable e) {
        if (e == null) {
            log.error(msg);
        } else {
            log.error(e, msg);
        }
    }
}
