/*
 * Where a device sits: whether docked, and at which dock controller.
 */
package com.albenex.pss.discovery.external_agent.dto;

public class ExternalAgentDeviceLocationAdto {

    public boolean docked;

    public DockControllerLocationAdto dockController;

}
