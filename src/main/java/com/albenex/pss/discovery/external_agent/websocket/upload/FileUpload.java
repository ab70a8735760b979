/*
 * Collects an upload's bytes in memory and hands them to a completion callback as one UTF-8
 * string. offer writes each chunk into the buffer, adds its size to the running progress and
 * queues the chunk's success or failure callback on the executor. Once progress reaches the size
 * given at construction, the upload is marked closed and the callback receives the text on the
 * calling thread. close delivers whatever has arrived if that has not happened yet. onComplete
 * must therefore be called before the final offer or close.
 */
package com.albenex.pss.discovery.external_agent.websocket.upload;

import com.albenex.pss.dock.platform.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

public class FileUpload implements Upload {

    private static final Log LOG = Log.makeLog();

    private Executor executor;
    private ByteArrayOutputStream stream = new ByteArrayOutputStream();
    private WritableByteChannel channel = Channels.newChannel(stream);
    private OnUploadComplete completionCallback;
    private boolean closed;
    private long total;
    private long progress;

    public FileUpload(Executor executor, long fileSize) {
        this.executor = executor;
        total = fileSize;
    }

    @Override
    public void offer(ByteBuffer bytes, UploadCallback cb) {
        // The chunk size is read before writing, because write drains the buffer and remaining()
        // would then be zero.
        progress += bytes.remaining();
        try {
            channel.write(bytes);
            executor.execute(() -> cb.succeeded());
            // With a declared size of 10, offers of 4 and then 6 bytes bring progress to 10, so
            // the second offer completes the upload.
            if (isComplete()) {
                closed = true;
                completionCallback.onUploadComplete(stream.toString(StandardCharsets.UTF_8.name()));
            }
        } catch (IOException e) {
            executor.execute(() -> cb.failed(e));
        }
    }

    @Override
    public boolean isComplete() {
        // A declared size of zero or less counts as complete before any bytes arrive.
        return closed || progress >= total;
    }

    @Override
    public void close() {
        // An upload that offer() already reported complete is not reported again.
        if (!closed) {
            closed = true;
            completionCallback.onUploadComplete(stream.toString(StandardCharsets.UTF_8));
        }
    }

    @Override
    public void onCancel(Runnable runnable) {
        LOG.warn("onCancel not implemented for FileUpload");
    }

    public void onComplete(OnUploadComplete callback) {
        completionCallback = callback;
    }

    public interface OnUploadComplete {
        void onUploadComplete(String content);
    }
}
