package com.albenex.pss.discovery.device.img;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

/**
 * A stored CRC32 does not match the one computed over the data.
 */
public class BadCrc extends InvalidImageException {
    private static final long serialVersionUID = 1L;

    public BadCrc(String what, long stored, long computed)
    {
        super(String.format("Bad %s CRC, stored 0x%08x, computed 0x%08x", what, stored, computed));
    }

    /**
     * Throws unless the CRC32 of the slice's bytes equals crc.
     */
    public static void check(String what, DeviceImageAccessorSlice slice, long crc)
        throws BadCrc, IOException
    {
        long computed;
        try (CheckedInputStream in = new CheckedInputStream(slice.read(), new CRC32())) {
            in.transferTo(OutputStream.nullOutputStream());
            computed = in.getChecksum().getValue();
        }
        if (computed != crc) {
            throw new BadCrc(what, crc, computed);
        }
    }
}
