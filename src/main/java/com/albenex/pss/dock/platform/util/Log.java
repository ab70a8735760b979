package com.albenex.pss.dock.platform.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.Level;

/**
 * The dock's logger. Lines go to standard output (the journal on the dock) and, until
 * {@link #STARTUP_LOG_LIMIT} bytes have been kept, to the startup log served by GET /startuplog.
 * A message is formatted only when arguments are given, since many are joined beforehand and may
 * hold a '%'.
 */
public class Log {
    private static final int STARTUP_LOG_LIMIT = 256 * 1024;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    private static final ByteArrayOutputStream startupLog = new ByteArrayOutputStream();
    private static final PrintStream out = System.out;

    private final String name;

    private Log(String name) {
        this.name = name;
    }

    /** A logger named after the calling class. */
    public static Log makeLog() {
        return new Log(callerName());
    }

    /** A logger named after the calling class, with a prefix (null for none) before each message. */
    public static Log makeLog(String prefix) {
        return new Log(prefix == null ? callerName() : callerName() + " " + prefix);
    }

    private static String callerName() {
        String cls = StackWalker.getInstance().walk(s -> s.skip(2).findFirst()).map(f -> f.getClassName()).orElse("?");
        return cls.substring(cls.lastIndexOf('.') + 1);
    }

    public static void flush() {
        out.flush();
    }

    /** What was logged since start, up to the startup log's limit. */
    public static byte[] getStartupLog() {
        synchronized (startupLog) {
            return startupLog.toByteArray();
        }
    }

    public void trace(String fmt, Object... args) {
        write("TRACE", null, fmt, args);
    }

    public void debug(String fmt, Object... args) {
        write("DEBUG", null, fmt, args);
    }

    public void debug(Object o) {
        write("DEBUG", null, String.valueOf(o));
    }

    public void info(String fmt, Object... args) {
        write("INFO", null, fmt, args);
    }

    public void warn(String fmt, Object... args) {
        write("WARN", null, fmt, args);
    }

    public void warn(Throwable t, String fmt, Object... args) {
        write("WARN", t, fmt, args);
    }

    public void error(String fmt, Object... args) {
        write("ERROR", null, fmt, args);
    }

    public void error(Throwable t, String fmt, Object... args) {
        write("ERROR", t, fmt, args);
    }

    public void error(Throwable t) {
        write("ERROR", t, String.valueOf(t));
    }

    public void log(Level level, String msg) {
        write(level.getName(), null, msg);
    }

    public void log(Level level, String msg, Throwable t) {
        write(level.getName(), t, msg);
    }

    private void write(String level, Throwable t, String fmt, Object... args) {
        String msg;
        try {
            msg = (args == null || args.length == 0) ? fmt : String.format(fmt, args);
        } catch (RuntimeException e) {
            msg = fmt;
        }
        StringBuilder line = new StringBuilder()
                .append(LocalDateTime.now().format(TIME)).append(' ').append(level).append(' ')
                .append(Thread.currentThread().getName()).append(' ').append(name).append(": ").append(msg).append('\n');
        if (t != null) {
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            line.append(sw);
        }
        String text = line.toString();
        out.print(text);
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        synchronized (startupLog) {
            if (startupLog.size() + bytes.length <= STARTUP_LOG_LIMIT)
                startupLog.write(bytes, 0, bytes.length);
        }
    }
}
