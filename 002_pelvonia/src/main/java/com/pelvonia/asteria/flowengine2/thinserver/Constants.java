/*
 * Collects shared string constants: element names (E_ prefix, capitalised), attribute names (A_
 * prefix, lower camel case), attribute values (V_ prefix), a namespace URI for stream properties
 * and a date pattern. Every member is public static final with a literal value, so Java inlines
 * each one into classes that use it, and a changed value only takes effect once those classes are
 * recompiled.
 */
package com.pelvonia.asteria.flowengine2.thinserver;

public class Constants {
  /** ストリームプロパティ用 名前空間 */
  public static final String STREAM_PROPERTY_NSURI =
    "http://www.pelvonia.com/asteria/flowengine/stream-property";

  /**
   * Read as a java.text.SimpleDateFormat pattern, the quoted T and dot are literal text, SSS gives
   * three-digit milliseconds and z a time zone name.
   */
  public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'.'SSS z";

  /** レスポンス・エレメント名 : リクエストID */
  public static final String E_REQUEST_ID = "RequestId";
  /**
   * These element names carry no doc comment; E_STATUS and E_STATUS_STR are two distinct names
   * that differ only by a suffix.
   */
  public static final String E_ITEM = "Item";
  public static final String E_STATUS = "Status";
  public static final String E_OWNER = "Owner";
  public static final String E_PROJECT = "Project";
  public static final String E_FLOW = "Flow";
  public static final String E_COMPONENT = "Component";
  public static final String E_STATUS_STR = "StatusStr";
  /** レスポンス・エレメント名 : セッション */
  public static final String E_SESSION = "Session";
  /** レスポンス・エレメント名 : 成功 */
  public static final String E_SUCCEED = "Succeed";
  /** レスポンス・エレメント名 : 戻り値 */
  public static final String E_RETURN_VALUE = "ReturnValue";
  /** レスポンス・エレメント名 : 出力データ本文 */
  public static final String E_STREAM = "Stream";
  /** レスポンス・エレメント名 : 例外オブジェクト */
  public static final String E_EXCEPTION = "Exception";

  /**
   * Attribute names start in lower case, unlike the element names above.
   */
  public static final String A_NAME = "name";
  public static final String A_TYPE = "type";
  public static final String A_ENCODING = "encoding";
  public static final String A_SEPARATOR = "separator";
  public static final String A_QUOTED_BY = "quotedBy";
  public static final String A_FIELDS = "fields";
  public static final String A_FORMAT = "format";
  public static final String A_FILENAME = "filename";
  public static final String A_ERROR_CODE = "errorCode";

  /**
   * Value constants differ in case, "None" versus "encrypt", so a case-sensitive comparison must
   * match them exactly.
   */
  public static final String V_NONE = "None";
  public static final String V_ENCRYPT = "encrypt";

  public static final String E_ENVELOPE = "Envelope";
  public static final String E_BODY = "Body";

  public static final String E_LIST = "List";

  public static final String E_WORKER = "Worker";

  public static final String E_SESSION_ID = "SessionId";
  public static final String E_CREATED_TIME = "CreatedTime";
  public static final String E_FILEPATH = "FilePath";
  public static final String E_ARGS = "Args";
  public static final String E_FIELD = "Field";
  public static final String E_PROPERTY = "Property";

  public static final String E_FIELD_DEF = "FieldDef";
  public static final String E_DESCRIPTION = "Description";

  public static final String E_USERNAME = "UserName";
  public static final String E_PASSWORD = "Password";
  public static final String E_LIFETIME = "Lifetime";
  public static final String E_EXECUTE_SESSION = "ExecuteSession";

  public static final String E_EXECUTE_MODE = "ExecuteMode";

  public static final String E_PARAMS = "Params";
  public static final String E_ARGUMENT = "Argument";
  /**
   * The literal spans two source lines but is a single string.
   */
  public static final String E_LOGINUSER_AS_EXECUTEUSER =
    "LoginUserAsExecuteUser";
  public static final String E_EXECUTE_USERNAME = "ExecuteUserName";
  public static final String E_VALUE = "Value";

  /**
   * The names below follow the same capitalised element naming as the rest of the E_ group.
   */
  public static final String E_PARAMETER = "Parameter";
  public static final String E_TRIGGER = "Trigger";
  public static final String E_TRIGGER_TYPE = "TriggerType";
  public static final String E_DELETE_FILE = "DeleteFile";
}
