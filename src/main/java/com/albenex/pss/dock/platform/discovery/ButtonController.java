/*
 * A runnable source of button events that reports whether its device was found and accepts
 * listeners.
 */
package com.albenex.pss.dock.platform.discovery;

public interface ButtonController extends Runnable {
    boolean isAvailable();

    void addListener(ButtonListener listener);
}
