/*
 * Holds the six open-mode options of an SFTP open request as booleans and packs them into a single
 * bit word with format.
 */
package com.pelvonia.asteria.util.inet.sftp.util;

public class FileOpenFlags {

    /**
     * Bit values for the open options; format ORs in one bit for each enabled option.
     */
    private static final int SSH_FXF_READ = 0x00000001;
    private static final int SSH_FXF_WRITE = 0x00000002;
    private static final int SSH_FXF_APPEND = 0x00000004;
    private static final int SSH_FXF_CREAT = 0x00000008;
    private static final int SSH_FXF_TRUNC = 0x00000010;
    private static final int SSH_FXF_EXCL = 0x00000020;

    private final boolean _read;
    private final boolean _write;
    private final boolean _append;
    private final boolean _create;
    private final boolean _truncate;
    private final boolean _exclusively;

    public FileOpenFlags(boolean read, boolean write, boolean append, boolean create, boolean truncate, boolean exclusively) {
        super();
        _read = read;
        _write = write;
        _append = append;
        _create = create;
        _truncate = truncate;
        _exclusively = exclusively;
    }

    public int format() {
        // The options are independent bits, so any mix is encoded as given. For example, read,
        // write and create give 0x01 | 0x02 | 0x08 = 0x0B, and no options give 0.
        int data = 0;
        if (_read) {
            data |= SSH_FXF_READ;
        }
        if (_write) {
            data |= SSH_FXF_WRITE;
        }
        if (_append) {
            data |= SSH_FXF_APPEND;
        }
        if (_create) {
            data |= SSH_FXF_CREAT;
        }
        if (_truncate) {
            data |= SSH_FXF_TRUNC;
        }
        if (_exclusively) {
            data |= SSH_FXF_EXCL;
        }
        return data;
    }

    @Override
    public String toString() {
        return "FileOpenFlags {read=" + _read + ", write=" + _write
                + ", append=" + _append + ", create=" + _create
                + ", truncate=" + _truncate + ", exclusively=" + _exclusively + "}";
    }

}
