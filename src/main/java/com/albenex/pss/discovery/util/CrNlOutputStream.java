package com.albenex.pss.discovery.util;

import com.albenex.pss.dock.platform.discovery.util.ProcessUtils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes each bare line feed as CR LF, so text reads right on Windows.
 */
public class CrNlOutputStream extends FilterOutputStream {
    private int last;

    public CrNlOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(int b) throws IOException {
        if (b == '\n' && last != '\r') {
            out.write('\r');
        }
        out.write(b);
        last = b;
    }

    public static ProcessUtils.FilterFactory factory() {
        return CrNlOutputStream::new;
    }
}
