package com.albenex.pss.discovery.util;

import com.albenex.pss.dock.platform.discovery.util.FileSystemUtil;
import com.albenex.pss.dock.platform.discovery.util.FileUtil;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HexFormat;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Derives the device's file encryption key, the same on every start.
 */
public class Keygen {
    private static final int ITERATIONS = 10000;

    /**
     * PBKDF2-HMAC-SHA256 of the entropy, salted with the device ID read from its file.
     * @param len key length in bytes
     * @return the key as hex
     */
    public static String generateKey(String entropy, int len) throws GeneralSecurityException {
        byte[] salt = FileUtil.readFile(FileSystemUtil.PSS_DID_FILE).getBytes(StandardCharsets.UTF_8);
        PBEKeySpec spec = new PBEKeySpec(entropy.toCharArray(), salt, ITERATIONS, len * 8);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        return HexFormat.of().formatHex(key);
    }
}
