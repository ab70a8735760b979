/*
 * Serves a device image held in memory: whole-file and slice reads each open a new
 * ByteArrayInputStream over the one shared array. A Slice stores only an offset and a length, and
 * nothing is checked until it is read.
 */
package com.albenex.pss.discovery.device.img;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Device image file backed by a byte array
 */
public class DeviceImageByteArrayAccessor implements DeviceImageAccessor {
    private byte[] bytes;

    public DeviceImageByteArrayAccessor(byte[] bytes){
        this.bytes = bytes;
    }

    @Override
    public long getLength() throws IOException {
        return bytes.length;
    }

    @Override
    public DeviceImageAccessorSlice slice(long offset, long length) {
        // No bounds check happens here; offset and length are used only when the slice is read.
        return new Slice(offset, length);
    }

    @Override
    public InputStream read() throws IOException {
        return new ByteArrayInputStream(bytes);
    }

    @Override
    public InputStream readSlice(long offset, long length) throws IOException {
        return new Slice(offset, length).read();
    }

    public DeviceImageAccessorSlice unsafeSlice(long offset, long length) {
        return new Slice(offset, length);
    }

    private class Slice implements DeviceImageAccessorSlice {
        private final long offset;
        private final long length;

        public Slice(long offset, long length) {
            this.offset = offset;
            this.length = length;
        }

        @Override
        public long getOffset() {
            return offset;
        }

        @Override
        public long getLength() {
            return length;
        }

        @Override
        public InputStream read() throws IOException {
            // ByteArrayInputStream takes int arguments, so larger values are turned away before
            // the casts; a range running past the array's end gives a stream that stops at the
            // array's end.
            if (offset > Integer.MAX_VALUE || length > Integer.MAX_VALUE) {
                throw new IOException("offset/length too large: " + offset + "/" + length);
            }
            return new ByteArrayInputStream(bytes, (int)offset, (int)length);
        }

        @Override
        public DeviceImageAccessorSlice slice(long offset, long length) {
            // Offsets add up, so a slice at 100 sliced at 16 reads from byte 116 of the array, and
            // the new length is not limited to the parent's length.
            return new Slice(this.offset + offset, length);
        }
    }
}
