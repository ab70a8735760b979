/*
 * Downloads a dock platform firmware image as three separate sub-images (the kernel for the dock's
 * CPU, then the filesystem data and integrity data for its architecture) into a fresh per-image
 * directory, then hands that directory to the shared upgrade flow. fetchFirmware prepares the
 * directory and builds the list, and the downloads then run one after another: each result
 * callback closes its file and, on success, starts the next entry until the list is empty. The
 * list is shared and consumed across these callbacks, so only one download is in flight at a time.
 */
package com.albenex.pss.discovery.external_agent.firmware;

import com.albenex.pss.discovery.IntelligentChargerBaseImpl;
import com.albenex.pss.discovery.device.img.DeviceImageFile;
import com.albenex.pss.discovery.device.img.InvalidImageException;
import com.albenex.pss.discovery.external_agent.ExternalAgentLogicImpl;
import com.albenex.pss.discovery.external_agent.ExternalAgentPollingClient;
import com.albenex.pss.discovery.external_agent.dto.UpgradeStatusAdto;
import com.albenex.pss.dock.platform.discovery.util.FileOutputStream;
import com.albenex.pss.dock.platform.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;

import pss.org.apache.commons.io.FileUtils;
import pss.org.eclipse.jetty.client.api.Result;

public class DockPlatformFirmwareUpgradeController extends FirmwareUpgradeCommandProcessor {
	private static final Log LOG = Log.makeLog();

	public DockPlatformFirmwareUpgradeController(ExternalAgentLogicImpl logic, ExternalAgentPollingClient client, ScheduledExecutorService executor, IntelligentChargerBaseImpl dockController, DelegateHelpers helpers) {
		super(logic, client, executor, dockController, helpers);
	}

	/**
	 * Describes one sub-image to fetch: its target file in the upgrade directory, named
	 * subimgId-tag, its progress status, and its expected length taken from the image's slice
	 * table.
	 */
	private static class SubImg {
		public final String subimgId;
		public final String tag;
		public final File file;
		public final UpgradeStatusAdto status;
		public final long length;

		public SubImg(Path dir, DeviceImageFile img, String subimgId, String tag, String stepKey, String stepTextSuffix) throws InvalidImageException {
			this.subimgId = subimgId;
			this.tag = tag;

			file = dir.resolve(subimgId + "-" + tag).toFile();
			status = UpgradeStatusAdto.downloading(stepKey, "fetching " + stepTextSuffix);
			DeviceImageFile.DeviceImageFileSlice slice = img.getFile(subimgId, tag);
			// A missing slice aborts construction, so fetchFirmware fails with
			// InvalidImageException before any download starts.
			if (slice == null)
				throw new InvalidImageException("sub-image " + subimgId + "/" + tag + " not found");

			length = slice.length;
		}
	}

	@Override
	protected void fetchFirmware(int id, String imgId, DeviceImageFile img) throws InvalidImageException {
		Path dir = firmwareFileProvider.getFirmwarePath().resolve("dp-upgrade");
		try {
			// Clears any earlier upgrade output, including sub-images of other image IDs, so only
			// this download's files remain under dp-upgrade.
			FileUtils.deleteDirectory(dir.toFile());
		}

		catch (IOException e) {
			LOG.error(e, "Could not remove %s", dir);
			reportFirmwareUpgradeFailure(id, Optional.empty());
			return;
		}

		Path base = dir.normalize();
		dir = base.resolve(imgId).normalize();
		// Rejects an image ID that normalizes to a path outside dp-upgrade; for example "../x"
		// resolves to a sibling of dp-upgrade and fails startsWith.
		if (!dir.startsWith(base))
			throw new InvalidImageException("invalid image ID " + imgId);

		try {
			Files.createDirectories(dir);
		}

		catch (IOException e) {
			LOG.error(e, "Could not create %s", dir);
			reportFirmwareUpgradeFailure(id, Optional.empty());
			return;
		}

		String cpu = dockController.getUpgradeCpu();
		String arch = dockController.getUpgradeArch();
		ArrayList<SubImg> subimgs = new ArrayList<>();

		// The order of these adds is the download order, since fetchNextSubImg always takes the
		// head of the list.
		subimgs.add(new SubImg(dir, img, "kernel", cpu, "upgradeFetchKernel", "kernel"));
		subimgs.add(new SubImg(dir, img, "filesystem", "usr-data-" + arch, "upgradeFetchUsr", "filesystem"));
		subimgs.add(new SubImg(dir, img, "filesystem", "usr-verity-" + arch, "upgradeFetchUsrVerity", "integrity data"));
		fetchNextSubImg(id, imgId, dir, subimgs);
	}

	private void fetchNextSubImg(int id, String imgId, Path dir, List<SubImg> subimgs) {
		// Removing the head shrinks the shared list by one per download; callers must pass a
		// non-empty list, as remove(0) on an empty one throws.
		SubImg i = subimgs.remove(0);
		try {
			FileOutputStream os = new FileOutputStream(i.file);
			DownloadProgressTracker progress = new DownloadProgressTracker(i.status, i.length);
			client.getFirmware(id, imgId, i.subimgId, i.tag, os, content -> progress.bytesReceived(content.remaining()), result -> handleSubimgDownloadResult(id, imgId, dir, subimgs, i.file, os, result));
		}

		catch (IOException e) {
			LOG.error(e, "Could not open %s", i.file);
			reportFirmwareUpgradeFailure(id, Optional.empty());
		}
	}

	private void handleSubimgDownloadResult(int id, String imgId, Path dir, List<SubImg> subimgs, File file, FileOutputStream os, Result result) {
		try {
			os.close();
		}

		catch (IOException e) {
			LOG.error(e, "Request %s: Could not close %s: %s", id, file, e.getMessage());
			reportFirmwareUpgradeFailure(id, Optional.empty());
			return;
		}

		if (successfulDownload(id, file, result)) {
			// After the third successful download the list is empty, and the directory holding all
			// three files completes the fetch.
			if (!subimgs.isEmpty())
				fetchNextSubImg(id, imgId, dir, subimgs);

			else
				fetchFirmwareComplete(id, dir);

		}
	}
}
