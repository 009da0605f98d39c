package com.elrorio.util.file;

/**
 * Converts permissions to and from the low 12 bits of a Unix mode word (such as 0755) and the
 * 9-character form ls prints (such as "rwxr-xr-x").
 */
public final class PosixFilePermissionsFormat {

    private static final int S_ISUID = 04000;
    private static final int S_ISGID = 02000;
    private static final int S_ISVTX = 01000;

    /**
     * Type bits and anything above the 12 permission bits are ignored.
     */
    public static PosixFilePermissions parse(int mode) {
        return new PosixFilePermissions(
                (mode & 0400) != 0, (mode & 0200) != 0, (mode & 0100) != 0,
                (mode & 040) != 0, (mode & 020) != 0, (mode & 010) != 0,
                (mode & 04) != 0, (mode & 02) != 0, (mode & 01) != 0,
                (mode & S_ISUID) != 0, (mode & S_ISGID) != 0, (mode & S_ISVTX) != 0);
    }

    public static int format(PosixFilePermissions value) {
        int mode = 0;
        mode |= value.ownerCanRead ? 0400 : 0;
        mode |= value.ownerCanWrite ? 0200 : 0;
        mode |= value.ownerCanExecute ? 0100 : 0;
        mode |= value.groupCanRead ? 040 : 0;
        mode |= value.groupCanWrite ? 020 : 0;
        mode |= value.groupCanExecute ? 010 : 0;
        mode |= value.otherCanRead ? 04 : 0;
        mode |= value.otherCanWrite ? 02 : 0;
        mode |= value.otherCanExecute ? 01 : 0;
        mode |= value.setUserIdOnExecution ? S_ISUID : 0;
        mode |= value.setGroupIdOnExecution ? S_ISGID : 0;
        mode |= value.directoryDeletionRestricted ? S_ISVTX : 0;
        return mode;
    }

    /**
     * The ls form, with s/S and t/T in the execute columns for the special bits.
     */
    public static String formatString(PosixFilePermissions value) {
        StringBuilder b = new StringBuilder(9);
        b.append(value.ownerCanRead ? 'r' : '-');
        b.append(value.ownerCanWrite ? 'w' : '-');
        b.append(special(value.ownerCanExecute, value.setUserIdOnExecution, 's'));
        b.append(value.groupCanRead ? 'r' : '-');
        b.append(value.groupCanWrite ? 'w' : '-');
        b.append(special(value.groupCanExecute, value.setGroupIdOnExecution, 's'));
        b.append(value.otherCanRead ? 'r' : '-');
        b.append(value.otherCanWrite ? 'w' : '-');
        b.append(special(value.otherCanExecute, value.directoryDeletionRestricted, 't'));
        return b.toString();
    }

    private static char special(boolean execute, boolean special, char mark) {
        if (special) {
            return execute ? mark : Character.toUpperCase(mark);
        }
        return execute ? 'x' : '-';
    }

    private PosixFilePermissionsFormat() {
    }
}
