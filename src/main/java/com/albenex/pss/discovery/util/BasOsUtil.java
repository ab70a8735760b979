package com.albenex.pss.discovery.util;

import com.albenex.pss.dock.platform.discovery.fs.PlatformUtil;

import java.nio.file.Path;

public class BasOsUtil {

    private BasOsUtil() {
    }

    /**
     * Folder for BAS downloads in progress. It is not created here.
     */
    public static Path getDownloadPath() {
        return PlatformUtil.getPath("/tmp/bas");
    }
}
