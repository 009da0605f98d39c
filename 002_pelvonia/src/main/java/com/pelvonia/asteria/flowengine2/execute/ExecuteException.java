/*
 * Engine exception whose message is built from a numeric code and up to three arguments, using the
 * ExecuteInfo message table. The Throwable constructor keeps the cause, so each printStackTrace
 * variant prints this exception's trace followed by the cause's trace on the same target.
 */
package com.pelvonia.asteria.flowengine2.execute;

import com.pelvonia.asteria.flowengine2.EngineException;
import com.pelvonia.asteria.flowengine2.resource.ExecuteInfo;
import com.pelvonia.asteria.util.resource.MessageFormat;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Exception class that is thrown by the Flow Engine execute function.
 * 
 */
public class ExecuteException extends EngineException {

  private static final long serialVersionUID = -1591651137106483902L;
  
  /**
   * Transient, so after serialisation the cause is null and printStackTrace prints only this
   * exception's trace.
   */
  private transient Throwable _throwable = null;

  public ExecuteException(int code) {
    super(code, null, null, null);
  }

  public ExecuteException(int code, Object o1) {
    super(code, o1, null, null);
  }

  public ExecuteException(int code, Object o1, Object o2) {
    super(code, o1, o2, null);
  }

  public ExecuteException(int code, Object o1, Object o2, Object o3) {
    super(code, o1, o2, o3);
  }
  
  /**
   * Uses code 2006 with the cause as its first message argument, and also keeps the cause for the
   * extra stack trace output.
   */
  public ExecuteException(Throwable t) {
    super(2006, t, null, null);
    _throwable = t;
  }

  /*
=======================================================================
   Protected Method
-----------------------------------------------------------------------
   */

  @Override
  protected MessageFormat getMessageFormat() {
    return ExecuteInfo.getInstance();
  }
  
  /*
=======================================================================
   Public Method
-----------------------------------------------------------------------
   */

  /* (非 Javadoc)
   * @see java.lang.Throwable#printStackTrace()
   */
  @Override
  public void printStackTrace() {
    super.printStackTrace();
    if (_throwable != null) {
      _throwable.printStackTrace();
    }
  }
  
  /* (非 Javadoc)
   * @see java.lang.Throwable#printStackTrace(java.io.PrintStream)
   */
  @Override
  public void printStackTrace(PrintStream s) {
    super.printStackTrace(s);
    if (_throwable != null) {
      _throwable.printStackTrace(s);
    }
  }
  
  /* (非 Javadoc)
   * @see java.lang.Throwable#printStackTrace(java.io.PrintWriter)
   */
  @Override
  public void printStackTrace(PrintWriter s) {
    super.printStackTrace(s);
    if (_throwable != null) {
      _throwable.printStackTrace(s);
    }
  }
}
