/*
 * Queues status changes for docks and devices, plus command results, until a poller drains them
 * all at once into one numbered status report. Update methods merge new fields into the one
 * pending entry per dock or device id, so several changes between drains collapse into a single
 * entry. getAvailableUpdates copies and clears the queues and advances a sequence number that runs
 * from 1 to 99. Each queue is guarded by locking its own collection, while reset and the drain
 * also hold the manager's own lock. Device entries are held back while the dock controller reports
 * BAS active, and a ConnectionHistoryController per device records connects and disconnects across
 * drains.
 */
package com.albenex.pss.discovery.external_agent;

import com.albenex.pss.discovery.IntelligentChargerBase;
import com.albenex.pss.discovery.IntelligentChargerBaseImpl;
import com.albenex.pss.discovery.charge.ConnectionHistoryController;
import com.albenex.pss.discovery.device.Device;
import com.albenex.pss.discovery.device.Device.DeviceType;
import com.albenex.pss.discovery.device.PssDevice;
import com.albenex.pss.discovery.device.PssDeviceMode;
import com.albenex.pss.discovery.external_agent.dto.CertificatesAdto;
import com.albenex.pss.discovery.external_agent.dto.DiscoveryAdto;
import com.albenex.pss.discovery.external_agent.dto.DockControllerLocationAdto;
import com.albenex.pss.discovery.external_agent.dto.ErrorAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentCommandResponseAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentDeviceAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentDeviceLocationAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentDeviceMetadataAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentDeviceStatus;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentDeviceStatusChangeReason;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentDockAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentFileAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentSecurityAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentStatusAdto;
import com.albenex.pss.discovery.external_agent.dto.PssHardwareAdto;
import com.albenex.pss.discovery.external_agent.dto.TestConnectionResponseAdto;
import com.albenex.pss.discovery.external_agent.dto.UpgradeStatusAdto;
import com.albenex.pss.discovery.ssh.json.BatteryStatus;
import com.albenex.pss.dock.platform.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExternalAgentStatusManager {

    private final static Log LOG = Log.makeLog();

    /**
     * Source of the dock controller and the agent id; the dock controller is read on each
     * connected device update and on each BAS check.
     */
    private final ExternalAgentLogicImpl logic;
 
    /**
     * Sequence number of the last report handed out; 0 means none yet, which the drain sends as a
     * null previous number.
     */
    private int lastStatusSequenceNumber;
    private final Map<String, ExternalAgentDockAdto> docks = new HashMap<>();
    private final Map<String, ExternalAgentDeviceAdto> devices = new HashMap<>();
    /**
     * Connection history per device id; unlike the pending maps it is neither drained nor cleared
     * by reset, so getDeviceConnectedTime keeps answering across drains. It is guarded by the
     * devices lock.
     */
    private final Map<String, ConnectionHistoryController> deviceConnectionStatus = new HashMap<>();
    /**
     * Command responses in completion order; unlike the maps, several responses for the same id
     * are all kept.
     */
    private final List<ExternalAgentCommandResponseAdto> commands = new ArrayList<>();

    public ExternalAgentStatusManager(ExternalAgentLogicImpl logic) {
        this.logic = logic;
    }

    /**
     * Drops everything pending and restarts numbering, so the next report carries no previous
     * sequence number and is numbered 1.
     */
    public synchronized void reset() {
        lastStatusSequenceNumber = 0;
        synchronized (docks) {
            docks.clear();
        }
        synchronized (devices) {
            devices.clear();
        }
        synchronized (commands) {
            commands.clear();
        }
    }

    private void setErrorStatus(ExternalAgentDeviceAdto adto) {
        // Only reached for a legacy device, so the mode sent is agent rather than its legacy mode.
        adto.discovery.mode = PssDeviceMode.agent;
        adto.status = ExternalAgentDeviceStatus.ERROR;        
    }
    
    /**
     * Returns the pending entry or a fresh one that is not yet stored; updateDockStatus puts it
     * into docks under the dock lock.
     */
    ExternalAgentDockAdto getOrCreateDock(IntelligentChargerBaseImpl dock) {
        ExternalAgentDockAdto dadto = docks.get(dock.getDid());
        if (dadto == null) {
            dadto = new ExternalAgentDockAdto();
            dadto.did = dock.getDid();
        }
        return dadto;
    }
    
    /**
     * Type and discovery are set only when the entry is created, so a device already queued keeps
     * its first discovery mode until the next drain. A legacy device that connects without
     * forwarding is queued as ERROR. Callers hold the devices lock.
     */
    ExternalAgentDeviceAdto getOrCreateDevice(Device device, ExternalAgentDeviceStatus status) {
        ExternalAgentDeviceAdto dadto = devices.get(device.getDid());
        if (dadto == null) {
            dadto = new ExternalAgentDeviceAdto();
            dadto.did = device.getDid();
            dadto.type = device.getType();
            switch(device.getType()) {
            case pss:
                dadto.discovery = new DiscoveryAdto();
                PssDevice pss = device.getPssDevice();
                switch(pss.getMode()) {
                case legacy:
                    // The ERROR case needs both a legacy device that is not forwarding and a
                    // CONNECTED update; any other legacy update falls through and sends legacy as
                    // its mode.
                    if ((!pss.isForwarding()) && (status == ExternalAgentDeviceStatus.CONNECTED)) {
                        setErrorStatus(dadto);
                        break;
                    }
                    // Fall through is success
                case discovered:
                    dadto.discovery.mode = pss.getMode();
                    break;
                case dev_agent:
                    dadto.discovery.mode = pss.getMode();
                    break;
                default:
                    LOG.info("unexpected state");
                    break;
                }
                break;
            case hipss:
                dadto.discovery = new DiscoveryAdto();
                dadto.discovery.mode = device.getPssDevice().getMode();
                break;
            case dcAgentComms:
                dadto.discovery = new DiscoveryAdto();
                // These entries always report dev_agent, whatever mode the device itself holds.
                dadto.discovery.mode = PssDeviceMode.dev_agent;
                break;
            // Other device types get no discovery object, which is why later code touches
            // discovery only for pss and hipss.
            default:
                break;
            }
        }
        return dadto;
    }

    public void updateDockStatus(IntelligentChargerBaseImpl dock, UpgradeStatusAdto upgradeStatus, ExternalAgentSecurityAdto security, CertificatesAdto certificatesAdto) {
        synchronized(docks) {
	        ExternalAgentDockAdto dadto = getOrCreateDock(dock);
	        if (upgradeStatus != null)
	            dadto.upgradeStatus = upgradeStatus;
	        if (security != null)
	            dadto.security = security;
	        if (certificatesAdto != null)
	        	dadto.certificates = certificatesAdto;
	        docks.put(dadto.did, dadto);
        }
    }

    public void updateDeviceStatus(Device device, ExternalAgentDeviceStatus status, ExternalAgentDeviceStatusChangeReason reason) {
        updateDeviceStatus(device, status, reason, null, null, null, null);
    }

    public void updateDeviceStatus(Device device, ExternalAgentDeviceStatus status, ExternalAgentDeviceStatusChangeReason statusChangeReason, ExternalAgentDeviceMetadataAdto metadata, List<ExternalAgentFileAdto> discoveredFiles, List<String> deletedFiles, BatteryStatus batteryStatus) {
        // All work happens under the devices lock, which also guards deviceConnectionStatus and
        // meets the precondition of getOrCreateDevice.
        synchronized(devices) {
            ExternalAgentDeviceAdto dadto = getOrCreateDevice(device, status);
            // The history is created the first time a device id is seen and is kept from then on.
            ConnectionHistoryController csc = deviceConnectionStatus.get(device.getDid());
            if (csc == null) {
                csc = newConnectionHistoryController();
                deviceConnectionStatus.put(device.getDid(), csc);
            }
            // An ERROR entry stays ERROR on CONNECTED until the drain.
            if (status != null && !(status == ExternalAgentDeviceStatus.CONNECTED && dadto.status == ExternalAgentDeviceStatus.ERROR))
                dadto.status = status;
            if (statusChangeReason != null)
                dadto.statusChangeReason = statusChangeReason;
            if (metadata != null)
                dadto.metadata = metadata;
            // File lists are appended, not replaced, so files from several updates between drains
            // all reach the next report, repeated entries included.
            if (discoveredFiles != null)
                dadto.discoveredFiles.addAll(discoveredFiles);
            if (deletedFiles != null)
                dadto.deletedFiles.addAll(deletedFiles);
            if (batteryStatus != null)
                dadto.batteryStatus = batteryStatus;
            // Discovery exists for these types because getOrCreateDevice made it when the entry
            // was created.
            if ((dadto.type == DeviceType.pss) || (dadto.type == DeviceType.hipss)) {
                dadto.discovery.response = device.getPssDevice().getDiscoveryResponse();
            }
            // Tests the merged status, not the argument, so any update to a CONNECTED entry
            // refreshes short id, location and hardware and calls connect again.
            if (dadto.status == ExternalAgentDeviceStatus.CONNECTED) {
                dadto.shortId = device.getShortId();
                csc.connect();
                ExternalAgentDeviceLocationAdto loc = new ExternalAgentDeviceLocationAdto();
                // Location is rebuilt each time; its dock controller part is left unset when logic
                // has no dock controller.
                loc.docked = true;
                IntelligentChargerBase dc = logic.getDockController();
                if (dc != null)
                	loc.dockController = DockControllerLocationAdto.create(dc);
                dadto.location = loc;
                if ((dadto.type == DeviceType.pss) || (dadto.type == DeviceType.hipss)) {
                    PssHardwareAdto hardware = new PssHardwareAdto();
                    hardware.did = device.getDid();
                    hardware.hardwareRevision = device.getHardwareRevision();
                    dadto.hardware = hardware;
                }
                // Capabilities are sent for pss only, while hardware goes to both pss and hipss.
                if (dadto.type == DeviceType.pss)
                    dadto.deviceCapabilities = device.getCapabilities();
            } else if (dadto.status == ExternalAgentDeviceStatus.DISCONNECTED) {
                // An ERROR entry calls neither connect nor disconnect.
                csc.disconnect();
            }
            // Puts back the same object, which stores it the first time it was created.
            devices.put(dadto.did, dadto);
        }
    }

    ConnectionHistoryController newConnectionHistoryController() {
        return new ConnectionHistoryController();
    }

    void commandComplete(int id, boolean success, ErrorAdto error) {
        synchronized(commands) {
            commands.add(new ExternalAgentCommandResponseAdto(id, success, error));
        }
    }
    
    /**
     * Same as the plain variant but also carries a test connection result, which may be null.
     */
    void commandComplete(int id, boolean success, ErrorAdto error, TestConnectionResponseAdto testConnectionResult) {
        synchronized(commands) {
            ExternalAgentCommandResponseAdto response = new ExternalAgentCommandResponseAdto(id, success, error);
            response.testConnectionResult = testConnectionResult;
            commands.add(response);
        }
    }
    
    /**
     * With no dock controller, BAS counts as inactive, so device entries are released.
     */
    private boolean isBasActive() {
    	IntelligentChargerBase dc = logic.getDockController();
    	return (dc != null) && (dc.isBasActive());
    }
    
    public boolean updatesQueued() {
        // Devices alone don't count as queued while BAS is active, matching what
        // getAvailableUpdates would send.
        return (!docks.isEmpty()) || ((!devices.isEmpty()) && (!isBasActive())) || (!commands.isEmpty());
    }
    
    /**
     * Returns available status updates, if any, and clears the queued ones.
     * 
     * @return status holding the queued dock statuses, device statuses (unless BAS is active)
     *     and command responses
     */
    public synchronized ExternalAgentStatusAdto getAvailableUpdates() {
        ExternalAgentStatusAdto status = new ExternalAgentStatusAdto();
        status.agentId = logic.getAgentId();
        // Queues are drained one at a time, each under its own lock, so an update landing between
        // two of them goes into this report or the next depending on timing.
        synchronized(docks) {
            status.dockStatuses = new ArrayList<>(docks.values());
            docks.clear();
        }
        synchronized(devices) {
            // While BAS is active, deviceStatuses is not filled and the device entries stay
            // queued, merging further updates until a later drain sends them.
            if (!isBasActive()) {
	            status.deviceStatuses = new ArrayList<>(devices.values());
	            devices.clear();
            }
        }
        synchronized(commands) {
            status.commandResponses = new ArrayList<>(commands);
            commands.clear();
        }
        // Example: the first drain after reset sends previous null and number 1; after 42 it sends
        // previous 42 and number 43.
        status.lastSequenceNumber = (lastStatusSequenceNumber==0)?(null):(lastStatusSequenceNumber);
        lastStatusSequenceNumber = (lastStatusSequenceNumber%99)+1; // sequence number cannot be zero so wrap from 99 to 1
        status.sequenceNumber = lastStatusSequenceNumber;
        return status;
    }

    /**
     * Returns null for a device id never seen; otherwise it returns whatever the history reports,
     * read under the devices lock that guards it.
     */
    public Long getDeviceConnectedTime(String did) {
        synchronized (devices) {
            ConnectionHistoryController chc = deviceConnectionStatus.get(did);
            if (chc != null)
                return chc.getConnectedTime();
            else
                return null;
        }
    }
    
}
