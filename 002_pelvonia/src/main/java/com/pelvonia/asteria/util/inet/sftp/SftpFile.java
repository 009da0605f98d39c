package com.pelvonia.asteria.util.inet.sftp;

import com.pelvonia.asteria.util.inet.sftp.util.PosixFilePermissions;
import com.pelvonia.asteria.util.inet.sftp.util.UnixFileType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * This class represents a file on a remote SFTP server.
 *
 */
public class SftpFile {


    private final String _name;
    private final UnixFileType _type;
    private final long _size;
    private final String _owner;
    private final String _group;
    private final PosixFilePermissions _permissions;
    private final long _accessTime;
    private final long _modificationTime;


    public SftpFile(final String name, final UnixFileType type, final long size, final String owner, final String group, final PosixFilePermissions permissions, final long accessTime, final long modificationTime) {
        if ((name == null) || (type == null)) {
            throw new IllegalArgumentException("Null reference is not allowed.");
        }
        
        _name = name;
        _type = type;
        _size = size;
        // A null owner or group is stored as "-", so the getters never return null.
        _owner = (owner != null) ? owner : "-";
        _group = (group != null) ? group : "-";
        _permissions = permissions;
        _accessTime = accessTime;
        _modificationTime = modificationTime;
    }


    /**
     * Returns the name of the file.
     */
    public String getFilename() {
        return _name;
    }


    /**
     * Indicates whether the file is a directory.
     */
    public boolean isDirectory() {
        return (_type == UnixFileType.DIRECTORY) || (_type == UnixFileType.SYMBOLIC_LINK);
    }


    /**
     * Returns the size of the file in bytes.
     */
    public long getFilesize() {
        return _size;
    }


    /**
     * Returns the name of the owner of the file or '-' if the name can not be determined.
     */
    public String getOwner() {
       return _owner;
    }


    /**
     * Returns the name of the group that owns the file or '-' if the name can not be determined.
     */
    public String getGroup() {
        return _group;
    }


    /**
     * Returns the file permissions.
     */
    public int getPermissions() {
        // Null permissions give 0 rather than an exception.
        return _permissions != null ? _permissions.format() : 0;
    }
    
    
    /**
     * Returns the file permissions in a format similar to the listing
     * produced by ls.
     */
    @Deprecated
    public String getPermission() {
        // The type's ls code is prefixed to the permission string. Null permissions give an empty
        // string, so toString then starts with a space.
        return _permissions != null ? _type.lsCode + _permissions.formatString() : "";
    }


    /**
     * Returns the time of the last access.
     */
    public long getAccessTime() {
        return _accessTime;
    }


    /**
     * Returns the time of the most recent modification.
     */
    public long getModificationTime() {
        return _modificationTime;
    }


    /**
     * Returns the time of the most recent modification as a Date object.
     */
    public Date getDate() throws SftpException {
        // The modification time is multiplied as seconds: 1700000000 becomes 1700000000000 ms.
        return new Date(getModificationTime() * 1000l);
    }


    /**
     * Returns a string representation of the SFTP file.
     */
    @Override
    public String toString() {
        // Any exception while formatting is swallowed. The finally block still appends the
        // filename, so even a partial line ends with the name.
        StringBuffer buf = new StringBuffer();

        try {

            // type and permission
            buf.append(getPermission())
               .append(' ');

            // owner
            buf.append(getOwner())
               .append(' ');

            // group
            buf.append(getGroup())
               .append(' ');

            // size
            buf.append(getFilesize())
               .append(' ');

            // date
            final SimpleDateFormat format = new SimpleDateFormat("MMM dd yyyy kk:mm");
            // A new SimpleDateFormat is created on every call because instances are not
            // thread-safe. "kk" prints hours 1 to 24, and the output is in GMT regardless of the
            // local zone.
            format.setTimeZone(TimeZone.getTimeZone("GMT"));

            buf.append(format.format(getDate()))
               .append(' ');

        } catch (Exception ex) {
            // ignore exception
        } finally {
            buf.append(getFilename());
        }

        return buf.toString();
    }

}
