/*
 * Represents the twelve permission bits of a POSIX mode as immutable booleans and converts between
 * them and an int in both directions. parse tests each bit against the octal masks, format ORs the
 * masks of the set flags back together, and formatString renders the nine read/write/execute flags
 * in rwx form. parse followed by format returns the input reduced to its low twelve bits, so
 * 0100755 gives 0755, because any other bit has no field to keep it.
 */
package com.pelvonia.asteria.util.inet.sftp.util;

public class PosixFilePermissions {

    /**
     * The leading zero makes these Java octal literals: 0400 is 256 in decimal, and dropping the
     * zero would select a different bit.
     */
    private static final int S_IRUSR = 0400; // user read permission
    private static final int S_IWUSR = 0200; // user write permission
    private static final int S_IXUSR = 0100; // user execute/search permission

    private static final int S_IRGRP = 040; // group read permission
    private static final int S_IWGRP = 020; // group write permission
    private static final int S_IXGRP = 010; // group execute/search permission

    private static final int S_IROTH = 04; // other read permission
    private static final int S_IWOTH = 02; // other write permission
    private static final int S_IXOTH = 01; // other execute/search permission

    // rarely used

    private static final int S_ISUID = 04000; // set user id on execution
    private static final int S_ISGID = 02000; // set group id on execution
    private static final int S_ISVTX = 01000; // directory deletion restricted (also known as the Sticky Bit)

    /**
     * Public and final, so an instance cannot change after construction; a different set of
     * permissions needs a new object.
     */
    public final boolean _ownerCanRead;
    public final boolean _ownerCanWrite;
    public final boolean _ownerCanExecute;

    public final boolean _groupCanRead;
    public final boolean _groupCanWrite;
    public final boolean _groupCanExecute;

    public final boolean _otherCanRead;
    public final boolean _otherCanWrite;
    public final boolean _otherCanExecute;

    public final boolean _setUserIdOnExecution;
    public final boolean _setGroupIdOnExecution;
    public final boolean _directoryDeletionRestricted;

    /**
     * Owner read, write and execute only: format gives 0700 and formatString gives rwx------.
     */
    public static PosixFilePermissions ownerDirectoryPermissions() {

        return new PosixFilePermissions(true, true, true, false, false, false, false, false, false, false, false, false);
    }

    public static PosixFilePermissions parse(final int data) {

        // Each flag is set when its mask bit is present: 0755 yields owner read/write/execute,
        // group and other read/execute, and all three special bits false.
        return new PosixFilePermissions((data & S_IRUSR) == S_IRUSR, (data & S_IWUSR) == S_IWUSR, (data & S_IXUSR) == S_IXUSR,
                (data & S_IRGRP) == S_IRGRP, (data & S_IWGRP) == S_IWGRP, (data & S_IXGRP) == S_IXGRP, (data & S_IROTH) == S_IROTH,
                (data & S_IWOTH) == S_IWOTH, (data & S_IXOTH) == S_IXOTH, (data & S_ISUID) == S_ISUID, (data & S_ISGID) == S_ISGID,
                (data & S_ISVTX) == S_ISVTX);
    }

    /**
     * The twelve arguments are in the order owner, group, other, each as read, write, execute,
     * followed by set-user-id, set-group-id and the sticky bit; parse and format use the same
     * order.
     */
    public PosixFilePermissions(final boolean ownerCanRead, final boolean ownerCanWrite, final boolean ownerCanExecute, final boolean groupCanRead,
            final boolean groupCanWrite, final boolean groupCanExecute, final boolean otherCanRead, final boolean otherCanWrite, final boolean otherCanExecute,
            final boolean setUserIdOnExecution, final boolean setGroupIdOnExecution, final boolean directoryDeletionRestricted) {

        this._ownerCanRead = ownerCanRead;
        this._ownerCanWrite = ownerCanWrite;
        this._ownerCanExecute = ownerCanExecute;

        this._groupCanRead = groupCanRead;
        this._groupCanWrite = groupCanWrite;
        this._groupCanExecute = groupCanExecute;

        this._otherCanRead = otherCanRead;
        this._otherCanWrite = otherCanWrite;
        this._otherCanExecute = otherCanExecute;

        this._setUserIdOnExecution = setUserIdOnExecution;
        this._setGroupIdOnExecution = setGroupIdOnExecution;
        this._directoryDeletionRestricted = directoryDeletionRestricted;
    }

    public int format() {

        // Starts from zero so unset flags contribute nothing; owner rwx plus group read gives
        // 0400|0200|0100|040 = 0740.
        int data = 0;

        if (this._ownerCanRead) {
            data |= S_IRUSR;
        }

        if (this._ownerCanWrite) {
            data |= S_IWUSR;
        }

        if (this._ownerCanExecute) {
            data |= S_IXUSR;
        }

        if (this._groupCanRead) {
            data |= S_IRGRP;
        }

        if (this._groupCanWrite) {
            data |= S_IWGRP;
        }

        if (this._groupCanExecute) {
            data |= S_IXGRP;
        }

        if (this._otherCanRead) {
            data |= S_IROTH;
        }

        if (this._otherCanWrite) {
            data |= S_IWOTH;
        }

        if (this._otherCanExecute) {
            data |= S_IXOTH;
        }

        if (this._setUserIdOnExecution) {
            data |= S_ISUID;
        }

        if (this._setGroupIdOnExecution) {
            data |= S_ISGID;
        }

        if (this._directoryDeletionRestricted) {
            data |= S_ISVTX;
        }

        return data;
    }

    /**
     * Only the nine rwx flags appear and the set-id and sticky flags are not shown, so 04755 and
     * 0755 both render as rwxr-xr-x.
     */
    public String formatString() {

        return String.format("%c%c%c%c%c%c%c%c%c",

                // owner
                readPermissionChar(this._ownerCanRead),
                writePermissionChar(this._ownerCanWrite),
                executePermissionChar(this._ownerCanExecute),

                // group
                readPermissionChar(this._groupCanRead),
                writePermissionChar(this._groupCanWrite),
                executePermissionChar(this._groupCanExecute),

                // others
                readPermissionChar(this._otherCanRead),
                writePermissionChar(this._otherCanWrite),
                executePermissionChar(this._otherCanExecute));
    }

    /**
     * Each of these helpers maps a flag to its position's letter or to '-', which keeps
     * formatString to one call per character.
     */
    private static char readPermissionChar(final boolean value) {

        return value ? 'r' : '-';
    }

    private static char writePermissionChar(final boolean value) {

        return value ? 'w' : '-';
    }

    private static char executePermissionChar(final boolean value) {

        return value ? 'x' : '-';
    }

    @Override
    public String toString() {

        // Lists all twelve flags by name, unlike formatString, which leaves out the three special
        // bits.
        return "PosixFilePermissions {" +
                "ownerCanRead=" + this._ownerCanRead +
                ", ownerCanWrite=" + this._ownerCanWrite +
                ", ownerCanExecute=" + this._ownerCanExecute +
                ", groupCanRead=" + this._groupCanRead +
                ", groupCanWrite=" + this._groupCanWrite +
                ", groupCanExecute=" + this._groupCanExecute +
                ", otherCanRead=" + this._otherCanRead +
                ", otherCanWrite=" + this._otherCanWrite +
                ", otherCanExecute=" + this._otherCanExecute +
                ", setUserIdOnExecution=" + this._setUserIdOnExecution +
                ", setGroupIdOnExecution=" + this._setGroupIdOnExecution +
                ", directoryDeletionRestricted=" + this._directoryDeletionRestricted + "}";
    }
}
