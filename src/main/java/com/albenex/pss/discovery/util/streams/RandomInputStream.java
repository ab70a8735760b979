package com.albenex.pss.discovery.util.streams;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * An endless keystream made from a seed: block n is SHA-256 of the seed's UTF-8 bytes followed by
 * n as a big-endian long. The same seed and offset always give the same bytes.
 */
public class RandomInputStream extends InputStream {
    /** Where the legacy file keystream starts. */
    public static final long STREAM_OFFSET = 1024;

    private final byte[] seed;
    private final MessageDigest sha256;
    private long block;
    private byte[] buffer;
    private int pos;

    /** @param offset the number of keystream bytes to pass over */
    public RandomInputStream(String seed, long offset) {
        this.seed = seed.getBytes(StandardCharsets.UTF_8);
        try {
            sha256 = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 not available", e);
        }
        block = offset / 32;
        buffer = nextBlock();
        pos = (int) (offset % 32);
    }

    private byte[] nextBlock() {
        sha256.update(seed);
        return sha256.digest(ByteBuffer.allocate(8).putLong(block++).array());
    }

    @Override
    public int read() {
        if (pos == buffer.length) {
            buffer = nextBlock();
            pos = 0;
        }
        return buffer[pos++] & 0xff;
    }
}
