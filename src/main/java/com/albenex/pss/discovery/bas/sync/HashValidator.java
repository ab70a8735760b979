package com.albenex.pss.discovery.bas.sync;

import com.albenex.pss.discovery.bas.BasLogic;
import com.albenex.pss.discovery.bas.DataType;
import com.albenex.pss.discovery.bas.adto.DcHashAdto;
import com.albenex.pss.discovery.filestore.FileStoreDriver;
import com.albenex.pss.dock.platform.discovery.util.StringUtil;
import com.albenex.pss.dock.platform.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.HexFormat;

/**
 * Checks BAS files against the server's hashes: lowercase hex SHA-256 of the plain content.
 */
public class HashValidator {
    private static final Log LOG = Log.makeLog();

    private final BasLogic logic;

    public HashValidator(BasLogic logic) {
        this.logic = logic;
    }

    /**
     * Sets each type AvailableInTemp when a checked download of it is waiting, Synchronised when
     * the stored file matches its hash, otherwise UpdateRequired.
     */
    public void validateHashesAndUpdateState(Hashes hashes, BasSyncStorageUtil storage, BasSyncState state, BasSync sync) {
        for (DataType type : DataType.values()) {
            DcHashAdto hash = hashes.getHash(type);
            BasSyncState.ConfigurationState status = BasSyncState.ConfigurationState.UpdateRequired;
            if (hash != null && sync.validTempFileAvailable(type, hash)) {
                status = BasSyncState.ConfigurationState.AvailableInTemp;
            } else if (hash != null && StringUtil.areEqual(hash.hash, storedFileHash(type, storage.getPath(type), sync))) {
                status = BasSyncState.ConfigurationState.Synchronised;
            }
            LOG.info("%s is %s", type, status);
            state.setStatus(type, status);
        }
    }

    /**
     * Null when the file cannot be read.
     */
    public String getFileHash(BasSync.TempFileDetails details, boolean encrypted) {
        try (InputStream in = encrypted ? logic.getEncryptedInputStream(details.path) : Files.newInputStream(details.path)) {
            return hash(in);
        } catch (Throwable e) {
            LOG.warn(e, "Could not hash %s", details.path);
            return null;
        }
    }

    /**
     * Compares the hash of the content only: the size on disk of an encrypted file need not tell
     * the size of its content.
     */
    public boolean isValidFile(DcHashAdto hash, DataType type, BasSync.TempFileDetails details) {
        if (StringUtil.areEqual(details.getHash(), hash.hash)) {
            return true;
        }
        LOG.warn("Downloaded %s does not match its hash", type);
        return false;
    }

    /**
     * The user list is stored through the file store driver, the other types as downloaded.
     */
    private String storedFileHash(DataType type, Path path, BasSync sync) {
        if (!Files.exists(path)) {
            return null;
        }
        try {
            if (type != DataType.User) {
                try (InputStream in = sync.getInputStreamForType(type)) {
                    return hash(in);
                }
            }
            try (FileStoreDriver driver = logic.cipherUtil().driver();
                 InputStream in = driver.read(path, 0, Files.size(path), false)) {
                return hash(in);
            }
        } catch (Throwable e) {
            LOG.warn(e, "Could not hash %s", path);
            return null;
        }
    }

    private static String hash(InputStream in) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        in.transferTo(new DigestOutputStream(OutputStream.nullOutputStream(), digest));
        return HexFormat.of().formatHex(digest.digest());
    }
}
