/*
 * Supplies the firmware directory and the single firmware image file path, both taken from
 * FileSystemUtil constants, for the upgrade code.
 */
package com.albenex.pss.discovery.external_agent.firmware;

import com.albenex.pss.dock.platform.discovery.util.FileSystemUtil;

import java.io.File;
import java.nio.file.Path;

/**
 * Provides file paths used during firmware upgrades.
 */
class FirmwareFileProvider {

	Path getFirmwarePath() {
		return FileSystemUtil.FIRMWARE_DIR;
	}

	File getFirmwareImageFile() {
		return FileSystemUtil.FIRMWARE_FILE.toFile();
	}
}
