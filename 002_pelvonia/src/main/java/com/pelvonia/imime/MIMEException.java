package com.pelvonia.imime;

/**
 * <p>
 *   MIME Api throws a exception with this class when the method encounter
 *   a invalid MIME data.
 *</p>
 */
public class MIMEException extends RuntimeException {
  private static final long serialVersionUID = -3533558576001430282L;

  /**
   *   Error status.
   *   MIME Api can not set this error status.
   */
  public static final short NONE = 0;

  /**
   *   invalid parameter.
   */
  public static final short INVALID_PARAM = 1;

  /**
   *   invalid character.
   */
  public static final short INVALID_CHARACTER = 2;

  /**
   *   invalid datalength.
   */
  public static final short INVALID_DATALENGTH = 3;

  /**
   *   invalid contenttype
   */
  public static final short INVALID_CONTENTTYPE = 4;

  /**
   *   invalid contenttransferencoding.
   */
  public static final short INVALID_CONTENTTRANSFERENCODING = 5;

  /**
   *   invalid content
   */
  public static final short INVALID_CONTENT = 6;

  /**
   *   invalid header
   */
  public static final short INVALID_HEADER = 7;

  /**
   *   invalid multipart
   */
  public static final short INVALID_MULTIPART = 8;

  /**
   *   invalid part
   */
  public static final short INVALID_PART = 9;

  /**
   *   invalid charset
   */
  public static final short INVALID_CHARSET = 10;

  /**
   *   Constructor
   *
   *   @param code   Status code of MIME error.
   */
  public MIMEException(short code) {
    // The code is the only state kept; no message or cause is stored.
    _code = code;
  }

  /**
   *   Copy Constructor
   *
   *   @param old    MIMEException object to be copied.
   */
  public MIMEException(MIMEException old) {
    // Copies only the code. The new exception gets its own stack trace.
    _code = old._code;
  }

  /**
   *   Get the error status.
   *
   *   @return Error Status.
   */
  public short getCode() {
    return _code;
  }

  /**
   *   get the String representation of the Error Status.
   *
   *   @return    Error Message
   */
  @Override
  public String getMessage() {
    // The message is just the numeric code, so INVALID_CONTENTTRANSFERENCODING gives "5".
    return Integer.toString(_code);
  }

  private short _code;
}
