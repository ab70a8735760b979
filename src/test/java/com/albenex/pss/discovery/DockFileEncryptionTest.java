/*
 * Checks two encryption helpers of IntelligentChargerBaseImpl on files under a temporary platform
 * root. One test writes a file in the legacy form and reads it back. The other checks that the
 * generated key depends on the did stored in PSS_DID_FILE.
 */
package com.albenex.pss.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.albenex.pss.dock.platform.discovery.fs.PlatformUtil;
import com.albenex.pss.dock.platform.discovery.util.FileSystemUtil;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.platform.StandinPlatformProvider;

/** The dock's two encrypted file forms; in this package because its constructor is package-private. */
class DockFileEncryptionTest {
    private static final String CONFIG = "{\"shortId\":\"dock-1\"}";

    @TempDir
    static Path root;

    /**
     * Only the serial is given; the helpers under test are called with no executor, watchdog or
     * LED controller.
     */
    private final IntelligentChargerBaseImpl dock = new IntelligentChargerBaseImpl("serial-1", null, null, null);

    @BeforeAll
    static void platform() throws Exception {
        System.setProperty("standin.root", root.toString());
        PlatformUtil.init(new StandinPlatformProvider());
        // The did file's folder is created once so the key test can write dids into it.
        Files.createDirectories(FileSystemUtil.PSS_DID_FILE.getParent());
    }

    @Test
    void legacyXorFileReadsBack() throws Exception {
        Path file = root.resolve("legacy.json");
        dock.writeLegacyEncryptedFile_unitTestingOnly(file, CONFIG);

        // Read raw as ISO-8859-1, the file must not contain the key name, so the content is not
        // stored as plain text.
        assertFalse(Files.readString(file, StandardCharsets.ISO_8859_1).contains("shortId"));
        try (InputStream in = dock.getLegacyEncryptedInputStream(file)) {
            assertEquals(CONFIG, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void keygenKeyIsStablePerDevice() throws Throwable {
        Files.writeString(FileSystemUtil.PSS_DID_FILE, "did-2");
        String other = dock.generateEncryptionKey();
        Files.writeString(FileSystemUtil.PSS_DID_FILE, "did-1");
        // Two calls with the same did must give the same key, and the key for did-2 must differ.
        assertEquals(dock.generateEncryptionKey(), dock.generateEncryptionKey());
        assertNotEquals(other, dock.generateEncryptionKey());
    }
}
