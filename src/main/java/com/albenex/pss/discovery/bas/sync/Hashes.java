package com.albenex.pss.discovery.bas.sync;

import com.albenex.pss.discovery.bas.DataType;
import com.albenex.pss.discovery.bas.adto.DcHashAdto;
import com.albenex.pss.discovery.bas.adto.DcHashSetAdto;
import com.albenex.pss.dock.platform.discovery.util.FileUtil;
import com.albenex.pss.dock.platform.util.Log;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The latest hashes received from the server, kept in hashes.json in the storage folder so that
 * after a restart the stored items and leftover downloads can be checked against them.
 */
public class Hashes {
    private static final Log LOG = Log.makeLog();
    private static final String FILE_NAME = "hashes.json";

    private final Gson gson = new Gson();
    private volatile DcHashSetAdto latest;

    public void load(String dir) {
        Path file = Path.of(dir, FILE_NAME);
        if (Files.exists(file)) {
            try {
                latest = gson.fromJson(Files.readString(file), DcHashSetAdto.class);
            } catch (IOException | JsonParseException e) {
                LOG.warn(e, "Could not read %s", file);
            }
        }
    }

    /**
     * Null until hashes have been loaded or received.
     */
    public DcHashAdto getHash(DataType type) {
        DcHashSetAdto set = latest;
        return set != null ? set.get(type) : null;
    }

    /**
     * Takes the server's hashes and saves them in the folder.
     */
    public void update(DcHashSetAdto hashes, String dir) {
        latest = hashes;
        Path file = Path.of(dir, FILE_NAME);
        try {
            Files.createDirectories(file.getParent());
            FileUtil.atomicWrite(file, gson.toJson(hashes));
        } catch (IOException e) {
            LOG.warn(e, "Could not save %s", file);
        }
    }
}
