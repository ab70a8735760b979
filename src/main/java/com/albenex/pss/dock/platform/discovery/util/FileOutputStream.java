package com.albenex.pss.dock.platform.discovery.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A file output stream whose content has reached storage once close() returns.
 */
public class FileOutputStream extends java.io.FileOutputStream {
    private boolean closed;

    public FileOutputStream(File file) throws FileNotFoundException {
        super(file);
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        try {
            getFD().sync();
        } finally {
            super.close();
        }
    }
}
