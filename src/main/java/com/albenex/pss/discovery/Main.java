/*
 * Boots the dock controller. It installs the platform provider, reads the dock's serial from
 * /etc/pss/serial, and builds the charger base with a shared pool of five scheduled threads, a
 * watchdog and an LED controller. It then hands the dock's init and shutdown to the platform's
 * startup.
 */
package com.albenex.pss.discovery;

import com.albenex.pss.dock.platform.discovery.fs.DefaultPlatformProvider;
import com.albenex.pss.dock.platform.discovery.fs.PlatformProvider;
import com.albenex.pss.dock.platform.discovery.fs.PlatformUtil;
import com.albenex.pss.dock.platform.discovery.leds.LedController;
import com.albenex.pss.dock.platform.discovery.util.FileUtil;
import com.albenex.pss.dock.platform.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Starts the dock controller. The platform provider is DefaultPlatformProvider unless the system
 * property pss.platform names another class. Started with
 * -Djava.system.class.loader=com.albenex.pss.discovery.bas.BasClassLoader so that BAS sync runs.
 */
public class Main {
    private static final Log LOG = Log.makeLog();

    public static void main(String[] args) throws Exception {
        // The provider is created by reflection, so the named class must implement
        // PlatformProvider and have an accessible no-argument constructor. If the name is wrong,
        // main throws before anything starts.
        String providerClass = System.getProperty("pss.platform", DefaultPlatformProvider.class.getName());
        PlatformUtil.init((PlatformProvider) Class.forName(providerClass).getDeclaredConstructor().newInstance());
        ScheduledExecutorService executor = Executors.newScheduledThreadPool(5);
        String serial = FileUtil.readFile(PlatformUtil.getPath("/etc/pss/serial"));
        IntelligentChargerBaseImpl dock = new IntelligentChargerBaseImpl(serial, executor, PlatformUtil.newWatchdog(),
                new LedController(PlatformUtil.getLEDs()));
        PlatformUtil.startup(() -> {
            try {
                dock.init();
            } catch (Throwable t) {
                LOG.error(t, "Dock controller failed to start");
                // A failed init ends the process with status 1.
                System.exit(1);
            }
        }, dock::shutdown);
        // This hook also runs shutdown when the JVM exits on a signal or through System.exit,
        // including the exit above.
        Runtime.getRuntime().addShutdownHook(new Thread(dock::shutdown, "shutdown"));
    }
}
