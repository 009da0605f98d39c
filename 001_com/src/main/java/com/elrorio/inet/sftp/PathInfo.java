/*
 * Immutable description of a path entry. name and type are required, while owner, group and
 * permissions may be null. Helper predicates derive directory, link, readable and writable flags
 * from the type and the owner's permission bits. NaturalComparator puts entries that count as
 * directories first, then orders by name.
 */
package com.elrorio.inet.sftp;

import com.elrorio.util.Parameters;
import com.elrorio.util.file.PosixFilePermissions;
import com.elrorio.util.file.UnixFileType;

import java.util.Comparator;

public class PathInfo {

    public final String name;
    public final UnixFileType type;
    public final long size;
    public final String owner;
    public final String group;
    public final PosixFilePermissions permissions;
    public final long accessTime; // TODO: DateTime?
    public final long modificationTime; // TODO: DateTime?

    public PathInfo(String name, UnixFileType type, long size, String owner, String group,
                    PosixFilePermissions permissions, long accessTime, long modificationTime) {
        Parameters.assertNotNull(name);
        this.name = name;
        Parameters.assertNotNull(type);
        this.type = type;
        this.size = size;
        this.owner = owner;
        this.group = group;
        this.permissions = permissions;
        this.accessTime = accessTime;
        this.modificationTime = modificationTime;
    }

    /**
     * A symbolic link counts as a directory here without its target being checked, so a link to a
     * regular file also returns true.
     */
    public boolean directory() {
        return (type == UnixFileType.DIRECTORY || type == UnixFileType.SYMBOLIC_LINK);
    }

    public boolean link() {
        return (type == UnixFileType.SYMBOLIC_LINK);
    }

    /**
     * Only the owner's bits are checked; null permissions give false, as they do in writable().
     */
    public boolean readable() {
        return (null != permissions) && permissions.ownerCanRead;
    }

    public boolean writable() {
        return (null != permissions) && permissions.ownerCanWrite;
    }

    @Override
    public String toString() {
        return "PathInfo {" +
                "name='" + name + '\'' +
                ", type=" + type +
                ", size=" + size +
                ", owner='" + owner + '\'' +
                ", group='" + group + '\'' +
                ", permissions=" + permissions +
                ", accessTime=" + accessTime +
                ", modificationTime=" + modificationTime +
                '}';
    }

    public static class NaturalComparator implements Comparator<PathInfo> {

        @Override
        public int compare(PathInfo leftPath, PathInfo rightPath) {
            // Entries for which directory() is true, links included, sort before all others.
            // Within each group names are compared with String.compareTo, which is case-sensitive,
            // so "B" comes before "a". For example, "b.txt", directory "a" and link "z" sort to a,
            // z, b.txt.
            if (leftPath.directory() && !rightPath.directory()) {
                return -1;
            }
            if (rightPath.directory() && !leftPath.directory()) {
                return 1;
            }
            return leftPath.name.compareTo(rightPath.name);
        }
    }
}
