package com.pelvonia.asteria.webservice;

import java.io.PrintStream;
import java.io.PrintWriter;

import javax.xml.rpc.ServiceException;

public class AsteriaServiceException
    extends ServiceException
{

  public AsteriaServiceException() {
    super();
  }

  /**
   * Constructor for AsteriaServiceException.
   * @param message
   */
  public AsteriaServiceException(String message) {
    super(message);
  }

  /**
   * Constructor for AsteriaServiceException.
   * @param message
   * @param targetException
   */
  public AsteriaServiceException(String message, Throwable targetException) {
    super(message, targetException);
  }


  /**
   * Requires a non-null cause; a null one fails at getMessage().
   */
  public AsteriaServiceException(Throwable targetException) {
    // A cause without a message still gives a non-null message, taken from its toString().
    super(targetException.getMessage() == null?targetException.toString():targetException.getMessage(), targetException);
  }


  /**
   * Prints this stack trace followed by that of the linked cause.
   */
  public void printStackTrace() {
    // The linked cause's trace is printed after this one. A null cause adds nothing.
    super.printStackTrace();

    if (getLinkedCause() != null)
      getLinkedCause().printStackTrace();
  }


  /**
   * Prints this stack trace followed by that of the linked cause.
   *
   * @param s the stream to print to
   */
  public void printStackTrace(PrintStream s) {
    super.printStackTrace(s);

    if (getLinkedCause() != null)
      getLinkedCause().printStackTrace(s);
  }


  /**
   * Prints this stack trace followed by that of the linked cause.
   *
   * @param s the writer to print to
   */
  public void printStackTrace(PrintWriter s) {
    super.printStackTrace(s);

    if (getLinkedCause() != null)
      getLinkedCause().printStackTrace(s);
  }
}
