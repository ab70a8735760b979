package com.albenex.pss.discovery.external_agent.firmware;

import com.albenex.pss.discovery.IntelligentChargerBaseImpl;
import com.albenex.pss.discovery.device.img.DeviceImageByteArrayAccessor;
import com.albenex.pss.discovery.device.img.DeviceImageFile;
import com.albenex.pss.discovery.device.img.DeviceImageFileLoadMode;
import com.albenex.pss.discovery.device.img.DeviceImageType;
import com.albenex.pss.discovery.device.img.AlbenexDeviceImageFile;
import com.albenex.pss.discovery.device.img.InvalidImageException;
import com.albenex.pss.discovery.util.CollectionUtil;
import com.albenex.pss.dock.platform.discovery.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Validates firmware image headers against the dock's expected image type, ID and hardware revisions.
 */
public class FirmwareImageValidator {
	/**
	 * Parses and validates the firmware image header.
	 *
	 * @param imgId          The expected image ID
	 * @param bytes          The image bytes (must include full header)
	 * @param dockController The dock controller for hardware revision lookups
	 * @return The parsed DeviceImageFile if valid
	 * @throws InvalidImageException if validation fails
	 * @throws IOException           if parsing fails
	 */
	public DeviceImageFile checkFirmwareImageHeader(String imgId, byte[] bytes, IntelligentChargerBaseImpl dockController) throws InvalidImageException, IOException {
		AlbenexDeviceImageFile img = new AlbenexDeviceImageFile(new DeviceImageByteArrayAccessor(bytes), "header", DeviceImageFileLoadMode.HEADER_ALLOW_UNKNOWN);
		DeviceImageType expectedDockControllerType = DeviceImageType.dock_controller;
		DeviceImageType expectedSmartDockType = DeviceImageType.smart_dock;
		DeviceImageType imageType = img.getFileType();

		if (imageType != expectedDockControllerType && imageType != expectedSmartDockType)
			throw new InvalidImageException("Image type mismatch. Expected " + expectedDockControllerType + " or " + expectedSmartDockType + ", got " + imageType);
		if (!imgId.equals(img.getId()))
			throw new InvalidImageException("Image ID mismatch. Requested " + imgId + ", got " + img.getId());

		List<String> hwRevs = new ArrayList<>();

		hwRevs.add(dockController.getUpgradeHwRev());
		hwRevs.addAll(dockController.getUpgradeExtraHwRevs());

		List<String> imgRevs = img.getHwRevisions();
		Set<String> missingRevs = CollectionUtil.subtract(hwRevs, imgRevs);

		if (!missingRevs.isEmpty()) {
			throw new InvalidImageException(String.format("Image hardware revisions missing. Expected %s, got %s, missing %s", StringUtil.cList(hwRevs), StringUtil.cList(imgRevs), StringUtil.cList(missingRevs)));
		}

		return img;
	}
}
