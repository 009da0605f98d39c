/*
 * Immutable record of the columns of one ls -l line: type character, permission flags, hard link
 * count, owner, group, size, modification time in milliseconds and name. The constructors reject a
 * null permissions object, owner, group or filename. The UnixFileType constructor stores the
 * type's lsCode, and isDirectory asks UnixFileType about that stored character.
 */
package com.elrorio.util.file;

import com.elrorio.util.FileInfo;
import com.elrorio.util.Parameters;

public class LsFileInfo {
    public final char fileType;
    public final PosixFilePermissions permissions;
    public final int hardLinksCount;
    public final String owner;
    public final String group;
    public final long size;
    public final long lastModifiedDate;
    public final String filename;

    /**
     * Only directory or regular type is chosen, the link count is always 1, and an empty user or
     * group name is replaced by the literal "user" or "group". Permissions come from
     * PosixFilePermissions.permissionsOf, so owner, group and others share the same read and write
     * flags and none can execute.
     */
    public static LsFileInfo infoFor(FileInfo info) {
        return new LsFileInfo(info.isDirectory() ? UnixFileType.DIRECTORY : UnixFileType.REGULAR,
                PosixFilePermissions.permissionsOf(info),
                1,
                info.getUser().isEmpty() ? "user" : info.getUser(), info.getGroup().isEmpty() ? "group" : info.getGroup(),
                info.getLength(),
                info.getModificationTime(),
                info.getName());
    }

    public LsFileInfo(char fileType, PosixFilePermissions permissions, int hardLinksCount, String owner, String group,
                      long size, long lastModifiedDate, String filename) {
        this.fileType = fileType;
        Parameters.assertNotNull(permissions);
        this.permissions = permissions;
        this.hardLinksCount = hardLinksCount;
        Parameters.assertNotNull(owner);
        this.owner = owner;
        Parameters.assertNotNull(group);
        this.group = group;
        this.size = size;
        this.lastModifiedDate = lastModifiedDate;
        Parameters.assertNotNull(filename);
        this.filename = filename;
    }

    public LsFileInfo(UnixFileType fileType, PosixFilePermissions permissions, int hardLinksCount, String owner, String group,
                      long size, long lastModifiedDate, String filename) {
        this(fileType.lsCode, permissions, hardLinksCount, owner, group, size, lastModifiedDate, filename);
    }

    public boolean isDirectory() {
        return UnixFileType.isDirectory(fileType);
    }

    @Override
    public String toString() {
        return "LsFileInfo {" +
                "fileType=" + fileType +
                ", permissions=" + permissions +
                ", hardLinksCount=" + hardLinksCount +
                ", owner='" + owner + '\'' +
                ", group='" + group + '\'' +
                ", size=" + size +
                ", lastModifiedDate=" + lastModifiedDate +
                ", filename='" + filename + '\'' +
                '}';
    }
}
