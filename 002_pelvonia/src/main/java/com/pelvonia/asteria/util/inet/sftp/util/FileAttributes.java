/*
 * Holds SFTP file attributes and converts them to and from their wire form. Each field is optional
 * and null when absent. On the wire, a big-endian flags word is followed by only the fields whose
 * bits are set, in a fixed order. readFileAttributes decodes a stream into an instance and
 * writeToOutputStream encodes one back, while the getters fill absent fields with defaults. Times
 * are kept as whole seconds and returned as milliseconds through TIME_FACTOR.
 */
package com.pelvonia.asteria.util.inet.sftp.util;

import com.pelvonia.asteria.util.inet.util.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class FileAttributes {

    /**
     * Milliseconds per second: stored times are seconds, and the public time methods return
     * milliseconds.
     */
    public static final long TIME_FACTOR = 1000L;

    /**
     * Bits of the flags word; each one marks whether its field group is present in the encoded
     * data.
     */
    private static final int SSH_FILEXFER_ATTR_SIZE = 0x00000001;
    private static final int SSH_FILEXFER_ATTR_UIDGID = 0x00000002;
    private static final int SSH_FILEXFER_ATTR_PERMISSIONS = 0x00000004;
    private static final int SSH_FILEXFER_ATTR_ACMODTIME = 0x00000008;
    /**
     * The top bit makes this constant negative as an int, which the mask tests still handle
     * because they compare for equality.
     */
    private static final int SSH_FILEXFER_ATTR_EXTENDED = 0x80000000;

    private final Long _size;
    private final Integer _userId;
    private final Integer _groupId;
    private final UnixFileType _fileType;
    private final PosixFilePermissions _permissions;
    private final Integer _accessTime;
    private final Integer _modificationTime;
    private final Map<String, String> _extendedData;

    public static FileAttributes empty() {
        return new FileAttributes(null, null, null, null);
    }

    public static FileAttributes attributesFor(long lastModificationDate) {
        // Integer division drops the sub-second part, e.g. 1,500 ms becomes 1 second. Through the
        // four-argument constructor this value becomes both the access and the modification time.
        return new FileAttributes(null, null, null, (int) (lastModificationDate / TIME_FACTOR));
    }

    public static FileAttributes attributesFor(PosixFilePermissions permissions) {
        // An empty map is passed because the full constructor rejects null.
        return new FileAttributes(null, null, null, null, permissions, null, null, new HashMap<String, String>());
    }

    public FileAttributes(Long size, Integer userId, Integer groupId, UnixFileType fileType, PosixFilePermissions permissions, Integer accessTime, Integer modificationTime, Map<String, String> extendedData) {
        super();
        _size = size;
        _userId = userId;
        _groupId = groupId;
        _fileType = fileType;
        _permissions = permissions;
        _accessTime = accessTime;
        _modificationTime = modificationTime;
        // The map is kept as passed, not copied, so later changes by the caller show through. Null
        // is rejected because encoding calls isEmpty on it.
        if (extendedData == null) {
            throw new IllegalArgumentException("Null reference is not allowed.");
        }
        _extendedData = extendedData;
    }

    public FileAttributes(Long size, UnixFileType fileType, PosixFilePermissions permissions, Integer modificationTime) {
        // The single modificationTime fills both the access and the modification time, and user
        // and group IDs stay absent.
        this(size, null, null, fileType, permissions, modificationTime, modificationTime, new HashMap<String, String>());
    }

    public Integer getUserId() {
        return _userId;
    }

    public Integer getGroupId() {
        return _groupId;
    }

    public PosixFilePermissions getPermissions() {
        return _permissions;
    }

    /**
     * An absent type reads as REGULAR, and an absent size as 0.
     */
    public UnixFileType type() {
        return _fileType != null ? _fileType : UnixFileType.REGULAR;
    }

    public long size() {
        return _size != null ? _size : 0L;
    }

    public boolean readable() {
        // Only the owner's bits are consulted, and no permissions at all means false.
        return _permissions != null && _permissions._ownerCanRead;
    }

    public boolean writable() {
        return _permissions != null && _permissions._ownerCanWrite;
    }

    public long accessTime() {
        // The int seconds value is widened to long before multiplying, e.g. 2 s becomes 2,000 ms.
        // When the field is absent, the current clock time is returned instead.
        return _accessTime != null ? _accessTime * TIME_FACTOR : System.currentTimeMillis();
    }

    public long modificationTime() {
        return _modificationTime != null ? _modificationTime * TIME_FACTOR : System.currentTimeMillis();
    }

    public void writeToOutputStream(OutputStream out) throws IOException {
        boolean sizeAttributePresent = _size != null;
        // User and group IDs share one flag, as do the access and modification times. One present
        // value therefore forces both into the output, with 0 written for the missing one.
        boolean userIdGroupIdAttributesPresent = _userId != null || _groupId != null;
        boolean permissionsAttributePresent = _permissions != null;
        boolean accessModificationTimeAttributesPresent = _accessTime != null || _modificationTime != null;
        boolean extendedAttributesPresent = !_extendedData.isEmpty();
        int flags = 0;
        if (sizeAttributePresent) {
            flags |= SSH_FILEXFER_ATTR_SIZE;
        }
        if (userIdGroupIdAttributesPresent) {
            flags |= SSH_FILEXFER_ATTR_UIDGID;
        }
        if (permissionsAttributePresent) {
            flags |= SSH_FILEXFER_ATTR_PERMISSIONS;
        }
        if (accessModificationTimeAttributesPresent) {
            flags |= SSH_FILEXFER_ATTR_ACMODTIME;
        }
        if (extendedAttributesPresent) {
            flags |= SSH_FILEXFER_ATTR_EXTENDED;
        }
        // The flags go first and the fields follow in flag-bit order, which readFileAttributes
        // relies on. Example: size plus permissions gives flags 0x05, then an 8-byte size and a
        // 4-byte permissions word.
        DataCodec.writeBigEndianIntValue(flags, out);
        if (sizeAttributePresent) {
            DataCodec.writeBigEndianLongValue(_size, out);
        }
        if (userIdGroupIdAttributesPresent) {
            DataCodec.writeBigEndianIntValue(_userId != null ? _userId : 0, out);
            DataCodec.writeBigEndianIntValue(_groupId != null ? _groupId : 0, out);
        }
        if (permissionsAttributePresent) {
            // File type and permission bits share one int: the permissions are formatted first,
            // and the type's bits are merged in through UnixFileType.format.
            int data = _permissions.format();
            if (_fileType != null) {
                data = _fileType.format(data);
            }
            DataCodec.writeBigEndianIntValue(data, out);
        }
        if (accessModificationTimeAttributesPresent) {
            DataCodec.writeBigEndianIntValue(_accessTime != null ? _accessTime : 0, out);
            DataCodec.writeBigEndianIntValue(_modificationTime != null ? _modificationTime : 0, out);
        }
        if (extendedAttributesPresent) {
            writeExtendedData(_extendedData, out);
        }
    }

    public static FileAttributes readFileAttributes(InputStream in) throws IOException {
        int flags = DataCodec.readBigEndianIntValue(in);
        boolean sizeAttributePresent = (flags & SSH_FILEXFER_ATTR_SIZE) == SSH_FILEXFER_ATTR_SIZE;
        boolean userIdGroupIdAttributesPresent = (flags & SSH_FILEXFER_ATTR_UIDGID) == SSH_FILEXFER_ATTR_UIDGID;
        boolean permissionsAttributePresent = (flags & SSH_FILEXFER_ATTR_PERMISSIONS) == SSH_FILEXFER_ATTR_PERMISSIONS;
        boolean accessModificationTimeAttributesPresent = (flags & SSH_FILEXFER_ATTR_ACMODTIME) == SSH_FILEXFER_ATTR_ACMODTIME;
        boolean extendedAttributesPresent = (flags & SSH_FILEXFER_ATTR_EXTENDED) == SSH_FILEXFER_ATTR_EXTENDED;
        Long size = sizeAttributePresent ? DataCodec.readBigEndianLongValue(in) : null;
        Integer uid = userIdGroupIdAttributesPresent ? DataCodec.readBigEndianIntValue(in) : null;
        Integer gid = userIdGroupIdAttributesPresent ? DataCodec.readBigEndianIntValue(in) : null;
        // The type defaults to REGULAR even when no permissions word is sent, so decoded
        // attributes always carry a type.
        UnixFileType fileType = UnixFileType.REGULAR;
        PosixFilePermissions permissions = null;
        if (permissionsAttributePresent) {
            int data = DataCodec.readBigEndianIntValue(in);
            // Both the type and the permissions are parsed from the same word.
            fileType = UnixFileType.parse(data);
            permissions = PosixFilePermissions.parse(data);
        }
        Integer atime = accessModificationTimeAttributesPresent ? DataCodec.readBigEndianIntValue(in) : null;
        Integer mtime = accessModificationTimeAttributesPresent ? DataCodec.readBigEndianIntValue(in) : null;
        // Without the extended flag, an empty map is supplied to satisfy the constructor's
        // non-null rule.
        Map<String, String> extendedData = extendedAttributesPresent ? readExtendedData(in) : new HashMap<String, String>();
        return new FileAttributes(size, uid, gid, fileType, permissions, atime, mtime, extendedData);
    }

    private static Map<String, String> readExtendedData(InputStream in) throws IOException {
        // A count of zero or less leaves the map empty. The LinkedHashMap keeps entries in wire
        // order, and a repeated name keeps its last value.
        int count = DataCodec.readBigEndianIntValue(in);
        Map<String, String> extendedData = new LinkedHashMap<>();
        while (count-- > 0) {
            String name = new String(DataCodec.readBigEndianByteValue(in), StandardCharsets.UTF_8);
            String data = new String(DataCodec.readBigEndianByteValue(in), StandardCharsets.UTF_8);
            extendedData.put(name, data);
        }
        return extendedData;
    }

    private static void writeExtendedData(Map<String, String> extendedData, OutputStream out) throws IOException {
        // Writes the entry count, then each name and value as UTF-8 bytes, mirroring
        // readExtendedData.
        DataCodec.writeBigEndianIntValue(extendedData.size(), out);
        for (Map.Entry<String, String> entry : extendedData.entrySet()) {
            DataCodec.writeBigEndianByteValue(entry.getKey().getBytes(StandardCharsets.UTF_8), out);
            DataCodec.writeBigEndianByteValue(entry.getValue().getBytes(StandardCharsets.UTF_8), out);
        }
    }

    @Override
    public String toString() {
        return "FileAttributes {size=" + _size + ", userId=" + _userId
                + ", groupId=" + _groupId + ", fileType=" + _fileType
                + ", permissions=" + _permissions + ", accessTime=" + _accessTime
                + ", modificationTime=" + _modificationTime + ", extendedData=" + _extendedData + "}";
    }

}
