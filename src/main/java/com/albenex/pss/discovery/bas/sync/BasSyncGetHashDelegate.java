/*
 * Handles the result of asking the server for its BAS hashes. It compares them with the known
 * hashes, marks changed items for download, saves the new set, and reports success or failure
 * through OnComplete. Retries are scheduled on the executor the caller passes in.
 */
package com.albenex.pss.discovery.bas.sync;

import com.albenex.pss.discovery.bas.DataType;
import com.albenex.pss.discovery.bas.adto.DcHashAdto;
import com.albenex.pss.discovery.bas.adto.DcHashSetAdto;
import com.albenex.pss.dock.platform.discovery.util.StringUtil;
import com.albenex.pss.dock.platform.util.Log;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Takes the server's hashes into the sync state and schedules the next sync.
 */
public class BasSyncGetHashDelegate {
    private static final Log LOG = Log.makeLog();

    private final Hashes hashes;
    private final BasSyncState stateManager;

    public BasSyncGetHashDelegate(Hashes hashes, BasSyncState stateManager) {
        this.hashes = hashes;
        this.stateManager = stateManager;
    }

    /**
     * Runs the task once after delaySecs seconds; it does not repeat.
     */
    public void scheduleRetry(Runnable task, ScheduledExecutorService executor, int delaySecs) {
        executor.schedule(task, delaySecs, TimeUnit.SECONDS);
    }

    /**
     * latest is null when the request failed. Each type whose hash or size changed is marked
     * UpdateRequired and the new hashes are saved.
     */
    public void handleHashRequestResult(DcHashSetAdto latest, BasSyncStorageUtil storage, OnComplete onComplete) {
        // On failure, nothing is marked or saved; the only effect is complete(false).
        if (latest == null) {
            onComplete.complete(false);
            return;
        }
        boolean changed = false;
        for (DataType type : DataType.values()) {
            DcHashAdto known = hashes.getHash(type);
            DcHashAdto now = latest.get(type);
            // An unknown type, a changed size or a changed hash counts as new. A missing server
            // entry reads as size 0 with a null hash, so an item dropped by the server also
            // differs from a stored one with size above 0.
            if (known == null || known.size != now.size || !StringUtil.areEqual(known.hash, now.hash)) {
                LOG.info("New %s on the server: %s (%s bytes)", type, now.hash, now.size);
                stateManager.setStatus(type, BasSyncState.ConfigurationState.UpdateRequired);
                changed = true;
            }
        }
        if (changed) {
            // The new set is saved once after the loop, under the storage root, and only when
            // something changed.
            hashes.update(latest, storage.getStorageDir(null).toString());
        }
        onComplete.complete(true);
    }
}
