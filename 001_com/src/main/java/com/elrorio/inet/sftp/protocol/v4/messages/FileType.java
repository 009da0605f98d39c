/*
 * Maps between numeric file type codes, this enum and UnixFileType, in both directions.
 */
package com.elrorio.inet.sftp.protocol.v4.messages;

import com.elrorio.util.file.UnixFileType;

public enum FileType {

    SSH_FILEXFER_TYPE_REGULAR(0x1),
    SSH_FILEXFER_TYPE_DIRECTORY(0x2),
    SSH_FILEXFER_TYPE_SYMLINK(0x3),
    SSH_FILEXFER_TYPE_SPECIAL(0x4),
    SSH_FILEXFER_TYPE_UNKNOWN(0x5);

    /**
     * Searches the five constants in turn. A code with no match, such as 0 or 9, yields
     * SSH_FILEXFER_TYPE_UNKNOWN rather than an error.
     */
    public static FileType typeFor(int code) {
        for (FileType type : FileType.values()) {
            if (type.code == code) {
                return type;
            }
        }
        return SSH_FILEXFER_TYPE_UNKNOWN;
    }

    /**
     * Only regular files, directories and symbolic links map one-to-one; every other UnixFileType
     * becomes SSH_FILEXFER_TYPE_SPECIAL.
     */
    public static FileType typeFor(UnixFileType type) {
        switch (type) {
            case REGULAR:
                return SSH_FILEXFER_TYPE_REGULAR;
            case DIRECTORY:
                return SSH_FILEXFER_TYPE_DIRECTORY;
            case SYMBOLIC_LINK:
                return SSH_FILEXFER_TYPE_SYMLINK;
            default:
                return SSH_FILEXFER_TYPE_SPECIAL;
        }
    }

    /**
     * Special and unknown types both collapse to UnixFileType.REGULAR, so a special file sent as
     * code 4 reads back as a regular file.
     */
    public static UnixFileType unixFileTypeFor(int code) {
        FileType type = typeFor(code);
        switch (type) {
            case SSH_FILEXFER_TYPE_REGULAR:
                return UnixFileType.REGULAR;
            case SSH_FILEXFER_TYPE_DIRECTORY:
                return UnixFileType.DIRECTORY;
            case SSH_FILEXFER_TYPE_SYMLINK:
                return UnixFileType.SYMBOLIC_LINK;
            case SSH_FILEXFER_TYPE_SPECIAL:
                return UnixFileType.REGULAR;
            case SSH_FILEXFER_TYPE_UNKNOWN:
                return UnixFileType.REGULAR;
        }
        return UnixFileType.REGULAR;
    }

    public final int code;

    FileType(int code) {
        this.code = code;
    }
}
