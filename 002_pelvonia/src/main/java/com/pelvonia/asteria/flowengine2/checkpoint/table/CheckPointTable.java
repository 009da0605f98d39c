/*
 * Holds the table-name prefix and column names of the checkpoint status tables as static strings.
 * None of them is final, so an assignment anywhere changes the name every reader sees.
 */
package com.pelvonia.asteria.flowengine2.checkpoint.table;

public class CheckPointTable {

  /**
   * This is only a prefix: it ends in an underscore and is not a complete table name on its own.
   */
  public static String TABLE_NAME_PREFIX                    = "FS_STATUS_";

  /**
   * Each FIELD_ constant's value is its own name without the FIELD_ prefix, so REQUEST_ID maps to
   * "REQUEST_ID".
   */
  public static String FIELD_REQUEST_ID                     = "REQUEST_ID";
  public static String FIELD_REQUEST_STATUS                 = "REQUEST_STATUS";
  public static String FIELD_REQUEST_QUEUE_TYPE_NAME        = "REQUEST_QUEUE_TYPE_NAME";

  public static String FIELD_PROJECT_NAME                   = "PROJECT_NAME";
  public static String FIELD_PROJECT_OWNER_NAME             = "PROJECT_OWNER_NAME";
  public static String FIELD_PROJECT_OWNER_DOMAIN           = "PROJECT_OWNER_DOMAIN";
  public static String FIELD_EXECUTE_USER                   = "EXECUTE_USER";
  public static String FIELD_FLOW_NAME                      = "FLOW_NAME";

  public static String FIELD_FLOW_CHECK_TIME                = "FLOW_CHECK_TIME";
  public static String FIELD_FLOW_START                     = "FLOW_START";
  public static String FIELD_FLOW_RESTART                   = "FLOW_RESTART";
  public static String FIELD_FLOW_END                       = "FLOW_END";

  public static String FIELD_CHECKPOINT_STATUS              = "CHECKPOINT_STATUS";

  public static String FIELD_CHECKPOINT_RESTART_STATUS      = "CHECKPOINT_RESTART_STATUS";
  public static String FIELD_DATA_PATH                      = "DATA_PATH";

  /**
   * Spelled with an underscore, unlike the SERVERID column in FS_SERVERS and FS_VERSION.
   */
  public static String FIELD_OWNER_SERVER_ID                = "OWNER_SERVER_ID";

  public static String FIELD_START_SERVER_ID                = "START_SERVER_ID";

  public static String FIELD_RETRY_COUNT                    = "RETRY_COUNT";
  public static String FIELD_MAX_RETRY_COUNT                = "MAX_RETRY_COUNT";
  public static String FIELD_RETRY_INTERVAL                 = "RETRY_INTERVAL";
  public static String FIELD_NEXT_RETRY_TIME                = "NEXT_RETRY_TIME";
  public static String FIELD_OTHER_SERVER_RETRY             = "OTHER_SERVER_RETRY";
}
