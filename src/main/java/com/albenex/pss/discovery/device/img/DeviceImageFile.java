package com.albenex.pss.discovery.device.img;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Device image file. Files larger than Integer.MAX_VALUE bytes are rejected.
 */
public abstract class DeviceImageFile
{
    protected final long fileLength;

    /** Used to identify the contents of this file in log output. */
    private final String fileName;
    
    /** The file type */
    protected DeviceImageType fileType;

    protected final DeviceImageFileLoadMode loadMode;

    /**
     * A view onto a particular range of data within a device image file.
     */
    public static class DeviceImageFileSlice {

        public final DeviceImageFile image;
        public final long offset;
        public final long length;

        public DeviceImageFileSlice(DeviceImageFile image, long offset, long length) {
            this.image = image;
            this.offset = offset;
            this.length = length;
        }

        /**
         * Open this slice for reading.
         */
        public InputStream read(DeviceImageAccessor file) throws IOException {
            return file.readSlice(offset, length);
        }

        public DeviceImageAccessorSlice realise(DeviceImageAccessor file) {
            return file.slice(offset, length);
        }

        /**
         * Get a slice onto the "tail" of this one.
         * @param offset The length of the "head" to remove. Must be between zero and the slice length inclusive (allowed to be an empty slice).
         */
        public DeviceImageFileSlice slice(long offset) {
            // E.g. for a slice at offset 100 of length 50, slice(20) gives offset 120, length 30,
            // and slice(50) gives an empty slice at 150.
            if (offset < 0 || offset > this.length) {
                throw new IllegalArgumentException("Cannot slice " + offset + " bytes into " + this.length + " byte slice");
            } else {
                return new DeviceImageFileSlice(this.image, this.offset + offset, this.length - offset);
            }
        }
    }

    private long databaseId;
    
    /** Image ID */
    protected String id;

    /** Human-readable version string, if any. */
    protected String version;

    /**
     * Hardware revisions this image may be used with.
     */
    protected final Set<String> hwRevisions = new HashSet<>();
    
    /**
     * Package-private, so instances come from create or from subclasses in this package.
     */
    DeviceImageFile(DeviceImageAccessor file, String fileName, DeviceImageFileLoadMode loadMode) throws IOException {
        this.fileName = fileName;
        this.loadMode = loadMode;
        this.fileLength = file.getLength();
        
        // Checked before wholeFile is built, so a file this large yields no instance at all.
        if (this.fileLength > Integer.MAX_VALUE) {
            throw new IOException(file + " too large");
        }
        wholeFile = new DeviceImageFileSlice(this, 0, this.fileLength);
    }   
    
    public String getId() { return this.id; }

    public boolean matchId(String id) {
        // A null id never matches, not even a null argument.
        return this.id != null && this.id.equals(id);
    }

    public String getVersion(){return this.version;};

    public String getBareSoftwareVersion() {
        // Keeps the text before the first space, e.g. "2.1.0 beta" gives "2.1.0". A version with
        // no space comes back whole, and no version gives null.
        if (version == null) {
            return null;
        }
        String[] bits = version.split(" ");
        return bits[0];
    }

    public DeviceImageType getFileType() { return fileType; }

    /**
     * Get the database ID assigned to this image type.
     * @return database ID
     */
    public long getDatabaseId(){ return databaseId; }

    public void setDatabaseId(long databaseId) { this.databaseId = databaseId; }

    /**
     * Return file description, including filename and version string (if known).
     * Or, if version string not known, filename and hardware revision
     * (if it is certain).
     */
    public String getAuditLogDescription() {
        if (this.version != null) {
            return fileName + ", version: " + this.version;
        }
        else if (hwRevisions.size() == 1) {
            return fileName + ", hw: " + hwRevisions.iterator().next();
        }
        else {
            return fileName + ", unknown version";
        }
    }
    
    /**
     * Get a list of all hardware versions of the device this file is allowed 
     * to be used with.
     */
    public List<String> getHwRevisions() {
        // A sorted copy that callers cannot modify, so the order stays the same across calls.
        return hwRevisions.stream().sorted().collect(Collectors.toUnmodifiableList());
    }
 
    /**
     * Return the contents of the (sub)image.
     * @param subimgId A non-null image identifier.
     * @return The contents of the (sub)image, or null if not present.
     */
    public final DeviceImageFileSlice getFile(String subimgId) {
        // No variant is requested.
        return getFile(subimgId, null);
    }
    
    /** Return the contents of a (sub)image.
     * 
     * @param subimgId A non-null image identifier.
     * @param subimgVariant An optional variant, may be null
     * @return The contents of the (sub)image, or null if not present.
     */
    public abstract DeviceImageFileSlice getFile(String subimgId, String subimgVariant);

    /**
     * Retrieve the list of subimages expected to be present in this image.
     */
    public abstract Set<ImageType> getSubimgTypes();

    /** Return the contents of the whole file. */
    public DeviceImageFileSlice getFile() {
        return wholeFile;
    }
    
    /**
     * Gets the length of this image file according to its internal descriptor, or -1
     * if not known or not applicable.
     */
    public abstract long getExpectedLength();
   
    /**
     * A view onto the whole file.
     */
    protected final DeviceImageFileSlice wholeFile;

    /**
     * Create an {@link DeviceImageFile} given a {@link DeviceImageAccessor} data source.
     */
    public static DeviceImageFile create(DeviceImageAccessor file, String fileName, DeviceImageType type) 
        throws IOException, InvalidImageException
    {
        // Loads in FULL mode.
        return create(file, fileName, type, DeviceImageFileLoadMode.FULL);
    }
    
    public static DeviceImageFile create(DeviceImageAccessor file, String fileName, DeviceImageType type,
            DeviceImageFileLoadMode loadMode)
        throws IOException, InvalidImageException
    {
        return new AlbenexDeviceImageFile(file, fileName, loadMode);
    }

}
