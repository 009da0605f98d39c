/*
 * Unchecked counterpart of ExceptionEx with the same constructors. The MessageFormat constructors
 * fill missing arguments with null and take the message from getFormatString(code, arg1, arg2,
 * arg3).
 */
package com.pelvonia.asteria.util.resource;

@SuppressWarnings("javadoc")
public class RuntimeExceptionEx extends RuntimeException {
  private static final long serialVersionUID = 6430203719250266406L;
  
  public RuntimeExceptionEx() {
  }

  public RuntimeExceptionEx(String msg) {
    super(msg);
  }

  public RuntimeExceptionEx(String msg, Throwable cause) {
    super(msg, cause);
  }
  
  public RuntimeExceptionEx(Throwable cause) {
    super(cause);
  }

  public RuntimeExceptionEx(MessageFormat format, int code) {
	  this(format, code, null, null, null);
  }

  public RuntimeExceptionEx(MessageFormat format, int code, Object arg1) {
	  this(format, code, arg1, null, null);
  }
  
  public RuntimeExceptionEx(MessageFormat format, int code, Object arg1, Object arg2) {
	  this(format, code, arg1, arg2, null);
  }

  /**
   * The format is called before the superclass constructor runs, so it must not be null. For
   * example, new RuntimeExceptionEx(fmt, 2001, name) asks fmt for code 2001, with name as the
   * first argument.
   */
  public RuntimeExceptionEx(MessageFormat format, int code, Object arg1, Object arg2, Object arg3) {
	  super(format.getFormatString(code, arg1, arg2, arg3));
  }

}
