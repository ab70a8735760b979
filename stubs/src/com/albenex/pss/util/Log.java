// Stand-in for the maker's shared library (com.albenex.pss.util), which no registry serves: a
// small working replacement that writes through the dock's own log.
package com.albenex.pss.util;

import java.util.logging.Level;

/**
 * Logger named after the class that makes it.
 */
public class Log {
    private final com.albenex.pss.dock.platform.util.Log log;

    private Log(String name) {
        log = com.albenex.pss.dock.platform.util.Log.makeLog(name);
    }

    public static Log makeLog() {
        String cls = StackWalker.getInstance().walk(s -> s.skip(1).findFirst()).map(f -> f.getClassName()).orElse("?");
        return new Log(cls.substring(cls.lastIndexOf('.') + 1));
    }

    public void info(String fmt, Object... args) {
        log.info(fmt, args);
    }

    public void error(String fmt, Object... args) {
        log.error(fmt, args);
    }

    public void error(Throwable t, String fmt, Object... args) {
        log.error(t, fmt, args);
    }

    public void log(Level level, String msg) {
        log.log(level, msg);
    }

    public void log(Level level, String msg, Throwable t) {
        log.log(level, msg, t);
    }
}
