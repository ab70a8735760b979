/*
 * Stands in for the maker's firmware image tool: packs sub-image files into the container that
 * com.albenex.pss.discovery.device.img.AlbenexDeviceImageFile reads (its layout is described there).
 */
package standin.firmware;

import com.albenex.pss.discovery.device.img.AlbenexDeviceImageFile;
import com.albenex.pss.discovery.device.img.DeviceImageType;
import com.albenex.pss.discovery.device.img.ImageType;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

public class ImagePacker {

    /** One sub-image; tag "" for none. */
    public record SubImage(ImageType type, String tag, byte[] data) {}

    /**
     * Usage: ImagePacker out-file type id version hwrev[,hwrev...] [subimg-type:tag=file ...]
     * e.g. ImagePacker fw.img smart_dock 7c1e... 2.0 e082_revA kernel:cortex-a53=Image
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 5) {
            System.err.println("usage: ImagePacker out-file type id version hwrev[,hwrev...] [subimg-type:tag=file ...]");
            System.exit(2);
        }
        List<SubImage> subimgs = new ArrayList<>();
        for (String arg : Arrays.asList(args).subList(5, args.length)) {
            String[] typeTag = arg.substring(0, arg.indexOf('=')).split(":", 2);
            byte[] data = Files.readAllBytes(Path.of(arg.substring(arg.indexOf('=') + 1)));
            subimgs.add(new SubImage(ImageType.valueOf(typeTag[0]), typeTag.length > 1 ? typeTag[1] : "", data));
        }
        Files.write(Path.of(args[0]), pack(DeviceImageType.valueOf(args[1]), args[2], args[3], List.of(args[4].split(",")), subimgs));
    }

    public static byte[] pack(DeviceImageType type, String id, String version, List<String> hwRevisions, List<SubImage> subimgs)
        throws IOException
    {
        // The header's size does not depend on the offsets in it, so a first pass gives it.
        int headerLength = header(type, id, version, hwRevisions, subimgs, 0).length;
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(header(type, id, version, hwRevisions, subimgs, headerLength));
        for (SubImage s : subimgs) {
            file.write(s.data());
        }
        return file.toByteArray();
    }

    private static byte[] header(DeviceImageType type, String id, String version, List<String> hwRevisions,
            List<SubImage> subimgs, int headerLength) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int fileLength = headerLength + subimgs.stream().mapToInt(s -> s.data().length).sum();
        out.writeInt(AlbenexDeviceImageFile.MAGIC);
        out.writeInt(headerLength);
        out.writeInt(fileLength);
        out.writeUTF(type.name());
        out.writeUTF(id);
        out.writeUTF(version);
        out.writeShort(hwRevisions.size());
        for (String hwRevision : hwRevisions) {
            out.writeUTF(hwRevision);
        }
        out.writeShort(subimgs.size());
        int offset = headerLength;
        for (SubImage s : subimgs) {
            out.writeUTF(s.type().name());
            out.writeUTF(s.tag());
            out.writeInt(offset);
            out.writeInt(s.data().length);
            out.writeInt((int) crc(s.data()));
            offset += s.data().length;
        }
        out.writeInt((int) crc(bytes.toByteArray()));
        return bytes.toByteArray();
    }

    private static long crc(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return crc.getValue();
    }
}
