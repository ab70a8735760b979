/*
 * Downloads a dock controller firmware image as one whole file into the fixed firmware image path,
 * reporting byte progress as it streams, and hands over to the shared upgrade flow once the
 * download succeeds. The fetch runs asynchronously: fetchFirmwareImage opens the output stream and
 * starts the request, and the result callback closes that stream before the outcome is checked.
 */
package com.albenex.pss.discovery.external_agent.firmware;

import com.albenex.pss.discovery.IntelligentChargerBaseImpl;
import com.albenex.pss.discovery.device.img.DeviceImageFile;
import com.albenex.pss.discovery.external_agent.ExternalAgentLogicImpl;
import com.albenex.pss.discovery.external_agent.ExternalAgentPollingClient;
import com.albenex.pss.discovery.external_agent.dto.UpgradeStatusAdto;
import com.albenex.pss.dock.platform.discovery.util.FileOutputStream;
import com.albenex.pss.dock.platform.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;

import pss.org.eclipse.jetty.client.api.Result;

public class DockControllerFirmwareUpgradeController extends FirmwareUpgradeCommandProcessor {
	private static final Log LOG = Log.makeLog();

	public DockControllerFirmwareUpgradeController(ExternalAgentLogicImpl logic, ExternalAgentPollingClient client, ScheduledExecutorService executor, IntelligentChargerBaseImpl dockController, DelegateHelpers helpers) {
		super(logic, client, executor, dockController, helpers);
	}

	@Override
	protected void fetchFirmware(int id, String imgId, DeviceImageFile img) {
		fetchFirmwareImage(id, imgId, img);
	}

	private void fetchFirmwareImage(int id, String imgId, DeviceImageFile img) {
		File imgFile = firmwareFileProvider.getFirmwareImageFile();
		try {
			FileOutputStream os = new FileOutputStream(imgFile);
			UpgradeStatusAdto status = UpgradeStatusAdto.downloading("upgradeFetchImage", "fetching firmware");
			DownloadProgressTracker progress = new DownloadProgressTracker(status, img.getExpectedLength());
			// Null sub-image ID and tag ask for the whole image rather than one slice; each
			// content chunk adds its remaining byte count to the tracker, and the result callback
			// owns closing os.
			client.getFirmware(id, imgId, null, null, os, content -> progress.bytesReceived(content.remaining()), result -> handleFirmwareDownloadResult(id, imgFile, os, result));
		}

		catch (IOException e) {
			LOG.error(e, "Could not open %s", imgFile);
			reportFirmwareUpgradeFailure(id, Optional.empty());
		}
	}

	private void handleFirmwareDownloadResult(int id, File imgFile, FileOutputStream os, Result result) {
		try {
			// Closing first leaves the file complete on disk before successfulDownload inspects
			// it; a close failure is reported and ends the flow here.
			os.close();
		}

		catch (IOException e) {
			LOG.error(e, "Request %s: Could not close %s: %s", id, imgFile, e.getMessage());
			reportFirmwareUpgradeFailure(id, Optional.empty());
			return;
		}

		// Completes with a null directory, unlike the dock platform flow, which passes the
		// directory holding its sub-image files.
		if (successfulDownload(id, imgFile, result))
			fetchFirmwareComplete(id, null);

	}
}
