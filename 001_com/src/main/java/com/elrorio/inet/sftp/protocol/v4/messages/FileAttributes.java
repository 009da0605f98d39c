/*
 * Carries the attribute set of one file in nullable fields, where null means the attribute is
 * absent. Times are stored in seconds with optional nanosecond parts, while the accessor methods
 * return milliseconds and supply defaults for absent values, so callers that read through them
 * never get null. The factories fill in one or two attributes, set the type to unknown and use an
 * empty extended-data map.
 */
package com.elrorio.inet.sftp.protocol.v4.messages;

import com.elrorio.util.Clock;
import com.elrorio.util.Parameters;
import com.elrorio.util.file.PosixFilePermissions;
import com.elrorio.util.file.UnixFileType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class FileAttributes {

    /**
     * Multiplier between the stored seconds and the milliseconds this class takes and returns.
     */
    public static final long TIME_FACTOR = 1000L;

    public static FileAttributes empty() {
        return new FileAttributes(FileType.SSH_FILEXFER_TYPE_UNKNOWN, null, null, null, null, null, null, null, null, new HashMap());
    }

    /**
     * Takes milliseconds and stores whole seconds. For example, 1,500,999 becomes 1500, so
     * modificationTime() then returns 1,500,000 and the sub-second part is lost.
     */
    public static FileAttributes attributesFor(long lastModificationDate) {
        return new FileAttributes(FileType.SSH_FILEXFER_TYPE_UNKNOWN, null, null, null, null, null, null, lastModificationDate / TIME_FACTOR, null, new HashMap());
    }

    public static FileAttributes attributesFor(FileType type, PosixFilePermissions permissions) {
        return new FileAttributes(type, null, null, null, permissions, null, null, null, null, new HashMap());
    }

    public static FileAttributes attributesFor(PosixFilePermissions permissions) {
        return attributesFor(FileType.SSH_FILEXFER_TYPE_UNKNOWN, permissions);
    }

    /**
     * Raw type code as held on the wire. Unknown values are kept here and are mapped only when
     * type() is called.
     */
    public final int type;
    public final Long size;
    public final String owner;
    public final String group;
    public final PosixFilePermissions permissions;
    public final Long accessTime;
    public final Integer  accessTimeNanos;
    public final Long createTime;
    public final Integer  createTimeNanos;
    public final Long modificationTime;
    public final Integer  modificationTimeNanos;
    /**
     * Null means no ACL attribute. An empty array still counts as present in FileAttributeFlags.
     */
    public final Acl[] acls;

    /**
     * Must be non-null; an empty map means there are no extended attributes.
     */
    public final Map<String, String> extendedData;

    public FileAttributes(
            int type,
            Long size,
            String owner,
            String group,
            PosixFilePermissions permissions,
            Long accessTime,
            Integer accessTimeNanos,
            Long createTime,
            Integer createTimeNanos,
            Long modificationTime,
            Integer modificationTimeNanos,
            Acl[] acls,
            Map<String, String> extendedData
    ) {
        Parameters.assertNotNull(type);
        this.type = type;
        this.size = size;
        this.owner = owner;
        this.group = group;
        this.permissions = permissions;
        this.accessTime = accessTime;
        this.accessTimeNanos  = accessTimeNanos;
        this.createTime = createTime;
        this.createTimeNanos  = createTimeNanos;
        this.modificationTime = modificationTime;
        this.modificationTimeNanos  = modificationTimeNanos;
        this.acls = acls;
        Parameters.assertNotNull(extendedData);
        this.extendedData = extendedData;

    }

    /**
     * Enum form of the constructor; the three nanos fields are left null.
     */
    public FileAttributes(FileType type, Long size, String owner, String group, PosixFilePermissions permissions, Long accessTime, Long createTime, Long modificationTime, Acl[] acl, Map<String, String> extendedData) {
        this(type.code, size, owner, group, permissions, accessTime, null, createTime, null, modificationTime, null, acl, extendedData);
    }

    /**
     * Goes through FileType, so the codes for special and unknown files both come back as
     * UnixFileType.REGULAR.
     */
    public UnixFileType type() {
        return FileType.unixFileTypeFor(type);
    }

    /**
     * An absent size reads as 0, which cannot be told apart from an empty file.
     */
    public long size() {
        return size != null ? size : 0;
    }

    /**
     * Checks only the owner's read bit; absent permissions read as not readable.
     */
    public boolean readable() {
        return permissions != null && permissions.ownerCanRead;
    }

    public boolean writable() {
        return permissions != null && permissions.ownerCanWrite;
    }

    /**
     * Converts the stored seconds to milliseconds, so 1500 becomes 1,500,000. An absent time falls
     * back to Clock.now() on each call, so two calls may return different values.
     */
    public long accessTime() {
        return accessTime != null ? accessTime * TIME_FACTOR : Clock.now();
    }

    public long createTime() {
        return createTime != null ? createTime * TIME_FACTOR : Clock.now();
    }

    public long modificationTime() {
        return modificationTime != null ? (modificationTime * TIME_FACTOR) : Clock.now();
    }

    public String toString() {
        return new StringBuilder()
                .append("FileAttributes {")
                .append("type=").append(type)
                .append(", size=").append(size)
                .append(", owner='").append(owner).append('\'')
                .append(", group='").append(group).append('\'')
                .append(", permissions=").append(permissions)
                .append(", accessTime=").append(accessTime)
                .append(", accessTimeNanos=").append(accessTimeNanos)
                .append(", createTime=").append(createTime)
                .append(", createTimeNanos=").append(createTimeNanos)
                .append(", modificationTime=").append(modificationTime)
                .append(", modificationTimeNanos=").append(modificationTimeNanos)
                .append(", acls=").append(Arrays.toString(acls))
                .append(", extendedData=").append(extendedData)
                .append('}')
                .toString();
    }
}
