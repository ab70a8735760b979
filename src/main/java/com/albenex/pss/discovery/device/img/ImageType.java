package com.albenex.pss.discovery.device.img;

public enum ImageType {
    legacy,
    recovery,
    filesystem, 
    bootstrap, 
    test,
    avr,
    monitor,
    stage1,
    upgrade,
    fex,
    efi,
    pkg,
    script,
    kernel,
    dt,
    initramfs,
    android;

    /**
     * 
     * @return true if the image type can only be successfully loaded as the last image of an upgrade
     */
    public boolean isFinal() {
        // bootstrap is both final and upgrade-status capable. legacy is final but reports no
        // status.
        return this == bootstrap || this == legacy;
    }
    
    /**
     * 
     * @return true if upgrade status is supported for this image type
     */
    public boolean isUpgradeStatusSupported() {
        return this == recovery || this == filesystem || this == bootstrap; 
    }
}
