package com.elrorio.util.file;

/**
 * Unix file types with their S_IFMT mode bits and the type character ls prints.
 */
public enum UnixFileType {
    FIFO(0010000, 'p'),
    CHARACTER_DEVICE(0020000, 'c'),
    DIRECTORY(0040000, 'd'),
    BLOCK_DEVICE(0060000, 'b'),
    REGULAR(0100000, '-'),
    SYMBOLIC_LINK(0120000, 'l'),
    SOCKET(0140000, 's');

    /**
     * Mask of the type bits in a mode word.
     */
    public static final int TYPE_MASK = 0170000;

    public final int code;
    public final char lsCode;

    UnixFileType(int code, char lsCode) {
        this.code = code;
        this.lsCode = lsCode;
    }

    /**
     * Reads the type bits of a mode word. Unknown type bits give REGULAR.
     */
    public static UnixFileType parse(int mode) {
        int bits = mode & TYPE_MASK;
        for (UnixFileType type : values()) {
            if (type.code == bits) {
                return type;
            }
        }
        return REGULAR;
    }

    /**
     * Replaces the type bits of mode with this type's bits.
     */
    public int format(int mode) {
        return (mode & ~TYPE_MASK) | code;
    }

    public static boolean isDirectory(char lsCode) {
        return lsCode == DIRECTORY.lsCode;
    }
}
