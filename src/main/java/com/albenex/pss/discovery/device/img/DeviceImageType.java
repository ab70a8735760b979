/*
 * Names the kinds of device image file; each constant carries a readable description that toString
 * returns in place of the constant name.
 */
package com.albenex.pss.discovery.device.img;

public enum DeviceImageType {
    pss_legacy("Device legacy firmware image"),
    pss("Device firmware image"),
    pss_ptest("Device production test image"),
    dock_controller("DockController firmware image"),
    edge_controller("EdgeController firmware image"),
    pss3("Device firmware image (pss3)"), // PSS3
    apk("Android image"),
    pss4("Device firmware image (pss4)"),      // PSS4
    m500("M500 firmware image"),  // VehicleEdge
    v700("V700 firmware image"),  // WG
    lte("LTE firmware image"),
    pss4_v500("Device firmware image (pss4/V500)"),  // PSS4/V500
    smart_dock("Smart Dock firmware image"),
    pss4_v200("Device firmware image (pss4/V200)");  // PSS4/V200

    private String desc;

    DeviceImageType(String desc){
        this.desc = desc;
    }

    @Override
    public String toString() {
        // pss3 prints as "Device firmware image (pss3)", so code that needs the constant name must
        // call name() rather than toString().
        return desc;
    }
}
