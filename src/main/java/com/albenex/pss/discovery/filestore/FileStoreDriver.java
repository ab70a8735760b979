package com.albenex.pss.discovery.filestore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;

/**
 * Reads and writes stored files. Drivers may decorate one another, e.g. to encrypt.
 */
public interface FileStoreDriver extends AutoCloseable {

    void init() throws IOException;

    /** Releases what init set up. */
    void dispose();

    /** Ends this use of the driver. */
    @Override
    void close();

    /**
     * Opens a file for reading from offset.
     * @param length bytes to read at most, or null for the rest of the file
     * @param forcePlaintext read the stored bytes as they are, even from a decorating driver
     */
    InputStream read(Path path, long offset, Long length, boolean forcePlaintext) throws IOException;

    /**
     * Opens a file for writing from its start, replacing any content.
     * @param forcePlaintext store the bytes as they are, even through a decorating driver
     */
    OutputStream writeOpen(Path path, boolean forcePlaintext) throws IOException;

    void delete(String name, boolean isDirectory) throws IOException;
}
