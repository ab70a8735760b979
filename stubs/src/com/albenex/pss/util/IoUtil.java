// Stand-in for the maker's shared library (com.albenex.pss.util), which no registry serves: a
// small working replacement with only what the program uses.
package com.albenex.pss.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoUtil {

    /**
     * Copies until the end of in, bufferSize bytes at a time; neither stream is closed.
     */
    public static long copyInputStreamToOutputStream(InputStream in, OutputStream out, int bufferSize) throws IOException {
        byte[] buffer = new byte[bufferSize];
        long total = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            total += n;
        }
        return total;
    }

    /**
     * Everything left in the stream.
     */
    public static byte[] readInputStream(InputStream in) throws IOException {
        return in.readAllBytes();
    }
}
