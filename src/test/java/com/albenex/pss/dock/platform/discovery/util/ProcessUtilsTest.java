/*
 * Tests the process helpers. execForeground sends a command's output through a chain of stream
 * filters into a zip entry. ProcessCommand.withArgs drops null arguments. OsUtil.runCmd throws
 * IOException when a command fails.
 */
package com.albenex.pss.dock.platform.discovery.util;

import com.albenex.pss.discovery.util.ZipEntryOutputStream;
import com.albenex.pss.dock.platform.discovery.fs.DefaultPlatformProvider;
import com.albenex.pss.dock.platform.discovery.fs.PlatformUtil;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ProcessUtilsTest {

    /** Counts flush and close calls reaching the outermost filter. */
    private final int[] flushes = new int[1];
    private final int[] closes = new int[1];
    /**
     * Wraps the given stream and counts each flush and close before passing the call on to it.
     */
    private final ProcessUtils.FilterFactory counting = os -> new FilterOutputStream(os) {
        @Override
        public void flush() throws IOException {
            flushes[0]++;
            super.flush();
        }

        @Override
        public void close() throws IOException {
            closes[0]++;
            super.close();
        }
    };

    @Test
    void outputReachesTheZipEntryThroughAChainFlushedOnceAndNeverClosed() throws Exception {
        ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipBytes)) {
            // The redirect into the zip entry "journal.txt" comes first and the counting filter
            // last.
            ProcessUtils.FilterFactory[] filters = { ZipEntryOutputStream.redirectFactory(zip, "journal.txt"), counting };
            // echo writes "hello" and a newline and is expected to return 0.
            assertEquals(0, ProcessUtils.execForeground(ProcessCommand.withArgs("echo", "hello"), filters, null, true, true));
            // The chain must be flushed exactly once and never closed, because the zip stream
            // belongs to the enclosing try and is closed when that block ends.
            assertEquals(1, flushes[0]);
            assertEquals(0, closes[0]);
        }
        // Reads the archive back only after the try above has closed the zip stream.
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zipBytes.toByteArray()))) {
            assertEquals("journal.txt", in.getNextEntry().getName());
            // The entry holds echo's whole output, including its newline.
            assertEquals("hello\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void nullArgumentsAreLeftOut() {
        // The null is dropped and the other arguments keep their order.
        assertEquals(List.of("nft", "add", "rule", "accept"), ProcessCommand.withArgs("nft", "add", null, "rule", "accept").args());
    }

    @Test
    void runCmdThrowsOnAFailingCommand() throws Exception {
        // OsUtil.runCmd needs a platform provider, so one is installed here.
        PlatformUtil.init(new DefaultPlatformProvider());
        // true exits with 0, so this call must not throw.
        OsUtil.runCmd(ProcessCommand.noArgs("true"));
        // false exits with a non-zero status, which runCmd must report as an IOException.
        assertThrows(IOException.class, () -> OsUtil.runCmd(ProcessCommand.noArgs("false")));
    }
}
