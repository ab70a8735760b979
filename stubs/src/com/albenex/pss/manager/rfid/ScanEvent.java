// Stands in for the maker's RFID library (com.albenex.pss.manager.rfid), which no registry serves.
package com.albenex.pss.manager.rfid;

import com.albenex.pss.manager.rfid.device.Controller;
import com.albenex.pss.manager.rfid.device.RfidReaderController;
import com.albenex.pss.manager.rfid.device.TouchAssignInitiator;

/**
 * One tag read. A verdict reaches the reader only while this is still its current event, so a
 * late verdict on an earlier tag is dropped.
 */
public class ScanEvent<R extends RfidReaderController<C>, C extends Controller> implements TouchAssignInitiator {

    private final R reader;

    public ScanEvent(R reader) {
        this.reader = reader;
    }

    @Override
    public void notifySucceeded() {
        if (isCurrent()) {
            reader.success();
        }
    }

    @Override
    public void notifyFailed() {
        if (isCurrent()) {
            reader.failure();
        }
    }

    private boolean isCurrent() {
        return (Object) reader.getCurrentEvent() == this;
    }
}
