/*
 * Contract for turning a parse exception into a display message string.
 */
package com.pelvonia.ipex.sax;

public abstract interface SAXParseExceptionFormatter {
  public abstract String format(SAXParseExceptionImpl exception);
}
