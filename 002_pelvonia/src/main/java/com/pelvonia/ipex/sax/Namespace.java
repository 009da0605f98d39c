/*
 * Immutable pair binding a namespace prefix to its URI, both stored exactly as given.
 */
package com.pelvonia.ipex.sax;

class Namespace {
  private String _strPrefix;
  private String _strNamespaceURI;

  public Namespace(String strPrefix, String strNamespaceURI) {
    _strPrefix = strPrefix;
    _strNamespaceURI = strNamespaceURI;
  }

  public String getPrefix() {
    return _strPrefix;
  }

  public String getNamespaceURI() {
    return _strNamespaceURI;
  }
}
