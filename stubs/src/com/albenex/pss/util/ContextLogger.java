// Stand-in for the maker's shared library (com.albenex.pss.util), which no registry serves: a
// small working replacement with only what the program uses.
package com.albenex.pss.util;

/**
 * A logger that tags each message with the context the caller is working in.
 */
public interface ContextLogger {

    void setContext(String context);

    void flush();

    void close();

    void info(String msg);

    void warn(String msg);

    void warn(String msg, Object... params);

    void error(String msg);

    void error(String msg, Object... params);

    void error(Throwable e);

    void error(Throwable e, String msg, Object... params);
}
