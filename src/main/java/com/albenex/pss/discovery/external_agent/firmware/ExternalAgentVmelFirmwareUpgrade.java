/*
 * Carries out a dock firmware upgrade whose image comes from a URL in a change request, as a
 * series of public steps the caller runs in order, each returning false on failure.
 * isUpgradeRequestValid takes the version and URL from the request; downloadFirmware fetches that
 * URL into a fixed temporary file; parseFirwareUpgradeFile loads that file into memory and keeps
 * the parsed image and its accessor. setSubImagesToGetFromParsedFirmwareUpgrade then prepares the
 * upgrade directory and three sub-image entries, writeFirmwareSubImagesToFiles copies each slice
 * into its file, and performUpgrade passes the directory to the dock controller. Each step reads
 * fields set by earlier steps, which are null until then.
 */
package com.albenex.pss.discovery.external_agent.firmware;

import com.albenex.pss.discovery.DockChangeRequest;
import com.albenex.pss.discovery.IntelligentChargerBaseImpl;
import com.albenex.pss.discovery.device.img.DeviceImageAccessor;
import com.albenex.pss.discovery.device.img.DeviceImageAccessorSlice;
import com.albenex.pss.discovery.device.img.DeviceImageByteArrayAccessor;
import com.albenex.pss.discovery.device.img.DeviceImageFile;
import com.albenex.pss.discovery.device.img.DeviceImageFileLoadMode;
import com.albenex.pss.discovery.device.img.AlbenexDeviceImageFile;
import com.albenex.pss.discovery.device.img.ImageType;
import com.albenex.pss.discovery.device.img.InvalidImageException;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import pss.org.apache.commons.io.FileUtils;
import pss.org.eclipse.jetty.client.HttpClient;
import pss.org.eclipse.jetty.client.api.Response;
import pss.org.eclipse.jetty.client.util.InputStreamResponseListener;

public class ExternalAgentVmelFirmwareUpgrade {
	private static final Log LOG = Log.makeLog();
	private final HttpClient httpClient;
	private final DockChangeRequest upgradeRequest;
	/**
	 * Set only by isUpgradeRequestValid on success; downloadFirmware reads upgradeUrl.
	 */
	private String version;
	private String upgradeUrl;
	private final IntelligentChargerBaseImpl dockController;
	private final FirmwareFileProvider firmwareFileProvider = new FirmwareFileProvider();
	private DeviceImageFile img;
	private List<SubImg> firmwareSubimgs;
	private AlbenexDeviceImageFile imageFile;
	/**
	 * Accessor over the raw bytes of the downloaded file; slices of imageFile are realised against
	 * it when the sub-images are written.
	 */
	private DeviceImageAccessor imageAccessor;
	/**
	 * Directory holding the written sub-image files, set once it exists and later passed to the
	 * dock controller.
	 */
	private Path upgradeDir;

	/**
	 * Names one sub-image and its target file subimgId-tag in the upgrade directory; construction
	 * fails if the parsed image has no slice for that ID and tag.
	 */
	private static class SubImg {
		public final String subimgId;
		public final String tag;
		public final File file;
		public final long length;

		public SubImg(Path dir, DeviceImageFile img, String subimgId, String tag, String stepKey, String stepTextSuffix) throws InvalidImageException {
			this.subimgId = subimgId;
			this.tag = tag;

			file = dir.resolve(subimgId + "-" + tag).toFile();
			DeviceImageFile.DeviceImageFileSlice slice = img.getFile(subimgId, tag);
			if (slice == null)
				throw new InvalidImageException("sub-image " + subimgId + "/" + tag + " not found");

			length = slice.length;
		}
	}

	public ExternalAgentVmelFirmwareUpgrade(DockChangeRequest upgradeRequest, IntelligentChargerBaseImpl dockController, HttpClient httpClient) throws Exception {
		this.dockController = dockController;
		this.upgradeRequest = upgradeRequest;
		this.httpClient = httpClient;
	}

	public boolean isUpgradeRequestValid() {
		LOG.info("Upgrade firmware from VMEL requested");

		String serial = upgradeRequest.serial;
		String action = upgradeRequest.action;

		// A request missing its upgrade block, serial or action is rejected before version and
		// upgradeUrl are assigned.
		if (upgradeRequest.upgrade == null || upgradeRequest.serial == null || upgradeRequest.action == null) {
			LOG.error("Upgrade information is missing.");
			LOG.error("Serial: " + serial);
			LOG.error("Action: " + action);
			LOG.error("Upgrade Version: " + version);
			LOG.error("Upgrade URL: " + upgradeUrl);
			return false;
		}

		version = upgradeRequest.upgrade.version;
		upgradeUrl = upgradeRequest.upgrade.URL;

		LOG.info("Upgrade information provided.");
		LOG.info("Serial: " + serial);
		LOG.info("Action: " + action);
		LOG.info("Upgrade Version: " + version);
		LOG.info("Upgrade URL: " + upgradeUrl);

		return true;
	}

	public boolean downloadFirmware() {
		LOG.info("Starting firmware download from: " + upgradeUrl);
		String outputFilePath = "/tmp/pss-dock.img";

		try {
			InputStreamResponseListener listener = new InputStreamResponseListener();

			// The whole request may run up to 60 minutes, while listener.get below waits at most
			// 15 minutes for the response to arrive; the body is then streamed from the listener.
			httpClient.newRequest(URI.create(upgradeUrl)).timeout(60, TimeUnit.MINUTES).send(listener);

			Response response = listener.get(15, TimeUnit.MINUTES);

			// Only status 200 is written to disk; any other status closes the body stream and
			// returns false.
			if (response.getStatus() == 200) {
				Path outputPath = Paths.get(outputFilePath);
				// CREATE with TRUNCATE_EXISTING replaces any earlier download at the same path
				// rather than appending to it.
				try (InputStream inputStream = listener.getInputStream(); BufferedOutputStream bos = new BufferedOutputStream(Files.newOutputStream(outputPath, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING))) {
					IoUtil.copyInputStreamToOutputStream(inputStream, bos, 8192);
					bos.flush();
				}

				LOG.info("Firmware downloaded successfully: " + outputFilePath);
				return true;
			}

			LOG.error("Failed to download firmware. HTTP Status: " + response.getStatus());
			listener.getInputStream().close();
			return false;
		}

		catch (Exception e) {
			LOG.error("Exception during firmware download: " + e.getMessage(), e);
			return false;
		}
	}

	public boolean parseFirwareUpgradeFile() throws IOException, InvalidImageException {

		final String image = "/tmp/pss-dock.img";
		try {
			// Reads the whole image into memory, so parsing and the later slice writes all work
			// from this byte array.
			byte[] imageData = Files.readAllBytes(Path.of(image));
			imageAccessor = new DeviceImageByteArrayAccessor(imageData);
			// FULL load mode parses the complete image rather than only its header; the loop below
			// just logs each sub-image's type, tag and length.
			AlbenexDeviceImageFile imageFile = (AlbenexDeviceImageFile) DeviceImageFile.create(imageAccessor, "received-dock-firmware", null, DeviceImageFileLoadMode.FULL);
			for (ImageType type : imageFile.getSubimgTypes()) {
				for (String tag : imageFile.getSubimgTags(type)) {
					DeviceImageFile.DeviceImageFileSlice bytes = imageFile.getData(type, tag);
					LOG.info("subimg - type: " + type + ", tag: " + tag + ", length: " + bytes.length);
				}
			}

			LOG.info("");
			// The field is set only after the whole image parsed and its sub-images were listed.
			this.imageFile = imageFile;
			return true;
		}

		catch (IOException | InvalidImageException e) {
			LOG.error(e, "Failed to parse firmware upgrade file");
			return false;
		}
	}

	public boolean setSubImagesToGetFromParsedFirmwareUpgrade() throws InvalidImageException {
		String imageId = imageFile.getId();

		Path dir = firmwareFileProvider.getFirmwarePath().resolve("dp-upgrade");
		try {
			// Removes earlier upgrade output before this image's directory is prepared.
			FileUtils.deleteDirectory(dir.toFile());
		}

		catch (IOException e) {
			LOG.error(e, "Could not remove %s", dir);
			return false;
		}

		Path base = dir.normalize();
		dir = base.resolve(imageId).normalize();
		// Rejects an image ID that normalizes outside dp-upgrade; for example "../x" resolves to a
		// sibling directory and fails startsWith.
		if (!dir.startsWith(base)) {
			LOG.error("Invalid image ID: %s", imageId);
			return false;
		}

		try {
			Files.createDirectories(dir);
			// upgradeDir is set only once the directory exists.
			upgradeDir = dir;
		}

		catch (IOException e) {
			LOG.error(e, "Could not create %s", dir);
			return false;
		}

		try {
			String cpu = dockController.getUpgradeCpu();
			String arch = dockController.getUpgradeArch();
			ArrayList<SubImg> subimgs = new ArrayList<>();

			// Same three sub-images as the dock platform download: the kernel tagged with the
			// upgrade CPU, then the filesystem data and integrity slices tagged with the
			// architecture.
			subimgs.add(new SubImg(dir, imageFile, "kernel", cpu, "upgradeFetchKernel", "kernel"));
			subimgs.add(new SubImg(dir, imageFile, "filesystem", "usr-data-" + arch, "upgradeFetchUsr", "filesystem"));
			subimgs.add(new SubImg(dir, imageFile, "filesystem", "usr-verity-" + arch, "upgradeFetchUsrVerity", "integrity data"));

			this.firmwareSubimgs = subimgs;
			return true;
		}

		catch (InvalidImageException e) {
			LOG.error(e, "Failed to set sub-images from parsed firmware upgrade");
			return false;
		}
	}

	public boolean writeFirmwareSubImagesToFiles() {
		// Stops at the first sub-image that cannot be found or written, leaving files already
		// written in place.
		for (SubImg subimg : firmwareSubimgs) {
			try {
				DeviceImageFile.DeviceImageFileSlice slice = imageFile.getFile(subimg.subimgId, subimg.tag);
				if (slice != null) {
					// Realise the slice and write to file
					DeviceImageAccessorSlice realised = slice.realise(imageAccessor);
					// transferTo copies the realised slice to its end; both streams close even if
					// the copy fails, and an IOException then returns false.
					try (InputStream in = realised.read(); FileOutputStream out = new FileOutputStream(subimg.file)) {
						in.transferTo(out);
					}

					LOG.info("Wrote subimg to file: %s", subimg.file);
				}

				else {
					LOG.error("No slice found for type: %s, tag: %s", subimg.subimgId, subimg.tag);
					return false;
				}
			}

			catch (IOException e) {
				LOG.error(e, "Failed to write subimg to file: %s", subimg.file);
				return false;
			}
		}
		return true;
	}

	public boolean performUpgrade() {
		try {
			// Passes the directory prepared by setSubImagesToGetFromParsedFirmwareUpgrade; an I/O
			// failure or interruption while starting the upgrade returns false.
			dockController.upgradeFirmware(upgradeDir);
			return true;
		}

		catch (IOException | InterruptedException e) {
			LOG.error(e, "Could not initiate upgrade: %s", e.getMessage());
			return false;
		}
	}
}
