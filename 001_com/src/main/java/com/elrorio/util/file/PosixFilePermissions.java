/*
 * Immutable set of the twelve POSIX mode flags: read, write and execute for owner, group and
 * others, followed by set-user-ID, set-group-ID and restricted deletion. The nine rwx flags are in
 * the same order in which LsFileInfoFormat writes and reads the mode characters. permissionsOf
 * copies a FileInfo's readable and writable state onto all three classes alike and never grants
 * execute, while ownerDirectoryPermissions gives the owner read, write and execute and everyone
 * else nothing.
 */
package com.elrorio.util.file;

import com.elrorio.util.FileInfo;
import com.elrorio.util.SuppressObfuscation;

@SuppressObfuscation
public class PosixFilePermissions {
    public final boolean ownerCanRead;
    public final boolean ownerCanWrite;
    public final boolean ownerCanExecute;

    public final boolean groupCanRead;
    public final boolean groupCanWrite;
    public final boolean groupCanExecute;

    public final boolean otherCanRead;
    public final boolean otherCanWrite;
    public final boolean otherCanExecute;

    public final boolean setUserIdOnExecution;
    public final boolean setGroupIdOnExecution;
    public final boolean directoryDeletionRestricted;

    /**
     * Example: a file that is readable but not writable yields read only for owner, group and
     * others, which LsFileInfoFormat prints as r--r--r--.
     */
    public static PosixFilePermissions permissionsOf(FileInfo info) {
        return new PosixFilePermissions(info.isReadable(), info.isWritable(), false,
                info.isReadable(), info.isWritable(), false,
                info.isReadable(), info.isWritable(), false,
                false, false, false);
    }

    /**
     * Printed by LsFileInfoFormat as rwx------; the directory type character is kept in
     * LsFileInfo, not here.
     */
    public static PosixFilePermissions ownerDirectoryPermissions() {
        return new PosixFilePermissions(true, true, true,
                false, false, false,
                false,false, false,
                false, false, false);
    }

    /**
     * All twelve parameters are booleans taken by position, so swapped arguments still compile;
     * callers must pass owner, group and other triples in read, write, execute order, then the
     * three special flags.
     */
    public PosixFilePermissions(boolean ownerCanRead, boolean ownerCanWrite, boolean ownerCanExecute,
                                boolean groupCanRead, boolean groupCanWrite, boolean groupCanExecute,
                                boolean otherCanRead, boolean otherCanWrite, boolean otherCanExecute,
                                boolean setUserIdOnExecution, boolean setGroupIdOnExecution,
                                boolean directoryDeletionRestricted) {
        this.ownerCanRead = ownerCanRead;
        this.ownerCanWrite = ownerCanWrite;
        this.ownerCanExecute = ownerCanExecute;
        this.groupCanRead = groupCanRead;
        this.groupCanWrite = groupCanWrite;
        this.groupCanExecute = groupCanExecute;
        this.otherCanRead = otherCanRead;
        this.otherCanWrite = otherCanWrite;
        this.otherCanExecute = otherCanExecute;
        this.setUserIdOnExecution = setUserIdOnExecution;
        this.setGroupIdOnExecution = setGroupIdOnExecution;
        this.directoryDeletionRestricted = directoryDeletionRestricted;
    }

    @Override
    public String toString() {
        return "PosixFilePermissions {" +
                "ownerCanRead=" + ownerCanRead +
                ", ownerCanWrite=" + ownerCanWrite +
                ", ownerCanExecute=" + ownerCanExecute +
                ", groupCanRead=" + groupCanRead +
                ", groupCanWrite=" + groupCanWrite +
                ", groupCanExecute=" + groupCanExecute +
                ", otherCanRead=" + otherCanRead +
                ", otherCanWrite=" + otherCanWrite +
                ", otherCanExecute=" + otherCanExecute +
                ", setUserIdOnExecution=" + setUserIdOnExecution +
                ", setGroupIdOnExecution=" + setGroupIdOnExecution +
                ", directoryDeletionRestricted=" + directoryDeletionRestricted +
                '}';
    }
}
