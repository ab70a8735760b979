package com.albenex.pss.discovery.filestore;

import com.albenex.pss.discovery.util.CipherInputStream;
import com.albenex.pss.dock.platform.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * basic implementation of a decorating file store driver for encrypted files.
 *
 * Streams and related objects such as this that are associated with a base stream follow a decorator pattern.
 * No open stream/file should be returned directly - instead it should be an extension of one of these.
 *
 * Exact details of seeking will vary by encryption type.  InputStreams should support a seek method that
 * will align to a cipher block (see cipher used for example 128 bit blocks), however OutputStreams can
 * only support this in limited cases (see EncryptingFileOutputStream).
 */
public abstract class EncryptingFileStoreDriver implements FileStoreDriver {
    private static final Log LOG = Log.makeLog();

    /**
     * Reads decrypt and writes encrypt here; everything else is passed straight to the base driver.
     */
    protected FileStoreDriver base;

    protected EncryptingFileStoreDriver(FileStoreDriver base) {
        this.base = base;
    }

    /**
     * Creates a cipher to be used.  The returned cipher is initialised by the caller for either encryption or
     * decryption.  The cipher may differ depending on whether reads or writes are expected.
     */
    protected abstract Cipher createCipher() throws IOException;

    /** Returns the number of pre-charge bytes for the normalised offset.  By normalised we mean the following:
     *
     *   <ul>
     *     <li>For block ciphers it will be the residual of the offset with respect to the block size</li>
     *     <li>For stream ciphers it is always zero, as you can always precharge any amount of bytes.</li>
     *     <li>The result should indicate the number of dummy bytes that need to be fed into the cipher so that it
     *         is primed for the next buffer update.  The cipher may already have used some bytes.</li>
     *   </ul>
     *
     * @param offset the position in question.
     */
    protected abstract int getPrereadByteCount(long offset);

    /** returns true if file write seeks can be handled independently; false otherwise.  If false, the use of either of the following:
     *    - a channel
     *    - another stream on the same file (either read or write)
     *  then the re-write may fail as it is not immediately matched up.
     */
    protected abstract boolean canWriteSeekedDataIndependently();

    // given a normalised file name (see normalizeFileName) return the secret key to use with it.
    // derived classes can use this to provide key-specific secrets.
    protected abstract SecretKeySpec getKeyForFile(byte[] normalizedFileName);

    // returns the IV generator for a the file.  See FileIvGenerator for further details.
    // derived classes can use this to implement File-relative candidate shifts, chain seeds, etc.
    protected abstract FileIvGenerator getIvGeneratorForFile(byte[] normalizedFileName);

    @Override
    public void init() throws IOException {
        base.init();
    }

    @Override
    public void dispose() {
        base.dispose();
    }

    @Override
    public void close() {
        base.close();
    }

    @Override
    public InputStream read(Path path, long offset, Long length, boolean forcePlaintext) throws IOException {
        if( forcePlaintext) {
            // Forced plaintext returns the stored bytes as they are, with offset and length
            // unadjusted.
            return base.read(path, offset, length, true);
        } else {
            var cipher = createCipher();

            // The read is moved back to the cipher-aligned offset and widened by the same amount.
            // With 16-byte blocks, offset 100 gives 4 skip bytes, so the read starts at 96 and a
            // length of 50 becomes 54.
            int skipBytes = getPrereadByteCount(offset);
            offset -= skipBytes;
            if( length != null) {
                length += skipBytes;
            }

            // Key and IV are derived from the normalised name, so "/a/b" and "a/b" get the same
            // key and IVs.
            byte[] fileNameBytes = normalizeFileName(path.toString());
            SecretKeySpec key = getKeyForFile(fileNameBytes);
            // The IV is for the aligned offset, matching the first ciphertext byte the base stream
            // will return.
            var ivSpec = getIvGeneratorForFile(fileNameBytes).getIvForOffset(offset);

            try {
                cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
            } catch (Throwable t) {
                throw new IOException("Failed to initialise cipher for decryption", t);
            }
            // The base stream returns raw ciphertext from the aligned offset; decryption happens
            // in the wrapping stream.
            InputStream is = base.read(path, offset, length, false);
            CipherInputStream cis = new CipherInputStream(is, cipher);
            // Drops the decrypted lead-in bytes so the returned stream starts exactly at the
            // requested offset.
            cis.skip(skipBytes);
            return cis;
        }
    }

    @Override
    public OutputStream writeOpen(Path path, boolean forcePlaintext) throws IOException {
        OutputStream os = base.writeOpen(path, forcePlaintext);
        if (forcePlaintext) {
            return os;
        }
        byte[] fileNameBytes = normalizeFileName(path.toString());
        return new EncryptingFileOutputStream(os, getKeyForFile(fileNameBytes), getIvGeneratorForFile(fileNameBytes), this);
    }

    @Override
    public void delete(String name, boolean isDirectory) throws IOException {
        base.delete(name, isDirectory);
    }



    // --- private methods ---

    /* normalize filename by doing the following:
     *  - stripping off any leading "/"
     *  - encoding to UTF-8 bytes
     */
    private byte[] normalizeFileName(String fileName) {
        // Only one leading slash is removed; "//x" becomes "/x".
        if ( fileName.startsWith("/")) {
            fileName = fileName.substring(1);
        }
        // UTF-8 keeps the name bytes, and so the key and IV choice, independent of the platform
        // default charset.
        return fileName.getBytes(StandardCharsets.UTF_8);
    }

    // --- container classes ---

    /** interface for classes providing the Initialisation vectors for a file.  At simplest level each file can be encrypted with the same
     * Initialisation vector.  However to further improve security:
     *   - for cipher block chaining a different IV can be used for different offsets, so one can change the IV such that the
     *    IV for the byte position 0 for one file matches a different file at a different offset (IVs are public and need to match the blocks
     *    to be decrypted)
     *   - for counter mode content can be encrypted with different counters on each file, so the counter value can be changed based on file
     *     and/or offset.  This can be thought of as file-relative candidate shifting.
     *
     */
    protected interface FileIvGenerator {
        /** generates an IV for the supplied offset.  Offset should align to 16-byte block. */
        AlgorithmParameterSpec getIvForOffset(long offset);
    }
}
