/*
 * A checked servlet exception whose constructors pass message and cause straight to
 * ServletException, adding no state of its own.
 */
package com.pelvonia.asteria.net.http;

import javax.servlet.ServletException;

public class ContextServletException extends ServletException {

  public ContextServletException() {
    super();
  }

  public ContextServletException(String message) {
    super(message);
  }

  /**
   * The cause passed here is later returned by getRootCause.
   */
  public ContextServletException(String message, Throwable rootCause) {
    super(message, rootCause);
  }

  public ContextServletException(Throwable rootCause) {
    super(rootCause);
  }

}
