package com.albenex.pss.discovery.bas.sync;

import com.albenex.pss.discovery.bas.DataType;
import com.albenex.pss.discovery.filestore.FileStoreDriver;
import com.albenex.pss.dock.platform.discovery.fs.PlatformUtil;
import com.albenex.pss.dock.platform.discovery.util.FileSystemUtil;
import com.albenex.pss.dock.platform.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Where the synced BAS items are kept: each type in its own folder under the storage root, with
 * the server's hashes in the root itself. Failures are logged, not thrown.
 */
public class BasSyncStorageUtil {
    private static final Log LOG = Log.makeLog();
    private static final String STORAGE_ROOT = "/data/pss/rta";

    /**
     * The folder of the type, or the storage root for null.
     */
    public Path getStorageDir(DataType type) {
        Path root = PlatformUtil.getPath(STORAGE_ROOT);
        return type == null ? root : root.resolve(type.name().toLowerCase());
    }

    public Path getPath(DataType type) {
        return getStorageDir(type).resolve(type.filename);
    }

    /**
     * Moves a downloaded file into place, replacing the stored one.
     */
    public void saveFile(Path dest, Path src) {
        try {
            Files.createDirectories(dest.getParent());
            Files.move(src, dest, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            LOG.error(e, "Could not save %s", dest);
        }
    }

    /**
     * Copies a plain downloaded file into place through the driver, which encrypts it. The driver
     * is closed afterwards; the source is left for the caller to remove.
     */
    public void saveFileEncrypted(FileStoreDriver driver, Path dest, Path src) {
        try (driver;
             InputStream in = Files.newInputStream(src)) {
            Files.createDirectories(dest.getParent());
            try (OutputStream out = driver.writeOpen(dest, false)) {
                in.transferTo(out);
            }
        } catch (IOException e) {
            LOG.error(e, "Could not save %s", dest);
        }
    }

    public void cleanupFile(Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            LOG.warn(e, "Could not delete %s", file);
        }
    }

    /**
     * Deletes the profile, the users and the users index; the jar and hashes stay.
     */
    public void deleteConfigData() {
        cleanupFile(getPath(DataType.Profile));
        cleanupFile(getPath(DataType.User));
        cleanupFile(FileSystemUtil.USERS_RFID_INDEX_FILE);
    }

    /**
     * Deletes the whole storage folder.
     */
    public void deleteAll() {
        Path root = getStorageDir(null);
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(root)) {
            paths.sorted(Comparator.reverseOrder()).forEach(this::cleanupFile);
        } catch (IOException e) {
            LOG.warn(e, "Could not delete %s", root);
        }
    }
}
