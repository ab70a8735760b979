/*
 * Callback for button events; each press and release names the button involved.
 */
package com.albenex.pss.dock.platform.discovery;

public interface ButtonListener {

    void buttonPressed(Button button);

    void buttonReleased(Button button);

}
