package com.albenex.pss.discovery.device.img;

import java.io.IOException;
import java.io.InputStream;

/**
 * A random access, read-only accessor to a device image file.
 */
public interface DeviceImageAccessor {

    /**
     * Get the size of this file in bytes.
     */
    long getLength()
        throws IOException;

    /** Get a view onto this file's contents. */
    DeviceImageAccessorSlice slice(long offset, long length);

    /** Open this file for reading from the start. */
    InputStream read() throws IOException;

    /** Open a read-only slice of the file as input stream */
    InputStream readSlice(long offset, long length) throws IOException;
}
