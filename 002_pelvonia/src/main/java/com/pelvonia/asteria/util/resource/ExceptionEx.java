/*
 * Checked exception whose message can be built from a MessageFormat and a numeric code. The
 * shorter MessageFormat constructors fill unused arguments with null and all end in the
 * four-argument form, which takes its text from getFormatString, so a caller passes a code plus up
 * to three arguments instead of a finished string.
 */
package com.pelvonia.asteria.util.resource;

@SuppressWarnings("javadoc")
public class ExceptionEx extends Exception
{
  private static final long serialVersionUID = 6768581583746838293L;
  
  public ExceptionEx() {
  }

  public ExceptionEx(String msg) {
    super(msg);
  }

  public ExceptionEx(String msg, Throwable cause) {
    super(msg, cause);
  }
  
  public ExceptionEx(Throwable cause) {
    super(cause);
  }

  public ExceptionEx(MessageFormat format, int code) {
	  this(format, code, null, null, null);
  }

  public ExceptionEx(MessageFormat format, int code, Object arg1) {
	  this(format, code, arg1, null, null);
  }
  
  public ExceptionEx(MessageFormat format, int code, Object arg1, Object arg2) {
	  this(format, code, arg1, arg2, null);
  }

  public ExceptionEx(MessageFormat format, int code, Object arg1, Object arg2, Object arg3) {
	  super(format.getFormatString(code, arg1, arg2, arg3));
  }

}
