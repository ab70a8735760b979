package com.albenex.pss.discovery.util.jetty;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import pss.org.eclipse.jetty.util.FutureCallback;

/**
 * Request content written through an OutputStream. Each write waits until the bytes are sent,
 * and fails with an IOException once the request or the content has failed. close() ends the
 * content.
 */
public class CancellableOutputStreamContentProvider extends CancellableContentProvider {

    private final OutputStream output = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            FutureCallback sent = new FutureCallback();
            offer(ByteBuffer.wrap(Arrays.copyOfRange(b, off, off + len)), sent);
            sent.block();
        }

        @Override
        public void close() {
            CancellableOutputStreamContentProvider.this.close();
        }
    };

    public OutputStream getOutputStream() {
        return output;
    }
}
