package com.albenex.pss.discovery.filestore;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts files with AES in counter mode: each file has its own key, HMAC-SHA256 of its
 * normalised name under the driver's key, and the counter block is the 16-byte block number, so
 * any block can be read or written on its own.
 */
public class AesCtrFileStoreDriver extends EncryptingFileStoreDriver {
    private static final int BLOCK = 16;

    private final byte[] key;

    public AesCtrFileStoreDriver(FileStoreDriver base, byte[] key) {
        super(base);
        this.key = key;
    }

    @Override
    protected Cipher createCipher() throws IOException {
        try {
            return Cipher.getInstance("AES/CTR/NoPadding");
        } catch (GeneralSecurityException e) {
            throw new IOException("AES/CTR not available", e);
        }
    }

    @Override
    protected int getPrereadByteCount(long offset) {
        return (int) (offset % BLOCK);
    }

    @Override
    protected boolean canWriteSeekedDataIndependently() {
        return true;
    }

    @Override
    protected SecretKeySpec getKeyForFile(byte[] normalizedFileName) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return new SecretKeySpec(mac.doFinal(normalizedFileName), "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HmacSHA256 not available", e);
        }
    }

    @Override
    protected FileIvGenerator getIvGeneratorForFile(byte[] normalizedFileName) {
        return offset -> new IvParameterSpec(ByteBuffer.allocate(BLOCK).putLong(8, offset / BLOCK).array());
    }
}
