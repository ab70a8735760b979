package com.albenex.pss.discovery.filestore;

import com.albenex.pss.dock.platform.util.Log;
import com.albenex.pss.util.OutputStreamWithCommitControl;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.SeekableByteChannel;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.SecretKeySpec;

/** class that writes a byte stream, encrypting it and passing it to the contained output stream
 *
 * The bulk of the work is done using a cipher for the supplied output stream.  This works for sequential writes; however
 * random writes at offsets are also supported provided the following:
 * <ul>
 *   <li>The offset is aligned to a block boundary (16 bytes)
 *   <li>The length must be either restricted to a single block (16 bytes) or cover a set of blocks - providing
 *       the following are true:
 *       <ul>
 *          <li>The underlying stream supports independent writes; i.e. the seekable channel has not been
 *              replaced
 *          <li>The bytes within this range have not previously been written to.
 *       </ul>
 * </ul>
 * It is up to the caller to enforce the second requirement, as for simplicity the handling of the random access
 * writes does not require a re-write of the file.  During a seekable write, the driver providing the basic underlying
 * cipher implementation will be transparently queried at the start of the write block to align the write block to the
 * underlying cipher requirements - for example, for some stream ciphers this may add a pre-amble of several bytes.  This
 * pre-amble must not cross a block boundary!
 */
public class EncryptingFileOutputStream extends OutputStream {
    private static final Log LOG = Log.makeLog();

    // bytes used when skipping over "dummy" bytes.
    private static final byte[] DUMMY_BYTES = new byte[16];

    private final OutputStream output; // underlying output
    private final SecretKeySpec keySpec;
    private final EncryptingFileStoreDriver.FileIvGenerator ivGenerator;
    private final EncryptingFileStoreDriver driver;
    private final OutputStreamWithCommitControl baseCommitControl;

    private boolean open = true;
    private SeekableByteChannel channel;
    private Cipher writeCipher;
    private byte[] singleByteBuffer = new byte[1];
    private long position;
    private long len;

    // fields associated with seekable writes
    private long rewriteFilePos;
    private byte[] rewriteBuffer;
    private int rewritePos;

    public EncryptingFileOutputStream(OutputStream os, SecretKeySpec keySpec, EncryptingFileStoreDriver.FileIvGenerator ivGenerator, EncryptingFileStoreDriver driver) throws IOException {
        output = os;
        this.keySpec = keySpec;
        this.ivGenerator = ivGenerator;
        this.driver = driver;
        baseCommitControl = os instanceof OutputStreamWithCommitControl ? (OutputStreamWithCommitControl) os : null;
        // The sequential cipher starts at offset 0, so plain writes are encrypted as one run from
        // the start of the file.
        writeCipher = createCipher(Cipher.ENCRYPT_MODE, 0);
    }

    @Override
    public void write(int b) throws IOException {
        // Once the sequential cipher has been completed, every write goes through the seeked path,
        // with a fresh cipher per call at the current position.
        if (writeCipher == null) {
            // see class comments for help about this approach.
            startSeekedWrite(1);
            rewriteBuffer[rewritePos] = (byte) b;
            commitSeekedWrite();
        } else {
            singleByteBuffer[0] = (byte) b;
            // The cipher may hold back a partial block and return null or nothing; position still
            // counts plaintext bytes, not ciphertext written.
            byte[] cipherText = writeCipher.update(singleByteBuffer, 0, 1);
            if (cipherText != null) {
                output.write(cipherText);
            }
            position++;
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (writeCipher == null) {
            // see class comments for help about this approach.
            startSeekedWrite(len);
            System.arraycopy(b, off, rewriteBuffer, rewritePos, len);
            commitSeekedWrite();
        } else {
            byte[] cipherText = writeCipher.update(b, off, len);
            if (cipherText != null) {
                output.write(cipherText);
            }
            position += len;
        }
    }

    @Override
    public void close() throws IOException {
        if (writeCipher != null) {
            flushAndCompleteCipher(); // completes the cipher and writes its remaining output.
        }
        output.close();
        // When output is itself the channel, closing output has already closed it; a channel from
        // a FileOutputStream is a separate object.
        if (channel != null && channel != output) {
            channel.close();
        }
        open = false;
    }


    // --- private methods ---

    /** flushes and completes the write cipher and then nulls it.  Can no longer write after calling.
     */
    private void flushAndCompleteCipher() throws IOException {
        try {
            byte[] cipherBytes = writeCipher.doFinal();
            if (cipherBytes != null) {
                output.write(cipherBytes);
            }
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            // Cipher failures are logged rather than thrown so that close still goes on to close
            // the underlying stream.
            LOG.error(e, "error flushing cipher");
        }

        // flush so the data writes out to disk.
        try {
            output.flush();
        } catch (IOException e) {
            // carry on;
        }

        writeCipher = null;
        // Records the plaintext length at the point the sequential cipher finished.
        len = position;
    }

    private SeekableByteChannel getChannel() {
        if (channel == null) {
            channel = getSeekableChannel(output);
        }
        return channel;
    }


    private void startSeekedWrite(int writeLen) throws IOException {
        // Checked before any state changes, so a refused rewrite leaves position untouched.
        if (!driver.canWriteSeekedDataIndependently()) {
            throw new IOException("cannot write seeked data independently");
        }

        rewriteBuffer = new byte[writeLen];
        rewritePos = 0;
        // The rewrite covers [position, position + writeLen): at position 32 with 16 bytes it
        // covers 32..47 and position becomes 48.
        rewriteFilePos = position;
        position += writeLen;
    }

    /** commits the data written so far to rewriteBuffer to file, then resets the rewriteBuffer
     */
    private void commitSeekedWrite() throws IOException {
        SeekableByteChannel channel = getChannel();
        // File offset is taken to equal plaintext offset here. Output and channel share one file
        // position, so the later output.write lands at rewriteFilePos.
        channel.position(rewriteFilePos);

        int preBytes = driver.getPrereadByteCount(rewriteFilePos);
        // The cipher starts at the aligned-down offset and is primed with preBytes dummy bytes,
        // e.g. offset 20 with 4 pre-bytes uses the IV for 16 and discards 4 bytes. DUMMY_BYTES
        // holds 16, so preBytes cannot exceed that.
        Cipher cipher = createCipher(Cipher.ENCRYPT_MODE, rewriteFilePos - preBytes);
        if (preBytes > 0) {
            byte[] discard = cipher.update(DUMMY_BYTES, 0, preBytes);
            if (discard == null || discard.length != preBytes) {
                // unexpected - shouldn't be returning null with block ciphers
                throw new IOException("Unexpected failed to skip pre-bytes during seek rewrite " + (discard == null ? "null" : discard.length));
            }
        }
        byte[] encryptedData = cipher.update(rewriteBuffer);
        rewriteBuffer = null;
        output.write(encryptedData);
        try {
            // Any tail from doFinal means the cipher held bytes back and the rewrite on disk would
            // be short, so it is treated as an error.
            byte[] obuffer = cipher.doFinal();
            if (obuffer != null && obuffer.length > 0) {
                throw new IOException("Unexpected tail data when encrypting seek rewrite data");
            }
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            throw new IOException("Unexpected error when encrypting seek rewrite data", e);
        }
    }

    // creates a cipher ready for use for writing.
    private Cipher createCipher(int mode, long offset) throws IOException {
        Cipher cipher = driver.createCipher();
        AlgorithmParameterSpec ivSpec = ivGenerator.getIvForOffset(offset);
        try {
            cipher.init(mode, keySpec, ivSpec);
            return cipher;
        } catch (Throwable t) {
            // Throwable is caught so that runtime failures during init also reach the caller as
            // IOException.
            throw new IOException("Failed to initialise cipher for encryption", t);
        }
    }


    // --- statics ---

    /**
     * returns a seekable channel for the contained output stream, or null if not supported.
     */
    public static SeekableByteChannel getSeekableChannel(OutputStream os) {
        // Tested first so that a stream which is itself a channel is used directly.
        if (os instanceof SeekableByteChannel) {
            return (SeekableByteChannel) os;
        } else if( os instanceof FileOutputStream) {
            return ((FileOutputStream) os).getChannel();
        } else {
            return null;
        }
    }
}
