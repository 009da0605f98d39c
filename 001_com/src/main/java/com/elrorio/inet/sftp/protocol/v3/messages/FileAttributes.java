/*
 * Immutable holder for file attributes exchanged in requests and replies, where every field except
 * extendedData may be null to mean absent. Factories and the short constructor fill common cases.
 * The accessor methods turn absent values into defaults, so callers get a usable type, size,
 * permission answer or timestamp without null checks. Times are held as int seconds and returned
 * as long milliseconds through TIME_FACTOR.
 */
package com.elrorio.inet.sftp.protocol.v3.messages;

import com.elrorio.util.Clock;
import com.elrorio.util.Parameters;
import com.elrorio.util.file.PosixFilePermissions;
import com.elrorio.util.file.UnixFileType;

import java.util.HashMap;
import java.util.Map;

/**
 * The attributes class used in protocol specific file attributes requests/replies.
 */
public class FileAttributes {

    /**
     * Milliseconds per second, used both to shrink incoming millisecond values and to expand
     * stored seconds.
     */
    public static final long TIME_FACTOR = 1000;

    public final Long   size;
    public final Integer userId;
    public final Integer groupId;
    public final UnixFileType           fileType;
    public final PosixFilePermissions   permissions;
    public final Integer accessTime;           // in seconds
    public final Integer modificationTime;     // in seconds
    public final Map<String, String> extendedData;


    /**
     * Every field is absent and extendedData is an empty map, so flagsFor on this value reports
     * all groups absent.
     */
    public static FileAttributes empty() {
        return new FileAttributes(null, null, null, null);
    }

    /**
     * Takes milliseconds and keeps whole seconds, truncating toward zero: 5999 becomes 5. Through
     * the short constructor the same value is also set as the access time.
     */
    public static FileAttributes attributesFor(long lastModificationDate) {
        return new FileAttributes(null, null, null, (int) (lastModificationDate / TIME_FACTOR));
    }

    public static FileAttributes attributesFor(PosixFilePermissions permissions) {
        return new FileAttributes(null, null, null, null, permissions, null, null, new HashMap<>());
    }

    public FileAttributes(Long size,
                          Integer userId,
                          Integer groupId,
                          UnixFileType fileType,
                          PosixFilePermissions permissions,
                          Integer accessTime,
                          Integer modificationTime,
                          Map<String, String> extendedData) {
        this.size = size;
        this.userId = userId;
        this.groupId = groupId;
        this.fileType = fileType;
        this.permissions = permissions;
        this.accessTime = accessTime;
        this.modificationTime = modificationTime;
        // extendedData must be non-null so flagsFor can call isEmpty on it; pass an empty map when
        // there is none.
        Parameters.assertNotNull(extendedData);
        this.extendedData = extendedData;
    }

    /**
     * Access time is set equal to modification time, user and group ids stay null, and
     * extendedData gets a fresh empty map.
     */
    public FileAttributes(Long size, UnixFileType fileType, PosixFilePermissions permissions, Integer modificationTime) {
        this(size, null, null, fileType, permissions, modificationTime, modificationTime, new HashMap<>());
    }

    /**
     * An absent file type reads as REGULAR, so callers never receive null.
     */
    public UnixFileType type() {
        return (fileType != null ? fileType : UnixFileType.REGULAR);
    }

    /**
     * An absent size reads as 0, which cannot be told apart from a real empty file.
     */
    public long size() {
        return (size != null ? size : 0);
    }

    /**
     * Only the owner read bit counts; group and other bits are ignored, and absent permissions
     * mean not readable.
     */
    public boolean readable() {
        return permissions != null && permissions.ownerCanRead;
    }

    public boolean writable() {
        return permissions != null && permissions.ownerCanWrite;
    }

    /**
     * Widens to long before multiplying, so 2000000 seconds gives 2000000000 milliseconds without
     * int overflow; an absent value falls back to Clock.now().
     */
    public long accessTime() {
        return (accessTime != null ? (long) accessTime * TIME_FACTOR : Clock.now());
    }

    public long modificationTime() {
        return (modificationTime != null ? (long) modificationTime * TIME_FACTOR : Clock.now());
    }

    @Override
    public String toString() {
        return "FileAttributes {" +
                "size=" + size +
                ", userId=" + userId +
                ", groupId=" + groupId +
                ", fileType=" + fileType +
                ", permissions=" + permissions +
                ", accessTime=" + accessTime +
                ", modificationTime=" + modificationTime +
                ", extendedData=" + extendedData +
                '}';
    }
}
