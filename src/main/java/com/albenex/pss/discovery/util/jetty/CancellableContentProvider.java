package com.albenex.pss.discovery.util.jetty;

import java.io.IOException;

import pss.org.eclipse.jetty.client.util.DeferredContentProvider;

/**
 * Request content that its source offers piece by piece and closes at the end. Cancelling it
 * marks the content as failed and fails every pending and later offer, so the source learns to
 * stop; a source with more to stop extends cancel(). The upload then counts as failed whatever
 * the server answers.
 */
public class CancellableContentProvider extends DeferredContentProvider {

    private volatile boolean failed;

    public void cancel() {
        failed = true;
        failed(new IOException("Upload content cancelled"));
    }

    public boolean isFailed() {
        return failed;
    }
}
