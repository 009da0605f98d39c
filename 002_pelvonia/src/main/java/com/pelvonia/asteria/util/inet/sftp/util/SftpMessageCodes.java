package com.pelvonia.asteria.util.inet.sftp.util;

/**
 * One-byte packet type codes following the SFTP protocol. Requests are 1..20, responses 101..105,
 * and extensions 200..201. Each "<~>" comment lists the fields that follow the type byte. Every
 * value must stay within 0..255 to fit the single type byte.
 */
public class SftpMessageCodes {

    /**
     * Sent first by the client with its protocol version, followed by optional extension pairs.
     * The server answers with VERSION (2).
     */
    public static final int SSH_FXP_INIT_MESSAGE_CODE = 1;

    // <~> version-number
    public static final int SSH_FXP_VERSION_MESSAGE_CODE = 2;

    // <~> id, filename, pflags, <ATTRS> attrs
    public static final int SSH_FXP_OPEN_MESSAGE_CODE = 3;

    // <~> id, handle
    public static final int SSH_FXP_CLOSE_MESSAGE_CODE = 4;

    // <~> id, handle, offset, length
    public static final int SSH_FXP_READ_MESSAGE_CODE = 5;

    // <~> id, handle, offset, data
    public static final int SSH_FXP_WRITE_MESSAGE_CODE = 6;

    // <~> id, filename
    public static final int SSH_FXP_LSTAT_MESSAGE_CODE = 7;

    // <~> id, handle
    public static final int SSH_FXP_FSTAT_MESSAGE_CODE = 8;

    // ATTRS 형 자체는 중복으로 여기에 별도로 기술하지 않음
    // <~> id, filename, <ATTRS> attrs
    public static final int SSH_FXP_SET_STAT_MESSAGE_CODE = 9;

    // <~> id, handle, <ATTRS> attrs
    public static final int SSH_FXP_FSET_STAT_MESSAGE_CODE = 10;

    // <~> id, path
    public static final int SSH_FXP_OPEN_DIR_MESSAGE_CODE = 11;

    // <~> id, handle
    public static final int SSH_FXP_READ_DIR_MESSAGE_CODE = 12;

    // <~> id, filename
    public static final int SSH_FXP_REMOVE_MESSAGE_CODE = 13;

    // <~> id, path, <ATTRS> attrs
    public static final int SSH_FXP_MKDIR_MESSAGE_CODE = 14;

    // <~> id, path
    public static final int SSH_FXP_RMDIR_MESSAGE_CODE = 15;

    // <~> id, path
    public static final int SSH_FXP_REAL_PATH_MESSAGE_CODE = 16;

    // <~> id, path
    public static final int SSH_FXP_STAT_MESSAGE_CODE = 17;

    // <~> id, oldpath, newpath
    public static final int SSH_FXP_RENAME_MESSAGE_CODE = 18;

    // <~> id, path
    public static final int SSH_FXP_READ_LINK_MESSAGE_CODE = 19;

    // <~> id, linkpath, targetpath
    public static final int SSH_FXP_SYM_LINK_MESSAGE_CODE = 20;

    // <~> id, error/status code, error/status message,
    // language tag
    public static final int SSH_FXP_STATUS_MESSAGE_CODE = 101;

    // <~> id, handle
    public static final int SSH_FXP_HANDLE_MESSAGE_CODE = 102;

    // <~> id, data
    public static final int SSH_FXP_DATA_MESSAGE_CODE = 103;

    // <~> id, count, (filename, longname, <ATTRS> attrs)
    // name 의 일부로 (filename, longname, <ATTRS> attrs) 꾸러미 묶음을 count 개만큼 보낸다는 의미
    public static final int SSH_FXP_NAME_MESSAGE_CODE = 104;

    // <~> id, <ATTRS> attrs
    public static final int SSH_FXP_ATTRS_MESSAGE_CODE = 105;

    // <~> request-name, ...
    public static final int SSH_FXP_EXTENDED_MESSAGE_CODE = 200;

    // <~> ...
    public static final int SSH_FXP_EXTENDED_REPLY_MESSAGE_CODE = 201;
}
