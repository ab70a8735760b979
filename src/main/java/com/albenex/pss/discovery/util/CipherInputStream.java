/*
 * Pulls raw bytes from in up to 8192 at a time and runs them through cipher.update. The result is
 * served from buffer until pos reaches its end. At end of input, doFinal yields the last bytes and
 * sets done, after which reads return -1. Cipher exceptions surface as IOException.
 */
package com.albenex.pss.discovery.util;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * Decrypts (or encrypts) what it reads through an initialised cipher. Unlike
 * javax.crypto.CipherInputStream, skip passes over processed bytes and a failure at the end of the
 * data (e.g. bad padding) is thrown rather than dropped.
 */
public class CipherInputStream extends InputStream {
    private final InputStream in;
    private final Cipher cipher;
    private final byte[] inBuffer = new byte[8192];
    /**
     * Starts empty, so the first read triggers fill.
     */
    private byte[] buffer = new byte[0];
    private int pos;
    private boolean done;

    public CipherInputStream(InputStream in, Cipher cipher) {
        this.in = in;
        this.cipher = cipher;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        // The mask keeps the byte in 0 to 255, so 0xff is not mistaken for -1.
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        // update may give no output for a short chunk, so fill repeats until bytes arrive or done
        // is set.
        while (pos == buffer.length) {
            if (done) {
                return -1;
            }
            fill();
        }
        int n = Math.min(len, buffer.length - pos);
        System.arraycopy(buffer, pos, b, off, n);
        pos += n;
        return n;
    }

    private void fill() throws IOException {
        int n = in.read(inBuffer);
        try {
            if (n < 0) {
                done = true;
                buffer = cipher.doFinal();
            } else {
                buffer = cipher.update(inBuffer, 0, n);
            }
        } catch (GeneralSecurityException e) {
            throw new IOException("Cipher failed", e);
        }
        if (buffer == null) {
            // update returns null when it produces nothing, and an empty array keeps the length
            // check in read valid.
            buffer = new byte[0];
        }
        pos = 0;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
