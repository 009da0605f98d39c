package com.pelvonia.asteria.util.inet.sftp;

import com.pelvonia.asteria.util.inet.sftp.util.PosixFilePermissions;
import com.pelvonia.asteria.util.inet.sftp.util.UnixFileType;

import java.util.Comparator;

/**
 * '''PathInfo''' stores file information like type and permissions, size, ownership and access and modification timestamp.
 */
public class PathInfo {
	/** File or directory name. */
    public final String _name;
    
    /** File type. */
    public final UnixFileType _type;

    /** File size. */
    public final long _size;

    /** Owner name. */
    public final String _owner;

    /** Owner group. */
    public final String _group;

    /** Unix system permissions. */
    public final PosixFilePermissions _permissions;

    /** Last access date. */
    public final long _accessTime;

    /** Last modification date. */
    public final long _modificationTime;
    
    
    /**
     * Creates a new instance of PathInfo with all parameters.
     * 
     * @param name              File or directory name.
     * @param type              File type.
     * @param size              File size.
     * @param owner             Owner name.
     * @param group             Owner group.
     * @param permissions       Unix system permissions.
     * @param accessTime        Last access date in milliseconds.
     * @param modificationTime  Last modification date in milliseconds.
     */
    public PathInfo(final String name, final UnixFileType type, final long size, final String owner, final String group, final PosixFilePermissions permissions, final long accessTime, final long modificationTime) {
        // Only name and type are required. owner, group and permissions may be null and are stored
        // as null, unlike SftpFile, which substitutes "-".
        if ((name == null) || (type == null)) {
            throw new IllegalArgumentException("Null reference is not allowed.");
        }

        _name = name;
        _type = type;
        _size = size;
        _owner = owner;
        _group = group;
        _permissions = permissions;
        _accessTime = accessTime;
        _modificationTime = modificationTime;
    }
    
    
    /**
     * Indicates if file is directory.
     * 
     * @return TRUE when pathinfo represents an directory (like normal directory or directory link), else FALSE.
     */
    public boolean directory() {
        // A symbolic link counts as a directory whatever it points to, so NaturalComparator also
        // sorts links before files.
        return ((_type == UnixFileType.DIRECTORY) || (_type == UnixFileType.SYMBOLIC_LINK));
    }
    
    
    /**
     * Indicates if file is symbolic link.
     * 
     * @return True if file is link to another directory, else false.
     */
    public boolean link() {
        return (_type == UnixFileType.SYMBOLIC_LINK);
    }
    
    
    /**
     * Indicates if file is readable for process.
     * 
     * @return True if file is readable by process, else false.
     */
    public boolean readable() {
        // Only the owner read bit is checked. Null permissions give false.
        return ((_permissions != null) && _permissions._ownerCanRead);
    }
    
    
    /**
     * Indicates if file is writable for process.
     * 
     * @return True if file is writable by process, else false.
     */
    public boolean writable() {
        // Only the owner write bit is checked. Null permissions give false.
        return ((_permissions != null) && _permissions._ownerCanWrite);
    }
    
    
    @Override
    public String toString() {
        return "PathInfo {" + "name='" + _name + '\'' + ", type=" + _type + ", size=" + _size + ", owner='" + _owner + '\'' + ", group='" + _group + '\'' + ", permissions=" + _permissions + ", accessTime=" + _accessTime + ", modificationTime=" + _modificationTime + '}';
    }
    
    
    /**
     * Natural sorting file and path info. 
     * 
     * '''NOTE:''' Directory entries come before file entries.
     */
    public static class NaturalComparator implements Comparator<PathInfo> {
        
        @Override
        public int compare(PathInfo leftPath, PathInfo rightPath) {
            // Entries where directory() is true, including symbolic links, sort before all others.
            // Within each group, names decide.
            if ((leftPath.directory() && !rightPath.directory())) {
                return -1;
            } else if ((rightPath.directory() && !leftPath.directory())) {
                return 1;
            }
            
            // String.compareTo is case-sensitive and compares UTF-16 code units, so "B" sorts
            // before "a". Names are never null because the constructor rejects them.
            return leftPath._name.compareTo(rightPath._name);
        }
        
    }
    
}
