/*
 * Tests FirmwareImageValidator.checkFirmwareImageHeader against header bytes cut out of images
 * that ImagePacker builds. The dock subclass reports e082_revA as its upgrade revision and
 * e082_revB as its extra revision. header() packs a full image, finds the "header" slice through
 * DeviceImageFile and returns only those bytes. One test expects InvalidImageException for a wrong
 * type, id or revision list, and the other corrupts single bits or truncates the header to get
 * BadMagic, BadCrc and BadLength.
 */
package com.albenex.pss.discovery;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.albenex.pss.discovery.device.img.BadCrc;
import com.albenex.pss.discovery.device.img.BadLength;
import com.albenex.pss.discovery.device.img.BadMagic;
import com.albenex.pss.discovery.device.img.DeviceImageByteArrayAccessor;
import com.albenex.pss.discovery.device.img.DeviceImageFile;
import com.albenex.pss.discovery.device.img.DeviceImageType;
import com.albenex.pss.discovery.device.img.ImageType;
import com.albenex.pss.discovery.device.img.InvalidImageException;
import com.albenex.pss.discovery.external_agent.firmware.FirmwareImageValidator;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.firmware.ImagePacker;
import standin.firmware.ImagePacker.SubImage;

/** In this package because the dock's constructor is package-private. */
class FirmwareImageValidatorTest {
    /**
     * Holds both revisions the dock reports plus one more, so a header built with it matches the
     * dock; the third rejection case drops e082_revB and must fail.
     */
    private static final List<String> REVS = List.of("e082_revA", "e082_revB", "e083_revA");

    /**
     * Only the serial and the two revision getters are given values here.
     */
    private final IntelligentChargerBaseImpl dock = new IntelligentChargerBaseImpl("serial", null, null, null) {
        @Override
        public String getUpgradeHwRev() {
            return "e082_revA";
        }

        @Override
        public List<String> getUpgradeExtraHwRevs() {
            return List.of("e082_revB");
        }
    };
    private final FirmwareImageValidator validator = new FirmwareImageValidator();

    /** The header sub-image alone, as the server serves it. */
    private static byte[] header(DeviceImageType type, String id, List<String> hwRevs) throws Exception {
        // The kernel sub-image is 100 zero bytes; only the header slice is kept, so its content
        // does not matter.
        byte[] image = ImagePacker.pack(type, id, "2.0", hwRevs,
                List.of(new SubImage(ImageType.kernel, "cortex-a53", new byte[100])));
        // Parsing the packed image gives the header slice's offset and length within the whole
        // byte array.
        DeviceImageFile.DeviceImageFileSlice h = DeviceImageFile.create(new DeviceImageByteArrayAccessor(image), "fw", null)
                .getFile("header");
        return Arrays.copyOfRange(image, (int) h.offset, (int) (h.offset + h.length));
    }

    @Test
    void wrongTypeIdOrHardwareRevisionIsRejected() {
        // Three cases, each with one field wrong: type pss4 instead of smart_dock, header id img-2
        // where img-1 is expected, and a revision list lacking e082_revB.
        assertThrows(InvalidImageException.class, () ->
                validator.checkFirmwareImageHeader("img-1", header(DeviceImageType.pss4, "img-1", REVS), dock));
        assertThrows(InvalidImageException.class, () ->
                validator.checkFirmwareImageHeader("img-1", header(DeviceImageType.smart_dock, "img-2", REVS), dock));
        assertThrows(InvalidImageException.class, () ->
                validator.checkFirmwareImageHeader("img-1", header(DeviceImageType.smart_dock, "img-1", List.of("e082_revA")), dock));
    }

    @Test
    void corruptHeaderIsRejected() throws Exception {
        byte[] good = header(DeviceImageType.smart_dock, "img-1", REVS);
        byte[] badMagic = good.clone();
        // Flipping the lowest bit of the first byte must fail the magic check.
        badMagic[0] ^= 1;
        assertThrows(BadMagic.class, () -> validator.checkFirmwareImageHeader("img-1", badMagic, dock));
        byte[] badCrc = good.clone();
        // Byte 20 is flipped instead, which the test expects to be caught by the CRC rather than
        // the magic check.
        badCrc[20] ^= 1;
        assertThrows(BadCrc.class, () -> validator.checkFirmwareImageHeader("img-1", badCrc, dock));
        // A header one byte short must give BadLength.
        assertThrows(BadLength.class, () ->
                validator.checkFirmwareImageHeader("img-1", Arrays.copyOf(good, good.length - 1), dock));
    }
}
