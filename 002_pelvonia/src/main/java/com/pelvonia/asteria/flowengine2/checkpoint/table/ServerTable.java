/*
 * Names the FS_SERVERS table, its columns and the lowercase status strings. The field and status
 * constants are final, but TABLE_NAME is not and can be reassigned.
 */
package com.pelvonia.asteria.flowengine2.checkpoint.table;

public class ServerTable {

    public static String TABLE_NAME                 = "FS_SERVERS";

    /**
     * Column names have no underscores, for example SERVERID and SERVERVERSION, unlike the
     * checkpoint table's OWNER_SERVER_ID.
     */
    public static final String FIELD_SERVER_ID             = "SERVERID";
    public static final String FIELD_SERVER_NAME           = "SERVERNAME";
    public static final String FIELD_SERVER_VERSION        = "SERVERVERSION";
    public static final String FIELD_ALIVECALL             = "ALIVECALL";
    public static final String FIELD_MONITORTIMEOUT        = "MONITORTIMEOUT";
    public static final String FIELD_STATUS                = "STATUS";
    public static final String FIELD_RECOVERY_SERVER_ID    = "RECOVERYSERVERID";
    public static final String FIELD_RECOVERY_START        = "RECOVERYSTART";
    public static final String FIELD_RECOVERY_FINISH       = "RECOVERYFINISH";

    /**
     * Status values are lowercase words, distinct from the uppercase column names above.
     */
    public static final String STATUS_NORMAL                = "normal";
    public static final String STATUS_RECOVERY              = "recovery";
    public static final String STATUS_STOP                  = "stop";
    public static final String STATUS_DELETE                = "delete";
    public static final String STATUS_UPGRADE               = "upgrade";
}
