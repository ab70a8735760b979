/*
 * Parses and checks the 64-byte U-Boot image header. The constructor checks the magic first, then
 * the header CRC, then reads the size, the data CRC and the name, with the numbers read as
 * big-endian unsigned 32-bit values. matchMagic is a cheaper test that looks only at a buffer's
 * first four bytes, and it leaves the buffer's position unchanged.
 */
package com.albenex.pss.discovery.device.img;

import com.albenex.pss.util.StringUtil;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * A uboot image header.
 *
 * Data layout (64 bytes, big-endian), fields read here: field@offset
 *  - uint32_t magic:         0
 *  - uint32_t crc:           4
 *  - uint32_t size:         12
 *  - uint32_t dcrc:         24
 *  - string<32> name:       32
 */
public class UbootHeader implements Serializable {
    private static final long serialVersionUID = 7786866260017788301L;

    private static final int MAGIC = 0x27051956;
    private static final int MAGIC_OFFSET = 0;
    private static final int HCRC_OFFSET = 4;
    private static final int SIZE_OFFSET = 12;
    private static final int DCRC_OFFSET = 24;
    private static final int NAME_OFFSET = 32;
    private static final int NAME_LENGTH = 32;
    public static final int LENGTH = 64;

    /** Check if the given data begins with the U-Boot magic number. */
    public static boolean matchMagic(ByteBuffer buffer)
    {
        if (buffer.remaining() < 4) {
            return false;
        } else {
            final byte[] data = new byte[4];
            // mark and reset put the position back, so a caller can test the buffer and still pass
            // it on to be parsed in full.
            buffer.mark();
            buffer.get(data);
            buffer.reset();
            ByteBuffer bb = ByteBuffer.wrap(data, 0, 4);
            bb.order(ByteOrder.BIG_ENDIAN);
            return bb.getInt() == MAGIC;
        }
    }

    private long size;
    private long hcrc;
    private long dcrc;
    private String name;

    /**
     * Parse a header, checking its magic number and header checksum.
     */
    public UbootHeader(byte[] data) throws BadMagic, BadCrc
    {
        // Java runs asserts only when assertions are enabled, so callers must pass exactly LENGTH
        // bytes.
        assert(data != null);
        assert(data.length == LENGTH);

        checkMagic(data);
        // The magic check comes first, so data that is not a uImage at all fails with BadMagic
        // rather than BadCrc. checkCrc zeroes bytes 4 to 7, which the later reads at 12, 24 and 32
        // do not touch.
        hcrc = checkCrc(data);
        size = readField(data, SIZE_OFFSET);
        dcrc = readField(data, DCRC_OFFSET);
        // Only a run of NULs at the very end is removed, so "kernel" followed by 26 NULs gives
        // "kernel", while a NUL inside the name stays.
        name = new String(data, NAME_OFFSET, NAME_LENGTH, StringUtil.ASCII)
                .replaceAll("\\00*\\z", ""); /* remove trailing NULs */
    }

    private void checkMagic(byte[] data)
        throws BadMagic
    {
        ByteBuffer bb = ByteBuffer.wrap(data, 0, 4);
        bb.order(ByteOrder.BIG_ENDIAN);
        int magic = bb.getInt();
        BadMagic.check("uImage", MAGIC, magic);
    }

    private long checkCrc(byte[] data)
        throws BadCrc
    {
        long storedCrc = readField(data, HCRC_OFFSET);
        // Clear the checksum field and calculate the checksum.
        Arrays.fill(data, HCRC_OFFSET, HCRC_OFFSET + 4, (byte)0);
        CRC32 crc = new CRC32();
        crc.update(data);
        long computedCrc = crc.getValue();
        if (storedCrc != computedCrc) {
            throw new BadCrc("uImage header", storedCrc, computedCrc);
        }
        return storedCrc;
    }

    private long readField(byte[] data, int offset)
    {
        ByteBuffer bb = ByteBuffer.wrap(data, offset, 4);
        bb.order(ByteOrder.BIG_ENDIAN);
        // The mask keeps the value unsigned, so bytes FF FF FF FF read as 4294967295 rather than
        // -1, which lets it compare with CRC32.getValue.
        return bb.getInt() & 0xffffffffL;
    }

    public long getSize()
    {
        return size;
    }

    public long getHcrc()
    {
        return hcrc;
    }

    public long getDcrc()
    {
        return dcrc;
    }

    public String getName()
    {
        return name;
    }
}
