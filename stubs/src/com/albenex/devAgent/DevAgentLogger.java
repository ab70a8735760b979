// Stands in for the maker's device agent library (com.albenex.devAgent), which no registry serves.
package com.albenex.devAgent;

/**
 * Where the device agent comms code logs.
 */
public interface DevAgentLogger {

    void trace(String message);

    void info(String message);

    void error(String message);

    void error(Throwable t, String message);
}
