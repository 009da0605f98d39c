/*
 * Immutable file entry with bean-style getters and a toString laid out like an ls line. A missing
 * owner or group becomes "-". Null permissions map to 0 or to an empty string, and the timestamps
 * are kept as raw longs.
 */
package com.elrorio.inet.sftp;

import com.elrorio.util.Parameters;
import com.elrorio.util.file.PosixFilePermissions;
import com.elrorio.util.file.PosixFilePermissionsFormat;
import com.elrorio.util.file.UnixFileType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class SftpFile {

    private final String name;
    private final UnixFileType type;
    private final long size;
    private final String owner;
    private final String group;
    private final PosixFilePermissions permissions;
    private final long accessTime;   // TODO: DateTime?
    private final long modificationTime;    // TODO: DateTime?

    public SftpFile(String name, UnixFileType type, long size, String owner, String group, PosixFilePermissions permissions, long accessTime, long modificationTime) {
        Parameters.assertNotNull(name);
        this.name = name;

        Parameters.assertNotNull(type);
        this.type = type;

        this.size = size;
        // Using "-" here makes getOwner, getGroup and toString print a placeholder instead of
        // "null".
        this.owner = (owner != null) ? owner : "-";
        this.group = (group != null) ? group : "-";
        this.permissions = permissions;
        this.accessTime = accessTime;
        this.modificationTime = modificationTime;
    }

    public String getFilename() {
        return name;
    }

    public String getLongName() {
        return "";
    }

    /**
     * As in PathInfo.directory(), a symbolic link counts as a directory whatever it points to.
     */
    public boolean isDirectory() {
        return (type == UnixFileType.DIRECTORY || type == UnixFileType.SYMBOLIC_LINK);
    }

    public long getFilesize() {
        return size;
    }

    public String getOwner() {
        return owner;
    }

    public String getGroup() {
        return group;
    }

    /**
     * The numeric form comes from PosixFilePermissionsFormat.format; null permissions give 0, the
     * same as no bits set.
     */
    public int getPermissions() {
        return (permissions != null) ? PosixFilePermissionsFormat.format(permissions) : 0;
    }

    /**
     * Puts the type's lsCode in front of the formatted string. With null permissions the whole
     * field is empty, including the type letter.
     */
    public String getPermission() {
        return (permissions != null) ? (type.lsCode + PosixFilePermissionsFormat.formatString(permissions)) : "";
    }

    public long getAccessTime() {
        return accessTime;
    }

    public long getModificationTime() {
        return modificationTime;
    }

    /**
     * The stored value goes straight to Date, which reads it as milliseconds since the epoch; no
     * unit conversion is done here.
     */
    public Date getDate() throws SftpException {
        return new Date(getModificationTime());
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        try {
            buf.append(getPermission()).append(' ');
            buf.append(getOwner()).append(' ');
            buf.append(getGroup()).append(' ');
            buf.append(getFilesize()).append(' ');

            // A new formatter set to GMT is made on each call, so the output does not depend on
            // the default time zone; "kk" counts hours from 1 to 24, so midnight prints as 24.
            SimpleDateFormat format = new SimpleDateFormat("MMM dd yyyy kk:mm");
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            buf.append(format.format(getDate())).append(' ');
        } catch (Exception e) {

        } finally {
            // Runs in finally, so the filename always ends the text. If an earlier step threw, the
            // name is appended after whatever was already written.
            buf.append(getFilename());
        }

        return buf.toString();
    }
}
