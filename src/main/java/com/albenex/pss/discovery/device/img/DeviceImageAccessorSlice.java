package com.albenex.pss.discovery.device.img;

import java.io.IOException;
import java.io.InputStream;

/**
 * A logical view of a range of bytes in a {@link DeviceImageAccessor file}.
 */
public interface DeviceImageAccessorSlice {

    /** Get the start/offset of this slice within its file. */
    long getOffset();

    /** Get the length of this slice in bytes. */
    long getLength();

    /** Open this slice for reading from the start. */
    InputStream read() throws IOException;

    /** Get a slice of this slice */
    DeviceImageAccessorSlice slice(long offset, long length);
}
