/*
 * Bundles the version wrapper, image validator and file provider into one object with final
 * fields. defaultHelpers builds each part with its no-argument constructor, and the
 * package-private constructor lets code in the same package pass its own parts.
 */
package com.albenex.pss.discovery.external_agent.firmware;

import com.albenex.pss.discovery.VersionWrapper;

/**
 * What a firmware upgrade controller relies on besides the client and the dock.
 */
public class DelegateHelpers {

    final VersionWrapper version;

    final FirmwareImageValidator firmwareImageValidator;

    final FirmwareFileProvider firmwareFileProvider;

    DelegateHelpers(VersionWrapper version, FirmwareImageValidator firmwareImageValidator,
            FirmwareFileProvider firmwareFileProvider) {
        this.version = version;
        this.firmwareImageValidator = firmwareImageValidator;
        this.firmwareFileProvider = firmwareFileProvider;
    }

    public static DelegateHelpers defaultHelpers() {
        return new DelegateHelpers(new VersionWrapper(), new FirmwareImageValidator(), new FirmwareFileProvider());
    }

}
