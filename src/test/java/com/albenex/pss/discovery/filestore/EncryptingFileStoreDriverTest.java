/*
 * Writes JSON text through the file store driver from CipherUtilWrapper after initialising
 * CipherUtil with a fixed hex key. It then checks the stored file is unreadable bytes of the same
 * length, and that reads decrypt both the whole file and a range starting mid-file.
 */
package com.albenex.pss.discovery.filestore;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.albenex.pss.discovery.util.CipherUtil;
import com.albenex.pss.discovery.util.CipherUtilWrapper;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EncryptingFileStoreDriverTest {
    @TempDir
    Path dir;

    @Test
    void writtenFileIsEncryptedAndReadsBackWholeAndFromAnOffset() throws Exception {
        CipherUtil.init("00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff");
        // 31 bytes repeated 40 times gives 1,240 bytes, enough for a ranged read at offset 100.
        byte[] plain = "{\"users\":[\"0123456789abcdef\"]} ".repeat(40).getBytes(StandardCharsets.UTF_8);
        Path file = dir.resolve("users.json");

        try (FileStoreDriver driver = CipherUtilWrapper.getInstance().driver()) {
            try (OutputStream os = driver.writeOpen(file, false)) {
                os.write(plain);
            }
            byte[] stored = Files.readAllBytes(file);
            // Equal lengths show the driver adds no header or padding to the stored file.
            assertEquals(plain.length, stored.length);
            // ISO-8859-1 maps each byte to one char, so this searches the raw stored bytes for the
            // plaintext word.
            assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains("users"));

            try (InputStream in = driver.read(file, 0, null, false)) {
                assertArrayEquals(plain, in.readAllBytes());
            }
            // Offset 100 with length 50 must decrypt exactly bytes 100 to 149.
            try (InputStream in = driver.read(file, 100, 50L, false)) {
                assertArrayEquals(Arrays.copyOfRange(plain, 100, 150), in.readAllBytes());
            }
        }
    }
}
