/*
 * Builds a single-thread scheduler, and wraps runnables and Jetty response listeners so that each
 * callback runs under a chosen thread name. Every wrapper goes through runNamed. runNamed renames
 * the current thread, runs the work, and optionally logs a RuntimeException or Error before
 * rethrowing it. It always restores the previous name, so a pooled thread gets its old name back
 * after each callback.
 */
package com.albenex.pss.discovery.util;

import com.albenex.pss.dock.platform.util.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.function.LongConsumer;

import pss.org.eclipse.jetty.client.api.Response;
import pss.org.eclipse.jetty.client.api.Result;
import pss.org.eclipse.jetty.http.HttpField;
import pss.org.eclipse.jetty.util.Callback;

public class ThreadUtil {
    private static final Log LOG = Log.makeLog();

    private ThreadUtil() {
    }

    /**
     * One thread with the given name, stack size (0 for the default) and daemon flag.
     * removeOnCancel drops cancelled tasks from the queue at once.
     */
    public static ScheduledExecutorService newSingleThreadScheduledExecutor(String name, long stackSize, boolean daemon, boolean removeOnCancel) {
        // A core size of 1 gives one worker thread, and any further tasks queue behind it. Thread
        // treats a stackSize of 0 as no request.
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, r -> {
            Thread t = new Thread(null, r, name, stackSize);
            t.setDaemon(daemon);
            return t;
        });
        // Without this setting, a cancelled task stays queued until its delay runs out, which adds
        // up when timers are restarted often.
        executor.setRemoveOnCancelPolicy(removeOnCancel);
        return executor;
    }

    /**
     * Runs r with the current thread renamed to name, then restores the old name. With
     * logExceptions an exception from r is logged before it is rethrown, as executors and Jetty
     * would otherwise drop it unseen.
     */
    private static void runNamed(String name, boolean logExceptions, Runnable r) {
        Thread thread = Thread.currentThread();
        String oldName = thread.getName();
        // Renaming happens before the try, so the finally block always has oldName to restore.
        thread.setName(name);
        try {
            r.run();
        } catch (RuntimeException | Error e) {
            if (logExceptions) {
                LOG.error(e, "Uncaught exception in %s", name);
            }
            throw e;
        } finally {
            thread.setName(oldName);
        }
    }

    /**
     * Wraps a task for an executor, so its thread carries name only while the task runs.
     */
    public static class NamedRunnable implements Runnable {
        private final Runnable runnable;
        private final String name;
        private final boolean logExceptions;

        public NamedRunnable(Runnable runnable, String name, boolean logExceptions) {
            this.runnable = runnable;
            this.name = name;
            this.logExceptions = logExceptions;
        }

        @Override
        public void run() {
            runNamed(name, logExceptions, runnable);
        }
    }

    /**
     * A Jetty response completion callback that runs under name.
     */
    public static class NamedResponseCompleteListener implements Response.CompleteListener {
        private final Response.CompleteListener listener;
        private final String name;
        private final boolean logExceptions;

        public NamedResponseCompleteListener(Response.CompleteListener listener, String name, boolean logExceptions) {
            this.listener = listener;
            this.name = name;
            this.logExceptions = logExceptions;
        }

        @Override
        public void onComplete(Result result) {
            runNamed(name, logExceptions, () -> listener.onComplete(result));
        }
    }

    /**
     * Passes every response event on to the wrapped listener, each under the thread name.
     */
    public static class NamedResponseAdapter implements Response.Listener {
        private final Response.Listener listener;
        private final String name;
        private final boolean logExceptions;

        public NamedResponseAdapter(Response.Listener.Adapter listener, String name, boolean logExceptions) {
            this.listener = listener;
            this.name = name;
            this.logExceptions = logExceptions;
        }

        @Override
        public void onBegin(Response response) {
            runNamed(name, logExceptions, () -> listener.onBegin(response));
        }

        @Override
        public boolean onHeader(Response response, HttpField field) {
            // A lambda cannot assign a local variable, so this one-element array carries the
            // wrapped listener's answer out. If the listener throws, the exception propagates and
            // the default true is never returned.
            boolean[] keep = {true};
            runNamed(name, logExceptions, () -> keep[0] = listener.onHeader(response, field));
            return keep[0];
        }

        @Override
        public void onHeaders(Response response) {
            runNamed(name, logExceptions, () -> listener.onHeaders(response));
        }

        @Override
        public void onBeforeContent(Response response, LongConsumer demand) {
            runNamed(name, logExceptions, () -> listener.onBeforeContent(response, demand));
        }

        /**
         * Every content overload is forwarded separately. Whichever variant Jetty calls then
         * reaches the same variant on the wrapped listener, including any override of the
         * demand-aware form.
         */
        @Override
        public void onContent(Response response, LongConsumer demand, ByteBuffer content, Callback callback) {
            runNamed(name, logExceptions, () -> listener.onContent(response, demand, content, callback));
        }

        @Override
        public void onContent(Response response, ByteBuffer content, Callback callback) {
            runNamed(name, logExceptions, () -> listener.onContent(response, content, callback));
        }

        @Override
        public void onContent(Response response, ByteBuffer content) {
            runNamed(name, logExceptions, () -> listener.onContent(response, content));
        }

        @Override
        public void onSuccess(Response response) {
            runNamed(name, logExceptions, () -> listener.onSuccess(response));
        }

        @Override
        public void onFailure(Response response, Throwable failure) {
            runNamed(name, logExceptions, () -> listener.onFailure(response, failure));
        }

        @Override
        public void onComplete(Result result) {
            // Completion comes last in Jetty's event order, so this is the final callback to run
            // under name.
            runNamed(name, logExceptions, () -> listener.onComplete(result));
        }
    }
}
