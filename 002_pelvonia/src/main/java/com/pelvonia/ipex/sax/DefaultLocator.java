/*
 * Implements the SAX Locator with public and system ids and a line number that the owner updates
 * through setLine while parsing. The column is not tracked.
 */
package com.pelvonia.ipex.sax;

import org.xml.sax.Locator;

class DefaultLocator implements Locator {
  private String _strPublicId;
  private String _strSystemId;
  /**
   * Stays 0 until setLine is first called.
   */
  private int _nLine;

  public DefaultLocator(String strPublicId, String strSystemId) {
    _strSystemId = strSystemId;
    _strPublicId = strPublicId;
    _nLine = 0;
  }

  public DefaultLocator(String strSystemId) {
    this(null, strSystemId);
  }

  public String getPublicId() {
    return _strPublicId;
  }

  public String getSystemId() {
    return _strSystemId;
  }

  public int getLineNumber() {
    return _nLine;
  }

  public int getColumnNumber() {
    // Always -1, the SAX Locator value for an unavailable column.
    return -1;
  }

  public void setLine(int nLine) {
    _nLine = nLine;
  }

  public void setPublicId(String strPublicId) {
    _strPublicId = strPublicId;
  }

  public void setSystemId(String strSystemId) {
    _strSystemId = strSystemId;
  }
}
