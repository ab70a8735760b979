/*
 * Routes commands received from the external agent to the dock controller, to a device looked up
 * by its did in the device manager, or to untargeted handlers for RFID and bandwidth settings, and
 * reports outcomes through logic.commandComplete keyed by the command id. Dock controller commands
 * run one at a time under the object lock and are ignored once the restarting flag is set.
 * Restarts and configuration changes report completion before the controller reboots or restarts,
 * mostly after a delay on the shared executor. Firmware upgrades go to a processor chosen once at
 * construction from the controller's upgrade scheme. Device operations are asynchronous and report
 * back through callbacks that carry the command id.
 */
package com.albenex.pss.discovery.external_agent;

import com.albenex.pss.discovery.DockControllerConfiguration;
import com.albenex.pss.discovery.IntelligentChargerBaseImpl;
import com.albenex.pss.discovery.bas.DockControllerBasState;
import com.albenex.pss.discovery.device.DeviceController;
import com.albenex.pss.discovery.device.DeviceManager;
import com.albenex.pss.discovery.external_agent.command.ConnectionInfoUpdateHandler;
import com.albenex.pss.discovery.external_agent.command.GenerateCertificateCommandHandler;
import com.albenex.pss.discovery.external_agent.command.TestConnectionCommandHandler;
import com.albenex.pss.discovery.external_agent.command.VmaEnrollCommandHandler;
import com.albenex.pss.discovery.external_agent.dto.DockControllerSettingsAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentCommandAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentDeviceMetadataAdto;
import com.albenex.pss.discovery.external_agent.dto.GenerateCertificatePurpose;
import com.albenex.pss.discovery.external_agent.dto.GenerateKeySpecAdto;
import com.albenex.pss.discovery.external_agent.dto.RateLimitAdto;
import com.albenex.pss.discovery.external_agent.dto.UpgradeStatusAdto;
import com.albenex.pss.discovery.external_agent.firmware.DelegateHelpers;
import com.albenex.pss.discovery.external_agent.firmware.DockControllerFirmwareUpgradeController;
import com.albenex.pss.discovery.external_agent.firmware.DockPlatformFirmwareUpgradeController;
import com.albenex.pss.discovery.external_agent.firmware.FirmwareUpgradeCommandProcessor;
import com.albenex.pss.discovery.network.NetworkManager;
import com.albenex.pss.discovery.util.ObjectUtil;
import com.albenex.pss.discovery.util.jetty.CancellableContentProvider;
import com.albenex.pss.discovery.util.jetty.CancellableOutputStreamContentProvider;
import com.albenex.pss.dock.platform.util.Log;
import com.albenex.pss.manager.rfid.adto.RfidReaderConfigAdto;
import com.albenex.pss.manager.rfid.adto.RfidState;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class ExternalAgentCommandProcessor {

    private static final Log LOG = Log.makeLog();

    private final ExternalAgentLogicImpl logic;
    private final ScheduledExecutorService executor;
    private final IntelligentChargerBaseImpl dockController;
    private final DeviceManager deviceManager;
    private final ExternalAgentPollingClient client;
    private final FirmwareUpgradeCommandProcessor firmwareUpgrade;
    /**
     * Set by restarts, configuration writes, RTA changes and setRestartFlag, and never cleared in
     * this class. Once true, every later dock controller command is dropped without any completion
     * being reported. It is volatile so that isRestarting sees writes made on other threads.
     */
    private volatile boolean restarting;

    public ExternalAgentCommandProcessor(
            ExternalAgentLogicImpl logic,
            ScheduledExecutorService executor,
            IntelligentChargerBaseImpl dockController,
            DeviceManager deviceManager,
            ExternalAgentPollingClient client) {
        this.logic = logic;
        this.executor = executor;
        this.dockController = dockController;
        this.deviceManager = deviceManager;
        this.client = client;

        // Stays null when the upgrade scheme is neither dock_controller nor dock_platform, so
        // readers of this field check for null.
        firmwareUpgrade = getFirmwareUpgrade(logic, executor, dockController, client);
    }

    /**
     * A null list is ignored. Commands are handled in list order on the calling thread, and device
     * commands may finish later through callbacks.
     */
    public void commandsReceived(List<ExternalAgentCommandAdto> commands) {
        if (commands == null) {
            return;
        }

        for (ExternalAgentCommandAdto command : commands) {
            // The dock controller's did is checked first. Any other non-null did is treated as a
            // device id, and a null did marks a command that targets no device, such as an RFID
            // state update.
            if (dockController != null && dockController.getDid().equals(command.did)) {
                doDockControllerCommand(command);
            } else if (command.did != null) {
                doDeviceCommand(command);
            } else {
                doUntargetedCommand(command);
            }
        }
    }

    /**
     * Synchronized so that dock controller commands never interleave. The restarting check is
     * inside the lock, so a command that follows a RESTART in the same batch returns here without
     * a result.
     */
    private synchronized void doDockControllerCommand(ExternalAgentCommandAdto command) {
        if (restarting) {
            return;
        }

        switch (command.type) {
            case RESTART:
                doDockControllerRestart(command.id);
                break;

            case UPGRADE_FIRMWARE:
                doDockControllerUpgradeFirmware(command.id, command.upgradeImageId);
                break;

            case UPLOAD_LOGS:
                doDockControllerUploadLogs(command.id, command.url);
                break;

            case SET_DC_CONFIG:
                doSetDockControllerConfig(command.id, command.dcConfig);
                break;

            case SET_DC_BAS_CONFIG:
                doSetDockControllerBasBootstrapConfig(command.id, command.dcBasConfig);
                break;

            case DC_DISABLE_BAS:
                doDockControllerDisableBas(command.id);
                break;

            case SET_DC_SETTINGS:
                doSetDockControllerSettings(command.id, command.dcSettings);
                break;

            case VMA_ENROLL:
                doVmaEnrollment(command.id, command.pem);
                break;

            case GENERATE_CERTIFICATE:
                doGenerateCertificate(command.id, command.keySpec, command.purpose);
                break;

            case CONNECTION_INFO_UPDATED:
                doUpdateConnectionInfo(command.id);
                break;

            case TEST_CONNECTION:
                doTestConnection(command.id, command.dcConfig);
                break;

            // An unknown type is reported as a failure so the agent is not left waiting for a
            // result.
            default:
                LOG.error("Received unrecognised DockController command");
                logic.commandComplete(command.id, false);
                break;
        }
    }

    private void doDeviceCommand(ExternalAgentCommandAdto command) {
        DeviceController controller = deviceManager.getDeviceByDid(command.did);
        // An unknown did fails the command at once, before its type is looked at.
        if (controller == null) {
            LOG.warn("Received command " + command.type + " for unrecognised device " + command.did);
            logic.commandComplete(command.id, false);
            return;
        }

        switch (command.type) {
            case UPLOAD:
                // A missing offset becomes 0, so the file is read from its start.
                doUpload(command.id, controller, command.file, command.offset == null ? 0 : command.offset, command.url);
                break;

            case DELETE_FILE:
                doDelete(command.id, controller, command.file);
                break;

            case UNASSIGN:
                doUnassign(command.id, controller);
                break;

            case ASSIGN:
                doAssign(command.id, controller, command.metadata, command.touchAssigning);
                break;

            case DEVICE_IDLE:
                doIdle(command.id, controller);
                break;

            default:
                LOG.warn("Received unrecognised command for device " + command.did);
                logic.commandComplete(command.id, false);
                break;
        }
    }

    private void doUntargetedCommand(ExternalAgentCommandAdto command) {
        switch (command.type) {
            case UPDATE_RFID_STATE:
                doRfid(command.id, command.rfidState);
                break;

            case RATE_LIMIT:
                doRateLimit(command.id, command.rate);
                break;

            case SET_RFID_CONFIG:
                doSetRfidConfig(command.id, command.rfidConfig);
                break;

            default:
                LOG.warn("Received unrecognised non-device command");
                logic.commandComplete(command.id, false);
                break;
        }
    }

    /**
     * Binds a command id into a device error callback so an asynchronous device failure reports
     * failure for that id. onComplete below does the same for success.
     */
    private DeviceController.OnError onError(final int id) {
        return new DeviceController.OnError() {
            @Override
            public void onError() {
                logic.commandComplete(id, false);
            }
        };
    }

    private DeviceController.OnComplete onComplete(final int id) {
        return new DeviceController.OnComplete() {
            @Override
            public void onComplete() {
                logic.commandComplete(id, true);
            }
        };
    }

    private void doDockControllerRestart(final int id) {
        // The flag is set and success is reported before the synchronous reboot, so the result
        // reaches the agent and any later dock controller commands are ignored.
        restarting = true;
        logic.commandComplete(id, true);
        dockController.reboot();
    }

    private void doSetDockControllerConfig(final int id, DockControllerConfiguration config) {
        // The incoming configuration is combined with the current one before it is written, so
        // config must not be null.
        config.mergeWithExistingConfig(dockController.getConfig());

        if (dockController.writeConfiguration(config)) {
            restarting = true;
            logic.commandComplete(id, true);
            // After a successful write the reboot is delayed 3 seconds so that the success report
            // can go out first. A failed write reports failure and does not reboot.
            executor.schedule(new Runnable() {
                @Override
                public void run() {
                    dockController.reboot();
                }
            }, 3, TimeUnit.SECONDS);
        }
        else {
            logic.commandComplete(id, false);
        }
    }

    void doSetDockControllerBasBootstrapConfig(final int id, final DockControllerBasConfiguration config) {
        AtomicReference<DockControllerBasState> basState = new AtomicReference<>();
        // Work happens only when the new bootstrap configuration differs from the current one. An
        // identical configuration reports success and changes nothing. On a change the old
        // configuration is deleted before the new one is written, and the write fills basState.
        if(!ObjectUtil.areEqual(dockController.getBasBootstrapConfig(), config)) {
            LOG.info("RTA Bootstrap configuration changed. Removing any existing configuration");
            dockController.deleteBasConfiguration();
            if (dockController.writeBasBootstrapConfiguration(basState, config)) {
                restarting = true;
                logic.commandComplete(id, true);
                // When no running RTA has to stop first, the restart is scheduled in 5 seconds.
                // Otherwise this thread blocks on the disable task, while still holding the
                // command lock, and then schedules the restart in 10 seconds.
                if (!dockController.isWaitingForRunningRtaToStop()) {
                    LOG.info("RTA Bootstrap configuration updated. Restarting");
                    executor.schedule(dockController::restart, 5, TimeUnit.SECONDS);
                } else {
                    LOG.info("RTA Bootstrap configuration updated. Waiting for RTA to stop before restarting");
                    Future<?> future = dockController.getDisableBasTask();
                    if (future != null) {
                        try {
                            future.get();
                        } catch (Exception e) {
                            // Any exception from waiting is only logged, and the restart is still
                            // scheduled.
                            LOG.warn("Unexpected exception while waiting for RTA to stop: %s", e.getMessage());
                        }
                    }

                    LOG.info("Restarting...");
                    executor.schedule(dockController::restart, 10, TimeUnit.SECONDS);
                }
            } else {
                logic.commandComplete(id, false);
            }
        } else {
            logic.commandComplete(id, true);
        }

        // This runs on every path, including an unchanged configuration. There basState is still
        // null, so the state becomes NotConfigured unless the write reported Incompatible.
        if (basState.get() != DockControllerBasState.Incompatible) {
            dockController.updateBasState(DockControllerBasState.NotConfigured, false);
        }
    }

    void doDockControllerDisableBas(final int id) {
        // If neither a bootstrap configuration nor a full RTA configuration exists, nothing is
        // changed and no restart happens. Both paths still report success and mark the state
        // Disabled.
        if (!dockController.hasBasBootstrapConfig() && !dockController.hasBasConfiguration()) {
            LOG.info("Received RTA disable message. RTA already disabled.");
        } else {
            restarting = true;
            LOG.info("Disabling RTA. Removing keys. Restarting");

            // The RTA is deactivated before its files are removed, and only if it is active.
            if (dockController.isBasActive()) {
                dockController.deactivateBas();
            }

            dockController.removeBasConfigurationFiles();

            executor.schedule(dockController::restart, 5, TimeUnit.SECONDS);
        }

        logic.commandComplete(id, true);
        dockController.updateBasState(DockControllerBasState.Disabled, false);
    }

    void doSetDockControllerSettings(int id, final DockControllerSettingsAdto settings) {
        // The command's success is exactly the boolean returned by updateSettings.
        logic.commandComplete(id, dockController.updateSettings(settings));
    }

    private void doDockControllerUploadLogs(final int id, final String url) {
        LOG.info("Uploading log files: %s", url);
        // Runs on the executor so that streaming the logs does not hold the command lock. The
        // upload is started with the content provider before the logs are written into its output
        // stream, and try-with-resources closes the provider once writing ends. An IOException
        // from either step reports failure.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try (CancellableOutputStreamContentProvider oscp
                        = new CancellableOutputStreamContentProvider()) {
                    client.upload(id, dockController.getDid(), oscp, url);
                    dockController.writeLogsToOutputStream(oscp.getOutputStream());
                } catch (IOException e) {
                    LOG.error(e);
                    logic.commandComplete(id, false);
                }
            }
        });
    }

    private static
    FirmwareUpgradeCommandProcessor getFirmwareUpgrade(
            ExternalAgentLogicImpl logic,
            ScheduledExecutorService executor,
            IntelligentChargerBaseImpl dockController,
            ExternalAgentPollingClient client) {

        // Picks the upgrade processor once from the controller's scheme. Both supported schemes
        // receive the same collaborators and the default delegate helpers.
        switch (dockController.getUpgradeScheme()) {
            case dock_controller:
                return new DockControllerFirmwareUpgradeController(
                        logic,
                        client,
                        executor,
                        dockController,
                        DelegateHelpers.defaultHelpers());

            case dock_platform:
                return new DockPlatformFirmwareUpgradeController(
                        logic,
                        client,
                        executor,
                        dockController,
                        DelegateHelpers.defaultHelpers());

            default:
                return null;
        }
    }

    public UpgradeStatusAdto getConnectedUpgradeStatus() {
        // Returns null when this controller's scheme has no upgrade processor.
        return firmwareUpgrade == null ? null : firmwareUpgrade.getConnectedUpgradeStatus();
    }

    private void doDockControllerUpgradeFirmware(int id, String upgradeImageId) {
        // Without an upgrade processor the command fails at once. Otherwise the processor takes
        // over the command id and reports the outcome.
        if (firmwareUpgrade == null) {
            LOG.error("Upgrade unsupported");
            logic.commandComplete(id, false);
        } else {
            firmwareUpgrade.doDockControllerUpgrade(id, upgradeImageId);
        }
    }

    private void doUpload(final int id, final DeviceController controller,
            String file, long offset, final String url) {
        // The device starts the file transfer and passes its content provider back once the
        // transfer begins. That content is then uploaded to the given url. If the upload cannot
        // start, the content is cancelled and the error is only logged, so this path never calls
        // commandComplete. Device errors go through onError.
        controller.getFile(file, offset, null, new DeviceController.OnUploadStarted() {
                    @Override
                    public void onUploadStarted(CancellableContentProvider content) {
                        try {
                            client.upload(id, controller.getDid(), content, url);
                        } catch (IOException e) {
                            content.cancel();
                            LOG.error("failed to start upload for %s", controller.getDid());
                        }
                    }
                },
                onError(id));
    }

    private void doDelete(final int id, final DeviceController controller, final String file) {
        controller.deleteFile(file, new DeviceController.OnComplete() {
            @Override
            public void onComplete() {
                // The deleted file is passed to filesDeleted before success is reported.
                logic.filesDeleted(controller, Collections.singletonList(file));
                logic.commandComplete(id, true);
            }
        }, onError(id));
    }

    private void doAssign(final int id, final DeviceController controller,
            ExternalAgentDeviceMetadataAdto metadata, Boolean shouldAdvertise) {
        // A null touchAssigning is treated as false, so the device is not advertised.
        final boolean advertise = shouldAdvertise == null ? false : shouldAdvertise;
        controller.assign(metadata, advertise, onComplete(id), onError(id));
    }

    private void doUnassign(final int id, final DeviceController controller) {
        controller.unassign(onComplete(id), onError(id));
    }

    private void doIdle(final int id, final DeviceController controller) {
        // Only a completion callback is supplied, so this path never reports a failure for the
        // command.
        controller.idle(onComplete(id));
    }

    private void doRfid(int id, RfidState rfidState) {
        logic.commandComplete(id, logic.rfidCommand(rfidState));
    }

    private void doRateLimit(int id, RateLimitAdto rate) {
        // Bandwidth is limited only when rate limiting is enabled and a kilobit value is present.
        // For example, enable true with kilobits null resets the limit instead. The command always
        // reports success, and rate must be non-null.
        if (rate.enable && rate.kilobits != null) {
            NetworkManager.limitBandwidth(rate.kilobits);
        }
        else {
            NetworkManager.reset();
        }

        logic.commandComplete(id, true);
    }

    private void doSetRfidConfig(int id, final RfidReaderConfigAdto rfidConfig) {
        // The config is passed on together with true, and the command's success is whatever
        // rfidSetConfig returns.
        logic.commandComplete(id, logic.rfidSetConfig(rfidConfig, true));
    }

    /**
     * Lets other code stop this processor from acting on any further dock controller commands.
     */
    public void setRestartFlag() {
        restarting = true;
    }

    public boolean isRestarting() {
        return restarting;
    }

    void doGenerateCertificate(int id, GenerateKeySpecAdto keySpec, GenerateCertificatePurpose purpose) {
        // A new handler is built for each command, holding the command id so that it can report
        // that command's outcome.
        GenerateCertificateCommandHandler commandHandler = new GenerateCertificateCommandHandler(logic, client, id, purpose);
        commandHandler.execute(keySpec);
    }

    void doVmaEnrollment(final int id, final String pem) {
        VmaEnrollCommandHandler vmaEnrollCommandHandler
                = new VmaEnrollCommandHandler(
                        logic, executor, id, dockController, pem);
        vmaEnrollCommandHandler.execute();
    }

    private void doUpdateConnectionInfo(int id) {
        ConnectionInfoUpdateHandler connectionInfoUpdateHandler = new ConnectionInfoUpdateHandler(logic, id);
        connectionInfoUpdateHandler.execute();
    }

    void doTestConnection(int id, DockControllerConfiguration dcConfig) {
        TestConnectionCommandHandler testConnectionCommandHandler
                = new TestConnectionCommandHandler(logic, executor, id, dcConfig);
        testConnectionCommandHandler.execute();
    }
}
