/*
 * Stores files on the local file system byte for byte. forcePlaintext is ignored because nothing
 * is transformed. init, dispose and close hold no state, so they do nothing.
 */
package com.albenex.pss.discovery.filestore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;

import pss.org.apache.commons.io.FileUtils;
import pss.org.apache.commons.io.input.BoundedInputStream;

/**
 * Files on the local file system, stored as they are.
 */
public class PlainFileStoreDriver implements FileStoreDriver {

    @Override
    public void init() {
    }

    @Override
    public void dispose() {
    }

    @Override
    public void close() {
    }

    @Override
    public InputStream read(Path path, long offset, Long length, boolean forcePlaintext) throws IOException {
        SeekableByteChannel channel = Files.newByteChannel(path);
        // The channel is positioned before it is wrapped, so the stream starts at offset. An
        // offset past the end gives a stream that is already at end of file.
        channel.position(offset);
        InputStream is = Channels.newInputStream(channel);
        // A null length returns the channel stream as it is. Otherwise BoundedInputStream stops
        // after length bytes, so offset 100 and length 50 read bytes 100 to 149.
        return length == null ? is : BoundedInputStream.builder().setInputStream(is).setMaxCount(length).get();
    }

    /** A FileOutputStream, so that a channel can be had for seeked writes. */
    @Override
    public OutputStream writeOpen(Path path, boolean forcePlaintext) throws IOException {
        return new FileOutputStream(path.toFile());
    }

    @Override
    public void delete(String name, boolean isDirectory) throws IOException {
        // Unlike read and writeOpen, this takes a String, which File resolves against the working
        // directory when it is relative.
        File file = new File(name);
        // A directory is removed along with its contents. For a plain file, deleteIfExists makes a
        // missing file no error.
        if (isDirectory) {
            FileUtils.deleteDirectory(file);
        } else {
            Files.deleteIfExists(file.toPath());
        }
    }
}
