/*
 * Exposes one entry of a shared ZipOutputStream as an ordinary OutputStream. Construction opens
 * the entry, writes pass through while it is open, and flush closes it. redirectFactory supplies
 * such streams as ProcessUtils filters. putNextEntry closes any entry still open, so creating a
 * second stream on the same zos ends the first one's entry, and later writes through the first
 * stream land in the second entry.
 */
package com.albenex.pss.discovery.util;

import com.albenex.pss.dock.platform.discovery.util.ProcessUtils;

import java.io.EOFException;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * close() is inherited: it calls flush, which ends the entry, and then closes the shared
 * ZipOutputStream itself.
 */
public class ZipEntryOutputStream extends FilterOutputStream {
    private ZipOutputStream zos;
    private ZipEntry entry;

    public ZipEntryOutputStream(ZipOutputStream zos, String name) throws IOException {
        super(zos);
        this.zos = zos;
        this.entry = new ZipEntry(name);
        zos.putNextEntry(entry);
    }

    @Override
    public void write(int b) throws IOException {
        // Once flush has ended the entry, further writes fail with EOFException instead of going
        // into some other entry.
        if (entry == null) {
            throw new EOFException("zip entry closed");
        }
        out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Overridden so the whole slice goes to the zip stream in one call rather than byte by
        // byte through FilterOutputStream's default.
        if (entry == null) {
            throw new EOFException("zip entry closed");
        }
        out.write(b, off, len);

    }

    // Flushing also closes the current zip entry; later writes fail
    @Override
    public void flush() throws IOException {
        // The zip stream is flushed before the entry is closed; a second flush finds entry null
        // and only flushes.
        super.flush();
        if (entry != null) {
            zos.closeEntry();
            entry = null;
        }
    }

    public static ProcessUtils.FilterFactory redirectFactory(ZipOutputStream zos, String name) {
        return new ProcessUtils.FilterFactory() {
            // The stream passed in is ignored; output always goes into a new entry with the given
            // name in zos.
            @Override
            public FilterOutputStream createFilter(OutputStream os) throws IOException {
                return new ZipEntryOutputStream(zos, name);
            }
        };
    }
}
