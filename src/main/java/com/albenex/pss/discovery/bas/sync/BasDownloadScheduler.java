package com.albenex.pss.discovery.bas.sync;

import com.albenex.pss.discovery.bas.BasLogic;
import com.albenex.pss.discovery.bas.DataType;
import com.albenex.pss.discovery.external_agent.ExternalAgentPollingClient;
import com.albenex.pss.dock.platform.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads BAS items one at a time, on the thread that calls run(), into temp files whose names
 * end with the type's file name (encrypted for encrypted types). Each item is fetched in chunks of
 * at most the configured size, with the configured delay between chunks. Every download ends by
 * calling its callback once: with the temp file, or as cancelled (also when a chunk could not be
 * fetched or came back short), in which case the temp file is deleted.
 */
public class BasDownloadScheduler {
    private static final Log LOG = Log.makeLog();
    private static final int CHUNK_TIMEOUT_SECS = 120;

    public interface Callback {
        void downloaded(Path file, boolean cancelled);
    }

    private final BasLogic logic;
    private final BlockingQueue<Download> queue = new LinkedBlockingQueue<>();
    private final AtomicInteger pending = new AtomicInteger();
    private volatile Download current;

    public BasDownloadScheduler(BasLogic logic) {
        this.logic = logic;
    }

    public void add(DataType type, String hash, long size, Callback callback) {
        pending.incrementAndGet();
        queue.add(new Download(type, hash, size, callback));
    }

    /**
     * True from add until every added download has ended, just before its callback.
     */
    public boolean isDownloading() {
        return pending.get() > 0;
    }

    /**
     * Queued downloads are called back at once; the running one stops after its current chunk.
     */
    public void cancelDownloads() {
        Download running = current;
        if (running != null) {
            running.cancelled = true;
        }
        List<Download> queued = new ArrayList<>();
        queue.drainTo(queued);
        queued.forEach(d -> d.finish(null));
    }

    public void cleanupDownloadTemp(DataType type, Path file) {
        LOG.info("Removing %s download %s", type, file);
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            LOG.warn(e, "Could not delete %s", file);
        }
    }

    /**
     * Runs downloads until the thread is interrupted.
     */
    public void run() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                current = queue.take();
                current.download();
                current = null;
            }
        } catch (InterruptedException e) {
            // stopping
        }
        LOG.info("Download scheduler stopped");
    }

    private class Download {
        final DataType type;
        final String hash;
        final long size;
        final Callback callback;
        volatile boolean cancelled;

        Download(DataType type, String hash, long size, Callback callback) {
            this.type = type;
            this.hash = hash;
            this.size = size;
            this.callback = callback;
        }

        void download() {
            LOG.info("Downloading %s (%s bytes)", type, size);
            Path file = logic.newTempFilePath(type.filename);
            boolean complete = false;
            try (OutputStream out = type.encrypted ? logic.getEncryptedOutputStream(file) : Files.newOutputStream(file)) {
                ExternalAgentPollingClient client = logic.newHttpClient();
                long offset = 0;
                while (offset < size) {
                    if (offset > 0) {
                        Thread.sleep(logic.getDownloadChunkDelayMs());
                    }
                    if (cancelled) {
                        break;
                    }
                    long length = Math.min(logic.getMaxDownloadChunkSize(), size - offset);
                    CompletableFuture<ExternalAgentPollingClient.ChunkResult> result = new CompletableFuture<>();
                    client.requestChunk(hash, result::complete, offset, length);
                    ExternalAgentPollingClient.ChunkResult chunk = result.get(CHUNK_TIMEOUT_SECS, TimeUnit.SECONDS);
                    if (chunk.failed() || chunk.chunk.length != length) {
                        LOG.warn("Chunk of %s at %s not received (status %s)", type, offset, chunk.status());
                        break;
                    }
                    out.write(chunk.chunk);
                    offset += length;
                }
                complete = offset == size && !cancelled;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (Throwable e) {
                LOG.warn(e, "Download of %s failed", type);
            }
            if (!complete) {
                cleanupDownloadTemp(type, file);
            }
            finish(complete ? file : null);
        }

        /**
         * A null file reports the download as cancelled.
         */
        void finish(Path file) {
            pending.decrementAndGet();
            callback.downloaded(file, file == null);
        }
    }
}
