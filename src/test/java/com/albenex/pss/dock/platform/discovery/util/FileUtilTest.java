/*
 * Tests FileUtil's file helpers in a fresh temporary directory: readFile gives null for a missing
 * file and trimmed text otherwise, and atomicWrite, with either a String or a byte array, replaces
 * a file's content without leaving other files beside it.
 */
package com.albenex.pss.dock.platform.discovery.util;

import com.albenex.pss.dock.platform.discovery.fs.DefaultPlatformProvider;
import com.albenex.pss.dock.platform.discovery.fs.PlatformUtil;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class FileUtilTest {
    @TempDir
    Path dir;

    @BeforeAll
    static void platform() {
        // Runs once, before any test, because @BeforeAll methods must be static.
        PlatformUtil.init(new DefaultPlatformProvider());
    }

    @Test
    void readFileIsTrimmedForParsingAndNullWhenMissing() throws IOException {
        Path restarts = dir.resolve("restarts");
        assertNull(FileUtil.readFile(restarts));
        // The written text is "3\n". Integer.parseInt rejects the trailing newline, so the next
        // line passes only if readFile trims it.
        FileUtil.atomicWrite(restarts, 3 + "\n");
        assertEquals(3, Integer.parseInt(FileUtil.readFile(restarts)));
    }

    @Test
    void atomicWriteReplacesTheFileAndLeavesNoTemporaryFile() throws IOException {
        Path file = dir.resolve("config");
        FileUtil.atomicWrite(file, "old content");
        // The byte-array overload overwrites what the String overload wrote.
        FileUtil.atomicWrite(file, "new".getBytes());
        assertEquals("new", Files.readString(file));
        try (var files = Files.list(dir)) {
            // The directory must hold exactly the target file, so any temporary file that
            // atomicWrite used must be gone by the time it returns.
            assertEquals(List.of(file), files.collect(Collectors.toList()));
        }
    }
}
