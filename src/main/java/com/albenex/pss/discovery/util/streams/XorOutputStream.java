package com.albenex.pss.discovery.util.streams;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes a stream XORed byte by byte with a keystream.
 */
public class XorOutputStream extends FilterOutputStream {
    private final InputStream key;

    public XorOutputStream(OutputStream out, InputStream key) {
        super(out);
        this.key = key;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b ^ key.read());
    }
}
