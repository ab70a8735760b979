package com.albenex.pss.discovery.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Whole-file encryption with a hex key from Keygen. A stream is a random 16-byte IV followed by
 * the data in AES/CTR/NoPadding, so the stream is exactly 16 bytes longer than the data.
 */
public class CipherUtil {
    private static final String TRANSFORMATION = "AES/CTR/NoPadding";
    private static final int IV_LENGTH = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    private static byte[] key;

    /** Sets the key that file store drivers encrypt with. */
    public static void init(String key) {
        CipherUtil.key = HexFormat.of().parseHex(key);
    }

    static byte[] getKey() {
        return key;
    }

    public static InputStream decryptInputStream(InputStream is, String key) throws IOException, GeneralSecurityException {
        byte[] iv = is.readNBytes(IV_LENGTH);
        if (iv.length < IV_LENGTH) {
            throw new EOFException("Encrypted stream too short for its IV");
        }
        return new CipherInputStream(is, cipher(Cipher.DECRYPT_MODE, key, iv));
    }

    public static OutputStream encryptOutputStream(OutputStream os, String key) throws IOException, GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        Cipher cipher = cipher(Cipher.ENCRYPT_MODE, key, iv);
        os.write(iv);
        return new CipherOutputStream(os, cipher);
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(HexFormat.of().parseHex(key), "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
