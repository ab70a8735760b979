package com.albenex.pss.dock.platform.discovery.util;

import com.albenex.pss.dock.platform.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Runs OS commands with their output passed through chains of filter streams.
 */
public class ProcessUtils {
    private static final Log LOG = Log.makeLog();

    public interface FilterFactory {
        FilterOutputStream createFilter(OutputStream os) throws IOException;
    }

    /**
     * Same as the six-argument form, with the output logged.
     */
    public static int execForeground(ProcessCommand command, FilterFactory[] stdoutFilterFactories,
            FilterFactory[] stderrFilterFactories, boolean waitStdout, boolean waitStderr)
            throws InterruptedException, IOException {
        return execForeground(command, stdoutFilterFactories, stderrFilterFactories, waitStdout, waitStderr, true);
    }

    /**
     * Runs the command and returns its exit code. Each output stream goes through its filters:
     * the first wraps the base stream (the log when wrapOsToLog is set, otherwise nothing), each
     * next one wraps the one before, and the output is written to the last. Once the output ends
     * the chain is flushed, once, and never closed, so a filter may end its work on flush while the
     * stream under it stays open. waitStdout/waitStderr also wait until that output has passed
     * through its chain.
     */
    public static int execForeground(ProcessCommand command, FilterFactory[] stdoutFilterFactories,
            FilterFactory[] stderrFilterFactories, boolean waitStdout, boolean waitStderr, boolean wrapOsToLog)
            throws InterruptedException, IOException {
        String name = command.args().get(0);
        OutputStream out = chain(stdoutFilterFactories, wrapOsToLog ? new LogOutputStream(name, false) : OutputStream.nullOutputStream());
        OutputStream err = chain(stderrFilterFactories, wrapOsToLog ? new LogOutputStream(name, true) : OutputStream.nullOutputStream());
        LOG.debug("exec: %s", command);
        Process process = new ProcessBuilder(command.args()).start();
        process.getOutputStream().close();
        Thread outPump = pump(process.getInputStream(), out, name + "-stdout");
        Thread errPump = pump(process.getErrorStream(), err, name + "-stderr");
        int exitCode = process.waitFor();
        if (waitStdout) {
            outPump.join();
        }
        if (waitStderr) {
            errPump.join();
        }
        LOG.debug("exit %s: %s", exitCode, command);
        return exitCode;
    }

    private static OutputStream chain(FilterFactory[] factories, OutputStream base) throws IOException {
        OutputStream os = base;
        if (factories != null) {
            for (FilterFactory factory : factories) {
                os = factory.createFilter(os);
            }
        }
        return os;
    }

    private static Thread pump(InputStream in, OutputStream os, String name) {
        Thread thread = new Thread(() -> {
            try (InputStream input = in) {
                input.transferTo(os);
                os.flush();
            } catch (IOException e) {
                LOG.warn(e, "Failed to pass on the output of %s", name);
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /**
     * Logs each line written, and on flush whatever is left of an unfinished line.
     */
    private static class LogOutputStream extends OutputStream {
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();
        private final String name;
        private final boolean error;

        LogOutputStream(String name, boolean error) {
            this.name = name;
            this.error = error;
        }

        @Override
        public void write(int b) {
            if (b == '\n') {
                flush();
            } else {
                line.write(b);
            }
        }

        @Override
        public void flush() {
            if (line.size() > 0) {
                String text = line.toString(StandardCharsets.UTF_8);
                line.reset();
                if (error) {
                    LOG.warn("%s: %s", name, text);
                } else {
                    LOG.info("%s: %s", name, text);
                }
            }
        }
    }
}
