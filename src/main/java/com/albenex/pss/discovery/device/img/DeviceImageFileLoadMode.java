package com.albenex.pss.discovery.device.img;

public enum DeviceImageFileLoadMode {
    /** The whole file is present: every sub-image is checked and its type must be known. */
    FULL,
    /**
     * Only the header needs to be present (the data may follow or not); sub-image data is not
     * checked, and file or sub-image types this build does not know are let through.
     */
    HEADER_ALLOW_UNKNOWN
}
