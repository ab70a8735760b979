package com.albenex.pss.discovery.bas;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * System class loader (-Djava.system.class.loader) that can take the RTA jar once it has been
 * synced. Classes are looked up in the parent first, so the jar sees the dock controller's classes.
 */
public class BasClassLoader extends URLClassLoader {
    static {
        ClassLoader.registerAsParallelCapable();
    }

    public BasClassLoader(ClassLoader parent) {
        super(new URL[0], parent);
    }

    public void add(URL url) {
        addURL(url);
    }
}
