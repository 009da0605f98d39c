/*
 * Holds a mutable record of one directory entry: path, name, a type character, a link-style count,
 * size, owner strings, modification time and permission flags. forFile fills one from
 * java.io.File, NaturalComparator orders entries for listings, and Filter selects them. The
 * constructor rejects a null path, name, user or group, and setName, setUser and setGroup repeat
 * that check. Equality and hashing use the name alone.
 */
package com.elrorio.util;

import java.io.File;
import java.util.Comparator;

public class FileInfo {

    /**
     * The type characters follow the first letter of a Unix long listing: 'd' for directories and
     * '-' for regular files.
     */
    public static final char DIRECTORY = 'd';
    public static final char REGULAR = '-';
    /**
     * forFile stores these counts in the inode field: 3 for a directory, 1 for anything else.
     */
    public static final int DIRECTORY_LINKS = 3;
    public static final int FILE_LINKS = 1;

    public static FileInfo forFile(String path, File file) {
        // Fills user and group with empty strings, reports permissions as updatable and the file
        // as not encryptable, and takes the path argument as given.
        return new FileInfo(
                path,
                file.getName(),
                file.isDirectory() ? DIRECTORY : REGULAR,
                file.isDirectory() ? DIRECTORY_LINKS : FILE_LINKS,
                file.length(),
                "",
                "",
                file.lastModified(),
                file.canRead(),
                file.canWrite(),
                true,
                false
        );
    }

    public interface Filter {
        /**
         * Accepts every entry, for callers that need a Filter but no filtering.
         */
        Filter NULL = new Filter() {
            @Override
            public boolean accepts(FileInfo value) {
                return true;
            }
        };

        public boolean accepts(FileInfo value);
    }

    public static class NaturalComparator implements Comparator<FileInfo> {
        /**
         * Directories sort before everything else, then names compare ignoring case. For example,
         * file b.txt, directory Docs and file A.txt order as Docs, A.txt, b.txt.
         */
        public int compare(FileInfo file1, FileInfo file2) {
            if (file1.getType() == DIRECTORY && file2.getType() != DIRECTORY) {
                return -1;
            } else if (file1.getType() != DIRECTORY && file2.getType() == DIRECTORY) {
                return 1;
            } else {
                return file1.getName().compareToIgnoreCase(file2.getName());
            }
        }
    }

    private String path;
    private String name;
    private char type;
    private int inode;
    private long length;
    private String user;
    private String group;
    private long modificationTime;
    private boolean readable;
    private boolean writable;
    private boolean permissionsUpdatable;
    private boolean encryptable;

    /**
     * Only the four string arguments are checked; numeric and flag values are stored as given.
     */
    public FileInfo(String path,
                    String name,
                    char type,
                    int inode,
                    long length,
                    String user,
                    String group,
                    long modificationTime,
                    boolean readable,
                    boolean writable,
                    boolean permissionsUpdatable,
                    boolean encryptable) {
        Parameters.assertNotNull(path);
        this.path = path;

        Parameters.assertNotNull(name);
        this.name = name;

        this.type = type;
        this.inode = inode;

        this.length = length;

        Parameters.assertNotNull(user);
        this.user = user;

        Parameters.assertNotNull(group);
        this.group = group;

        this.modificationTime = modificationTime;

        this.readable = readable;
        this.writable = writable;

        this.permissionsUpdatable = permissionsUpdatable;
        this.encryptable = encryptable;
    }

    public String getPath() {
        return this.path;
    }

    public void setPath(String value) {
        this.path = value;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        Parameters.assertNotNull(name);
        this.name = name;
    }

    public char getType() {
        return this.type;
    }

    public void setType(char type) {
        this.type = type;
    }

    public int getInode() {
        return this.inode;
    }

    public void setInode(int inode) {
        this.inode = inode;
    }

    public long getLength() {
        return this.length;
    }

    public void setLength(long val) {
        // Rejects negative lengths through Parameters.assertGreaterOrEqual, so zero is allowed.
        Parameters.assertGreaterOrEqual(val, 0l, "Bad length value.");
        this.length = val;
    }

    public String getUser() {
        return this.user;
    }

    public void setUser(String user) {
        Parameters.assertNotNull(user);
        this.user = user;
    }

    public String getGroup() {
        return this.group;
    }

    public void setGroup(String group) {
        Parameters.assertNotNull(group);
        this.group = group;
    }

    public long getModificationTime() {
        return this.modificationTime;
    }

    public void setModificationTime(long time) {
        this.modificationTime = time;
    }

    public boolean isReadable() {
        return this.readable;
    }

    public void setReadable(boolean val) {
        this.readable = val;
    }

    public boolean isWritable() {
        return this.writable;
    }

    public void setWritable(boolean val) {
        this.writable = val;
    }

    public boolean canUpdatePermissions() {
        return this.permissionsUpdatable;
    }

    public void setPermissionsUpdatable(boolean val) {
        this.permissionsUpdatable = val;
    }

    public boolean isEncryptable() {
        return this.encryptable;
    }

    public boolean isDirectory() {
        // The result comes from the type character, so setType('d') turns an entry into a
        // directory both for this test and for NaturalComparator.
        return this.type == DIRECTORY;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || !getClass().equals(o.getClass()))
            return false;

        FileInfo that = (FileInfo) o;

        // Only the name counts, so entries with the same name in different paths are equal and
        // collide in hash sets.
        return this.name.equals(that.name);
    }

    @Override
    public int hashCode() {
        return this.name.hashCode();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("FileInfo {");
        sb.append("path='").append(this.path).append('\'');
        sb.append(", name='").append(this.name).append('\'');
        sb.append(", type=").append(this.type);
        sb.append(", inode=").append(this.inode);
        sb.append(", length=").append(this.length);
        sb.append(", user='").append(this.user).append('\'');
        sb.append(", group='").append(this.group).append('\'');
        sb.append(", modificationTime=").append(this.modificationTime);
        sb.append(", readable=").append(this.readable);
        sb.append(", writable=").append(this.writable);
        sb.append(", permissionsUpdatable=").append(this.permissionsUpdatable);
        sb.append(", encryptable=").append(this.encryptable);
        sb.append('}');
        return sb.toString();
    }
}
