/*
 * Tests AlbenexDeviceImageFile on images from ImagePacker that hold a filesystem sub-image
 * followed by a hand-built kernel uImage. uImage() writes header fields at fixed offsets and can
 * spoil the data CRC, and crc() gives CRC32 over a prefix. Images load in FULL mode, and the tests
 * check lookup by type and tag, the expected length, and BadCrc or BadLength on spoiled or short
 * data.
 */
package com.albenex.pss.discovery.device.img;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;

import standin.firmware.ImagePacker;
import standin.firmware.ImagePacker.SubImage;

class AlbenexDeviceImageFileTest {
    private static final byte[] USR = "usr-data".getBytes(StandardCharsets.US_ASCII);

    /** A uImage around data; dcrcDelta spoils the data CRC in its header. */
    private static byte[] uImage(byte[] data, int dcrcDelta) {
        // Room for the fixed header followed by the data.
        ByteBuffer b = ByteBuffer.allocate(UbootHeader.LENGTH + data.length);
        // Writes the magic at 0, the data length at 12 and the data CRC plus dcrcDelta at 24; a
        // delta of 0 gives a correct CRC.
        b.putInt(0, 0x27051956).putInt(12, data.length).putInt(24, crc(data, data.length) + dcrcDelta);
        // Name "kernel" at offset 32, data straight after the header.
        b.put(32, "kernel".getBytes(StandardCharsets.US_ASCII)).put(UbootHeader.LENGTH, data);
        // The header CRC is computed last, with its own field still zero, over the finished
        // header.
        b.putInt(4, crc(b.array(), UbootHeader.LENGTH));
        return b.array();
    }

    private static int crc(byte[] data, int length) {
        CRC32 crc = new CRC32();
        crc.update(data, 0, length);
        // The int cast keeps the low 32 bits of the CRC.
        return (int) crc.getValue();
    }

    /** The kernel follows another sub-image, so it is not at offset 0. */
    private static byte[] image(byte[] kernel) throws Exception {
        return ImagePacker.pack(DeviceImageType.smart_dock, "img-1", "2.0", List.of("e082_revA"), List.of(
                new SubImage(ImageType.filesystem, "usr-data-arm64", USR),
                new SubImage(ImageType.kernel, "cortex-a53", kernel)));
    }

    private static AlbenexDeviceImageFile load(byte[] bytes) throws Exception {
        return (AlbenexDeviceImageFile) DeviceImageFile.create(new DeviceImageByteArrayAccessor(bytes), "fw", null,
                DeviceImageFileLoadMode.FULL);
    }

    @Test
    void fullLoadFindsSubImagesByTypeAndTag() throws Exception {
        byte[] kernel = uImage("kernel-data".getBytes(StandardCharsets.US_ASCII), 0);
        byte[] bytes = image(kernel);
        // A separate accessor over the same bytes is what the slices read from.
        DeviceImageAccessor file = new DeviceImageByteArrayAccessor(bytes);
        AlbenexDeviceImageFile img = load(bytes);

        assertEquals(Set.of(ImageType.filesystem, ImageType.kernel), img.getSubimgTypes());
        assertEquals(Set.of("cortex-a53"), img.getSubimgTags(ImageType.kernel));
        // The kernel slice returns the whole uImage, header included.
        assertArrayEquals(kernel, img.getData(ImageType.kernel, "cortex-a53").read(file).readAllBytes());
        assertArrayEquals(USR, img.getFile("filesystem", "usr-data-arm64").read(file).readAllBytes());
        // Expected length is the size of the whole packed image.
        assertEquals(bytes.length, img.getExpectedLength());
    }

    @Test
    void ubootImageNotAtOffsetZeroIsCheckedAgainstItsOwnBytes() {
        // A data CRC off by one must fail with a message about uImage data, which shows the kernel
        // is checked at its own offset.
        BadCrc e = assertThrows(BadCrc.class, () -> load(image(uImage(new byte[10], 1))));
        assertTrue(e.getMessage().contains("uImage data"), e.getMessage());
    }

    @Test
    void fullLoadRejectsCorruptOrShortData() throws Exception {
        byte[] bytes = image(uImage(new byte[10], 0));
        // Flipping the last byte spoils the kernel data and must give BadCrc; one byte short must
        // give BadLength.
        bytes[bytes.length - 1] ^= 1;
        assertThrows(BadCrc.class, () -> load(bytes));
        assertThrows(BadLength.class, () -> load(Arrays.copyOf(bytes, bytes.length - 1)));
    }
}
