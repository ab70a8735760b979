/*
 * Runs a dock controller firmware upgrade request as a chain of asynchronous steps.
 * doDockControllerUpgrade either reports success, ignores the request, rejects it or starts a new
 * upgrade. Starting one sets isUpgrading, records the image ID and downloads the image header; the
 * header callback validates it and hands off to the subclass's fetchFirmware, whose download ends
 * in fetchFirmwareComplete, which installs the image once the Reboot status has been sent. Every
 * failure path here goes through reportFirmwareUpgradeFailure, which completes the command, clears
 * isUpgrading and reports Idle. For an invalid image that report is delayed by a backoff that
 * grows by one second per failure on the same image, up to 10 seconds.
 */
package com.albenex.pss.discovery.external_agent.firmware;

import com.albenex.pss.discovery.IntelligentChargerBaseImpl;
import com.albenex.pss.discovery.VersionWrapper;
import com.albenex.pss.discovery.device.img.DeviceImageFile;
import com.albenex.pss.discovery.device.img.InvalidImageException;
import com.albenex.pss.discovery.external_agent.ExternalAgentLogicImpl;
import com.albenex.pss.discovery.external_agent.ExternalAgentPollingClient;
import com.albenex.pss.discovery.external_agent.dto.ErrorAdto;
import com.albenex.pss.discovery.external_agent.dto.UpgradeStatusAdto;
import com.albenex.pss.dock.platform.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import pss.org.eclipse.jetty.client.api.Result;

public abstract class FirmwareUpgradeCommandProcessor {
    private static final Log LOG = Log.makeLog();
    /**
     * Error key for a request that is rejected because an upgrade to a different image is still
     * running.
     */
    public static final String FIRMWARE_UPGRADE_FAILED_ALREADY_IN_PROGRESS = "firmwareUpgradeFailedAlreadyInProgress";

    protected final ExternalAgentLogicImpl logic;
    protected final ExternalAgentPollingClient client;
    private final ScheduledExecutorService executor;
    protected final IntelligentChargerBaseImpl dockController;
    private final VersionWrapper version;
    private final FirmwareImageValidator firmwareImageValidator;
    protected final FirmwareFileProvider firmwareFileProvider;

    /**
     * Image ID of the last upgrade started; it is not cleared on failure, so isANewImageId can
     * tell a retry of the same image from a request for a new one.
     */
    private String mostRecentUpgradeImgId;
    /**
     * Delay in seconds before an invalid-image failure is reported; it stays within 0..10 and is
     * reset to 0 only when a different image is requested.
     */
    private int upgradeBackoffSecs;
    /**
     * Set by doTheUpgrade and cleared by reportFirmwareUpgradeFailure or once dockController
     * accepts the upgrade; it decides both the status reported and how a new request is handled.
     */
    private final AtomicBoolean isUpgrading = new AtomicBoolean(false);

    public FirmwareUpgradeCommandProcessor(ExternalAgentLogicImpl logic, ExternalAgentPollingClient client,
                                      ScheduledExecutorService executor, IntelligentChargerBaseImpl dockController, DelegateHelpers helpers) {
        this.logic = logic;
        this.client = client;
        this.executor = executor;
        this.dockController = dockController;
        version = helpers.version;
        firmwareImageValidator = helpers.firmwareImageValidator;
        firmwareFileProvider = helpers.firmwareFileProvider;
    }

    /**
     * returns dock controller's status about upgrades: Unavailable while an upgrade is in progress,
     * Idle otherwise
     */
    public UpgradeStatusAdto getConnectedUpgradeStatus() {
        return isUpgrading.get() ? UpgradeStatusAdto.unavailable() : UpgradeStatusAdto.idle();
    }

    public void doDockControllerUpgrade(int id, String imgId) {
        LOG.info("Request %s: Executing upgrade to %s, upgrade in progress? %s",
                id, imgId, isUpgrading.get());
        // The running image is checked first, so a request for the current image succeeds at once
        // even while an upgrade to another image is in progress.
        boolean alreadyRunning = imgId.equals(version.getImgUuid());
        // Example: while upgrading to image B, a second request for B falls into this case and
        // gets no completion, whereas a request for C is rejected with the in-progress error.
        boolean alreadyUpgradingToVersion = isUpgrading.get() && imgId.equals(mostRecentUpgradeImgId);
        if (alreadyRunning) {
            LOG.warn("Request %s: Already running requested firmware: %s", id, imgId);
            reportSuccess(id);
        }
        else if (alreadyUpgradingToVersion) {
            LOG.warn("Request %s: Already upgrading to requested firmware: %s", id, imgId);
            // No need to complete/report anything
            // Upgrade is already in progress
            // And we don't want to start another one
        }
        else if (isUpgrading.get()) {
            LOG.warn("Request %s: Currently upgrading to another version %s, rejecting upgrade to %s",
                    id, mostRecentUpgradeImgId, imgId);
            // Currently upgrading; error
            ErrorAdto err = new ErrorAdto(ErrorAdto.Code.FIRMWARE_UPGRADE_FAILED,
                    FIRMWARE_UPGRADE_FAILED_ALREADY_IN_PROGRESS,
                    new String[]{"Upgrade to " + mostRecentUpgradeImgId + " already in progress"});
            reportFirmwareUpgradeFailure(id, Optional.of(err));
        }
        else {
            // If not running, then proceed
            doTheUpgrade(id, imgId);
        }
    }

    private void doTheUpgrade(int id, String imgId) {
        LOG.info("Request %s: kickoff upgrade to %s - in progress? %s", id, imgId,
                isUpgrading.get());
        // The flag is set before the asynchronous header fetch, so requests that arrive during any
        // later step take the in-progress branches.
        isUpgrading.set(true);
        // Example: three invalid-image failures on A leave the backoff at 3; a request for B
        // resets it to 0, so B's first failure is reported after 1 second rather than 4.
        if (isANewImageId(imgId)) {
            upgradeBackoffSecs = 0;
            // Ensure that retries on different images start quickly
        }
        mostRecentUpgradeImgId = imgId;
        fetchFirmwareImageHeader(id, imgId);
    }

    private boolean isANewImageId(String imgId) {
        return mostRecentUpgradeImgId == null || !mostRecentUpgradeImgId.equals(imgId);
    }

    /**
     * The header goes into an in-memory buffer (its initial capacity of 1024 grows as needed); the
     * callback runs when the response completes, and the Downloading status below is published
     * once the request has been issued.
     */
    private void fetchFirmwareImageHeader(int id, String imgId) {
        ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
        client.getFirmware(id, imgId, "header", null, os, null, result -> {
            Throwable failure = result.getFailure();
            if (failure != null) {
                LOG.error(failure, "Request %s: Could not download firmware header: %s", id, failure.getMessage());
                reportFirmwareUpgradeFailure(id, Optional.empty());
                return;
            }
            int status = result.getResponse().getStatus();
            // Any status other than 200, including other 2xx codes, counts as a failed header
            // download.
            if (status != 200) {
                LOG.error("Request %s: Could not download firmware header, status=%s", id, status);
                reportFirmwareUpgradeFailure(id, Optional.empty());
                return;
            }

            // Check the image header
            DeviceImageFile img;
            try {
                // An InvalidImageException thrown by fetchFirmware is caught by the same handler
                // as a bad header, so a subclass rejecting the image also gets the backoff delay.
                img = firmwareImageValidator.checkFirmwareImageHeader(imgId, os.toByteArray(), dockController);
                fetchFirmware(id, imgId, img);
            } catch (InvalidImageException | IOException e) {
                handleFailedFirmwareUpgrade(id, e);
            }
        });
        logic.upgradeStatusUpdated(UpgradeStatusAdto.downloading("upgradeFetchImageHeader", "fetching image header"));
    }

    /**
     * Only for the image already running: an upgrade to another image may be in progress, so
     * isUpgrading is left as it is.
     */
    private void reportSuccess(int id) {
        // Completes the command without touching isUpgrading or the status.
        logic.commandComplete(id, true);
    }

    /**
     * Sends the error with the completion when one is given and a plain failure otherwise, then
     * clears isUpgrading and reports Idle, so a new request can start a fresh upgrade.
     */
    protected void reportFirmwareUpgradeFailure(int id, Optional<ErrorAdto> err) {
        LOG.info("Request %s: failed %s", id, err.isPresent() ? ": " + err.get().errorKey : "");
        // mostRecentUpgradeImgId is kept, so a retry of the same image keeps its backoff.
        err.ifPresentOrElse(errorAdto -> logic.commandComplete(id, false, errorAdto),
                () -> logic.commandComplete(id, false));
        isUpgrading.set(false);
        logic.upgradeStatusUpdated(UpgradeStatusAdto.idle()); // Back to Idle
    }

    /**
     * During the backoff the status stays Unavailable and isUpgrading stays true, so requests that
     * arrive in that window are ignored or rejected; the scheduled report then returns the status
     * to Idle.
     */
    private void handleFailedFirmwareUpgrade(int id, Exception e) {
        LOG.error(e, "%s Unsupported upgrade image: %s", id, e.getMessage());
        ErrorAdto err = new ErrorAdto(ErrorAdto.Code.FIRMWARE_UPGRADE_FAILED,
                                      "firmwareUpgradeFailed",
                                      new String[]{e.getMessage()});
        // Example: the first failure on an image gives a delay of 1 second; the eleventh and any
        // later ones stay at 10.
        if (upgradeBackoffSecs < 10) {
            upgradeBackoffSecs++;
        }
        logic.upgradeStatusUpdated(UpgradeStatusAdto.unavailable());
        executor.schedule(() -> reportFirmwareUpgradeFailure(id, Optional.of(err)),
                upgradeBackoffSecs, TimeUnit.SECONDS);
    }

    /**
     * Downloads the rest of the image described by the validated header; the protected helpers
     * below report progress, check each download result and finish the upgrade.
     */
    protected abstract void fetchFirmware(int id, String imgId, DeviceImageFile img) throws InvalidImageException;

    /**
     * Reports download progress by publishing the status it is given when constructed, then
     * changing that same object's stepPercent and republishing it only when the whole-number
     * percentage changes.
     */
    protected class DownloadProgressTracker {
        UpgradeStatusAdto status;
        final long length;
        long received;

        public DownloadProgressTracker(UpgradeStatusAdto status, long fileLength) {
            this.status = status;
            this.length = fileLength;
            logic.upgradeStatusUpdated(status);
        }

        public void bytesReceived(int count) {
            received += count;

            // Example: with length 2000, receiving 1000 bytes gives 50; the next 19 bytes still
            // give 50 and publish nothing, and 20 more give 51.
            long percentLong = received * 100 / length;
            // Capped, so receiving more bytes than the stated length never reports more than 100.
            int percent = percentLong > 100 ? 100 : (int) percentLong;
            if (status.stepPercent == null || status.stepPercent != percent) {
                status.stepPercent = percent;
                logic.upgradeStatusUpdated(status);
            }
        }
    }

    /**
     * Publishes Reboot, then installs only after logic has sent that status.
     */
    protected void fetchFirmwareComplete(int id, Path dir) {
        logic.upgradeStatusUpdated(UpgradeStatusAdto.reboot());

        logic.waitForStatusSent(() -> upgradeFirmware(id, dir));
    }

    private void upgradeFirmware(int id, Path dir) {
        try {
            // If this throws, the failure is reported and the flag cleared; otherwise the flag is
            // cleared below with no completion sent from here.
            dockController.upgradeFirmware(dir);
        } catch (IOException | InterruptedException e) {
            LOG.error(e, "Request %s: Could not initiate upgrade: %s", id, e.getMessage());
            reportFirmwareUpgradeFailure(id, Optional.empty());
            return;
        }
        // Upgrade initiated; clear the 'isUpgrading' flag so a later request can be started again.
        isUpgrading.set(false);

    }

    /**
     * Returns true only when the download completed with no failure and HTTP 200; on false the
     * failure has already been reported and isUpgrading cleared, so the caller should stop without
     * reporting again.
     */
    protected boolean successfulDownload(int id, File imgFile, Result result) {
        Throwable failure = result.getFailure();
        if (failure != null) {
            LOG.error(failure, "Request %s: Could not download %s: %s", id, imgFile, failure.getMessage());
            reportFirmwareUpgradeFailure(id, Optional.empty());
            return false;
        }
        int status = result.getResponse().getStatus();
        if (status != 200) {
            LOG.error("Request %s: Could not download %s, status=%s", id, imgFile, status);
            reportFirmwareUpgradeFailure(id, Optional.empty());
            return false;
        }
        return true;
    }
}
