/*
 * Carries a dock controller's did and short ID as two public strings, which the create factory
 * fills from an IntelligentChargerBase.
 */
package com.albenex.pss.discovery.external_agent.dto;

import com.albenex.pss.discovery.IntelligentChargerBase;

/**
 * Identifies the dock controller a device sits in.
 */
public class DockControllerLocationAdto {

    public String did;

    public String shortId;

    /**
     * Reads both values once, at call time, so later changes on the charger do not show in the
     * returned object. A null argument throws NullPointerException.
     */
    public static DockControllerLocationAdto create(IntelligentChargerBase dockController) {
        DockControllerLocationAdto adto = new DockControllerLocationAdto();
        adto.did = dockController.getDid();
        adto.shortId = dockController.getShortId();
        return adto;
    }

}
