package com.albenex.pss.dock.platform.discovery.util;

import com.albenex.pss.dock.platform.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * The Linux watchdog device. It is opened, and so armed, on the first kick: until the program
 * kicks, nothing watches it. Every write feeds it; writing 'V' before closing disarms it.
 */
public class LinuxWatchdog implements Watchdog {
    private static final Log LOG = Log.makeLog();
    private static final long KICK_INTERVAL_MS = 10_000;

    private final Path device;
    private OutputStream out;
    private long kickUntil;
    private Thread kicker;
    private boolean restartExpected;

    public LinuxWatchdog(FileSystem fileSystem) {
        device = fileSystem.getPath("/dev/watchdog");
    }

    @Override
    public synchronized void kick(String reason) {
        if (restartExpected) {
            return;
        }
        try {
            if (out == null) {
                out = Files.newOutputStream(device, StandardOpenOption.WRITE);
                LOG.info("Watchdog %s armed (%s)", device, reason);
            }
            out.write('k');
            out.flush();
        } catch (IOException e) {
            LOG.warn(e, "Failed to kick watchdog %s (%s)", device, reason);
        }
    }

    /**
     * A background thread kicks every 10 s until the latest requested time has passed.
     */
    @Override
    public synchronized void kickPeriodically(String reason, long secs) {
        kick(reason);
        kickUntil = Math.max(kickUntil, System.currentTimeMillis() + secs * 1000);
        if (kicker == null) {
            kicker = new Thread(() -> kickUntilDue(reason), "watchdog-" + reason);
            kicker.setDaemon(true);
            kicker.start();
        }
    }

    private void kickUntilDue(String reason) {
        try {
            while (true) {
                Thread.sleep(KICK_INTERVAL_MS);
                synchronized (this) {
                    if (restartExpected || System.currentTimeMillis() >= kickUntil) {
                        kicker = null;
                        return;
                    }
                    kick(reason);
                }
            }
        } catch (InterruptedException e) {
            synchronized (this) {
                kicker = null;
            }
        }
    }

    @Override
    public synchronized void expectRestart(String reason) {
        LOG.info("Restart expected (%s): watchdog stopped", reason);
        restartExpected = true;
        if (out != null) {
            try {
                out.write('V');
                out.close();
            } catch (IOException e) {
                LOG.warn(e, "Failed to disarm watchdog %s", device);
            }
            out = null;
        }
    }
}
