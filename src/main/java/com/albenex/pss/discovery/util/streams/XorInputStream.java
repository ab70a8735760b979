package com.albenex.pss.discovery.util.streams;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a stream XORed byte by byte with a keystream.
 */
public class XorInputStream extends FilterInputStream {
    private final InputStream key;

    public XorInputStream(InputStream in, InputStream key) {
        super(in);
        this.key = key;
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        return b < 0 ? b : (b ^ key.read()) & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        for (int i = 0; i < n; i++) {
            b[off + i] ^= key.read();
        }
        return n;
    }
}
