/*
 * Extends the SAX InputSource so it can also carry a stream of the library's own InputStream type,
 * which stays null until supplied.
 */
package com.pelvonia.ipex.sax;

import com.pelvonia.ipex.stream.InputStream;

import org.xml.sax.InputSource;

public class InputSourceImpl extends InputSource {
  /**
   * Held apart from the base class's byte and character streams; setting it leaves them untouched.
   */
  private InputStream _stream;

  public InputSourceImpl() {
    _stream = null;
  }

  public InputSourceImpl(InputStream stream) {
    _stream = stream;
  }

  public InputStream getInputStream() {
    return _stream;
  }

  public void setInputStream(InputStream stream) {
    _stream = stream;
  }
}
