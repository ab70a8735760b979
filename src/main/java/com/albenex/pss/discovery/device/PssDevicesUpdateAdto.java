package com.albenex.pss.discovery.device;

import java.util.List;

/**
 * Body of PUT /update from the local daemon: every PSS device it sees now. Parse it with
 * {@link PssDevice.Adapter} registered.
 */
public class PssDevicesUpdateAdto {

    public List<PssDevice> devices;

}
