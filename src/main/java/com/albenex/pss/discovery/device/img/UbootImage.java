/*
 * Wraps one U-Boot image within a device image file. The constructor takes the 64-byte header from
 * the caller's buffer, or reads it from the start of the slice, and parses it with UbootHeader. It
 * then checks the data length and the data CRC against the header. getData covers the whole slice,
 * header included.
 */
package com.albenex.pss.discovery.device.img;

import com.albenex.pss.util.IoUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * An image in U-Boot's uboot format.
 */
public class UbootImage implements Serializable, AlbenexDeviceImageFile.ImageData {

    private static final long serialVersionUID = -6217047947369577898L;

    private UbootHeader header;
    private DeviceImageFile.DeviceImageFileSlice data;

    public UbootImage(DeviceImageFile image, DeviceImageAccessorSlice slice, ByteBuffer headerData)
        throws BadMagic, BadCrc, BadLength, IOException
    {
        if (headerData == null) {
            // Only the first LENGTH bytes are read; a shorter slice yields fewer bytes, which
            // checkHeader rejects with BadLength.
            DeviceImageAccessorSlice headerSlice = slice.slice(0, UbootHeader.LENGTH);

            try (InputStream is = headerSlice.read()) {
                byte[] dataBytes = IoUtil.readInputStream(is);
                headerData = ByteBuffer.wrap(dataBytes);
            }
        }
        // Offset and length come straight from the slice, so data spans the header as well as the
        // payload.
        data = new DeviceImageFile.DeviceImageFileSlice(image, slice.getOffset(), slice.getLength());

        checkHeader(headerData);
        checkData(slice);
    }

    private void checkHeader(ByteBuffer headerData)
        throws BadLength, BadMagic, BadCrc
    {
        // must have the full fixed-length header
        if (headerData.remaining() < UbootHeader.LENGTH) {
            throw new BadLength("uImage too short for header ("
                    + headerData.remaining() + " < +"
                    + UbootHeader.LENGTH + ")");
        }

        // extract the header fields
        final byte[] headerBytes = new byte[UbootHeader.LENGTH];
        // mark and reset leave the caller's buffer position unchanged after the header bytes are
        // copied out.
        headerData.mark();
        headerData.get(headerBytes);
        headerData.reset();

        header = new UbootHeader(headerBytes);
    }

    private void checkData(DeviceImageAccessorSlice data)
        throws BadLength, BadCrc, IOException
    {
        int dataSize = BadLength.checkInt("uImage data", header.getSize());
        // The slice must hold exactly the header plus the payload: a size of 1000 needs a
        // 1064-byte slice, and trailing bytes fail the check.
        BadLength.checkEq("uImage data", data.getLength() - UbootHeader.LENGTH, dataSize);
        // The data CRC is taken over the dataSize bytes that follow the header.
        BadCrc.check("uImage data", data.slice(UbootHeader.LENGTH, dataSize), header.getDcrc());
    }

    public UbootHeader getHeader()
    {
        return header;
    }

    // ImageData interface

    @Override
    public DeviceImageFile.DeviceImageFileSlice getData()
    {
        return data;
    }

}
