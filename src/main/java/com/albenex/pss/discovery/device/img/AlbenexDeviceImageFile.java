package com.albenex.pss.discovery.device.img;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The firmware image container. Integers are big-endian and unsigned; text is java.io.DataOutput
 * "UTF" (a u16 byte count, then modified UTF-8).
 *
 * <pre>
 * header, at offset 0:
 *   u32  magic         MAGIC
 *   u32  headerLength  bytes in the header, headerCrc included
 *   u32  fileLength    bytes in the whole file
 *   UTF  type          DeviceImageType name, e.g. "dock_controller"
 *   UTF  id            image ID
 *   UTF  version
 *   u16  count, then count x UTF hardware revision
 *   u16  count, then count x sub-image entry:
 *          UTF  type    ImageType name, e.g. "kernel"
 *          UTF  tag     variant, e.g. a CPU or "usr-data-" + arch; "" for none
 *          u32  offset  from the start of the file
 *          u32  length
 *          u32  crc     CRC32 of the sub-image bytes
 *   u32  headerCrc     CRC32 of the header bytes before it
 * then the sub-image data, each where its entry says
 * </pre>
 *
 * The header is served alone as sub-image "header". A sub-image that starts with the U-Boot magic
 * is also checked as a uImage.
 */
public class AlbenexDeviceImageFile extends DeviceImageFile {
    public static final int MAGIC = 0x414c4258;
    private static final String HEADER = "header";
    /** magic, headerLength, fileLength and headerCrc. */
    private static final int FIXED_LENGTH = 16;

    /** The bytes of one sub-image. */
    public interface ImageData {
        DeviceImageFileSlice getData();
    }

    private final long headerLength;
    private final long expectedLength;
    /** Sub-images by type name, then tag, in header order. */
    private final Map<String, Map<String, ImageData>> subimgs = new LinkedHashMap<>();

    public AlbenexDeviceImageFile(DeviceImageAccessor file, String fileName, DeviceImageFileLoadMode loadMode)
        throws IOException, InvalidImageException
    {
        super(file, fileName, loadMode);
        ByteBuffer start = ByteBuffer.wrap(read(file, 8));
        BadMagic.check("image", MAGIC, start.getInt() & 0xffffffffL);
        headerLength = start.getInt() & 0xffffffffL;
        if (headerLength < FIXED_LENGTH) {
            throw new BadLength("image header too short: " + headerLength);
        }
        byte[] header = read(file, headerLength);
        BadCrc.check("image header", file.slice(0, headerLength - 4),
                ByteBuffer.wrap(header).getInt(header.length - 4) & 0xffffffffL);

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(header, 8, header.length - 12));
        expectedLength = u32(in);
        fileType = known(DeviceImageType.class, in.readUTF());
        id = in.readUTF();
        version = in.readUTF();
        for (int n = in.readUnsignedShort(); n > 0; n--) {
            hwRevisions.add(in.readUTF());
        }
        if (loadMode == DeviceImageFileLoadMode.FULL) {
            BadLength.checkEq("image", expectedLength, fileLength);
        }
        for (int n = in.readUnsignedShort(); n > 0; n--) {
            String type = in.readUTF();
            String tag = in.readUTF();
            DeviceImageFileSlice slice = new DeviceImageFileSlice(this, u32(in), u32(in));
            long crc = u32(in);
            ImageData data = loadMode == DeviceImageFileLoadMode.FULL ? check(file, type, tag, slice, crc) : () -> slice;
            subimgs.computeIfAbsent(type, t -> new LinkedHashMap<>()).put(tag, data);
        }
    }

    private ImageData check(DeviceImageAccessor file, String type, String tag, DeviceImageFileSlice slice, long crc)
        throws IOException, InvalidImageException
    {
        known(ImageType.class, type);
        DeviceImageAccessorSlice data = slice.realise(file);
        BadCrc.check(type + "/" + tag, data, crc);
        try (InputStream in = data.slice(0, Math.min(4, slice.length)).read()) {
            if (UbootHeader.matchMagic(ByteBuffer.wrap(in.readAllBytes()))) {
                return new UbootImage(this, data, null);
            }
        }
        return () -> slice;
    }

    /** The enum constant of that name; null for an unknown name unless in FULL mode, which throws. */
    private <E extends Enum<E>> E known(Class<E> type, String name) throws InvalidImageException {
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            if (loadMode == DeviceImageFileLoadMode.FULL) {
                throw new InvalidImageException("Unknown " + type.getSimpleName() + " " + name);
            }
            return null;
        }
    }

    private static byte[] read(DeviceImageAccessor file, long length) throws IOException, BadLength {
        try (InputStream in = file.readSlice(0, BadLength.checkInt("image header", length))) {
            byte[] bytes = in.readAllBytes();
            BadLength.checkEq("image header", length, bytes.length);
            return bytes;
        }
    }

    private static long u32(DataInputStream in) throws IOException {
        return in.readInt() & 0xffffffffL;
    }

    /** The sub-image "header", or the sub-image of that type and tag (null for none). */
    @Override
    public DeviceImageFileSlice getFile(String subimgId, String tag) {
        if (HEADER.equals(subimgId)) {
            return new DeviceImageFileSlice(this, 0, headerLength);
        }
        ImageData data = subimgs.getOrDefault(subimgId, Map.of()).get(tag == null ? "" : tag);
        return data == null ? null : data.getData();
    }

    public DeviceImageFileSlice getData(ImageType type, String tag) {
        return getFile(type.name(), tag);
    }

    /** The known sub-image types in this image. */
    @Override
    public Set<ImageType> getSubimgTypes() {
        Set<ImageType> types = EnumSet.noneOf(ImageType.class);
        for (ImageType type : ImageType.values()) {
            if (subimgs.containsKey(type.name())) {
                types.add(type);
            }
        }
        return types;
    }

    public Set<String> getSubimgTags(ImageType type) {
        return subimgs.getOrDefault(type.name(), Map.of()).keySet();
    }

    @Override
    public long getExpectedLength() {
        return expectedLength;
    }
}
