package com.pelvonia.asteria.util.inet.sftp.util;

/**
 * A file type codes and bits defined in the UNIX ls.
 */
public enum UnixFileType {
    /** A regular file */
    REGULAR('-', 0x8000),

    /** A directory */
    DIRECTORY('d', 0x4000),

    /** A symbolic link */
    SYMBOLIC_LINK('l', 0xa000),

    /** A named pipe (fifo) */
    NAMED_PIPE('p', 0x1000),

    /** A socket */
    SOCKET('s', 0xc000),

    /** A character device */
    CHARACTER_DEVICE('c', 0x2000),

    /** A block-oriented device */
    BLOCK_DEVICE('b', 0x6000),

    /** A door (OpenSolaris/SunOS) */
    DOOR('D', 0x0000);

    public final char lsCode;
    public final int mask;

    private static final int TYPE_MASK = 0xf000;

    public static boolean isDirectory(char lsCode) {
        return DIRECTORY.lsCode == lsCode;
    }

    /**
     * Only the type bits (modes & 0xf000) are compared with each mask. Bits matching no constant
     * give REGULAR. DOOR's mask is 0, so modes with no type bits parse as DOOR.
     */
    public static UnixFileType parse(int modes) {
        UnixFileType[] ts = values();
        for (UnixFileType t : ts) {
            if ((modes & TYPE_MASK) == t.mask) {
                return t;
            }
        }

        return REGULAR;
    }

    UnixFileType(final char lsCode, final int mask)
    {
        this.lsCode = lsCode;
        this.mask = mask;
    }

    /**
     * The mask is OR-ed in and old type bits are not cleared, so pass modes that carry no type
     * bits yet.
     */
    public int format(int modes) {
        return modes | mask;
    }
}
