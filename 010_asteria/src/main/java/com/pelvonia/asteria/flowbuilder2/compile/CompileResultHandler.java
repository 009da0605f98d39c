/*
 * SAX handler base that turns compile-result XML into posted messages. A Warning, Error or Fatal
 * element opens a text buffer and gathers its p-parameters at its start, and characters fills that
 * buffer. At the element's end, the text, prefixed by indent and type, goes to the matching
 * abstract hook and a counter rises. Subclasses set the indent and handle their own elements,
 * passing the rest here. When a start time was given, endDocument posts a summary with the counts
 * and the elapsed seconds.
 */
package com.pelvonia.asteria.flowbuilder2.compile;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.message.Message;
import com.pelvonia.asteria.flowengine2.compile.ErrorInfo;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class CompileResultHandler extends DefaultHandler {

  protected static final String A_LEVEL = "level";
  protected static final String A_NAME  = "name";
  protected static final String A_STATE = "state";

  protected static final String E_ERROR = "Error";
  protected static final String E_WARNING = "Warning";
  protected static final String E_FATAL = "Fatal";

  private StringBuffer _messageBuf = null;
  private int _warnCnt  = 0;
  private int _errorCnt = 0;
  private int _fatalCnt = 0;
  /**
   * Nesting depth, where each level adds two spaces before a message in getMessage.
   */
  private int _indent  = 0;
  /**
   * Zero means no summary is posted at the document's end, and the no-argument constructor leaves
   * it at zero.
   */
  private long _startTime = 0;

  private String[] _params = null;

  protected CompileResultHandler() {
    this(0);
  }

  protected CompileResultHandler(long startTime) {
    _startTime = startTime;
  }

  protected int getIndent() {
    return _indent;
  }

  protected void setIndent(int n) {
    _indent = n;
  }

  // SAXの構文解析
  public void startElement(
    String namespaceURI,
    String localName,
    String qName,
    Attributes atts
  ) throws SAXException {

    if (E_WARNING.equals(localName) || E_ERROR.equals(localName) || E_FATAL.equals(localName)) {
      _messageBuf = new StringBuffer();

      _params = null;
      // Two passes are made. The first counts the non-empty p1..pN attributes, and the second
      // copies them into an array of exactly that size, dropping gaps. So p1="x", an empty p2 and
      // p3="z" give {"x","z"}. With no such attributes, the parameters stay null.
      int cnt = 0;
      for (int i = 0; i < ErrorInfo.getMaxParamCount(); i++) {
        String pname = "p" + Integer.toString(i + 1);
        String value = atts.getValue(pname);
        if (value != null && value.length() > 0) cnt++;
      }

      if (cnt > 0) {
        _params = new String[cnt];
        int idx = 0;
        for (int i = 0; i < ErrorInfo.getMaxParamCount(); i++) {
          String pname = "p" + Integer.toString(i + 1);
          String value = atts.getValue(pname);
          if (value != null && value.length() > 0) _params[idx++] = value;
        }
      }
    }
  }

  /**
   * Needs the matching startElement to have run first, since getMessage reads the buffer it
   * created. Clearing the buffer afterwards stops characters from collecting text between
   * messages.
   */
  public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    if (E_WARNING.equals(localName)) {
      String msg = getMessage(E_WARNING);
      onWarning(msg, _params);
      _messageBuf = null;
      _warnCnt++;

    } else if (E_ERROR.equals(localName)) {
      String msg = getMessage(E_ERROR);
      onError(msg, _params);
      _messageBuf = null;
      _errorCnt++;

    } else if (E_FATAL.equals(localName)) {
      String msg = getMessage(E_FATAL);
      onFatal(msg, _params);
      _messageBuf = null;
      _fatalCnt++;
    }
  }

  public void endDocument() {
    if (_startTime == 0) return;

    StringBuffer buf = new StringBuffer();
    buf.append("Done at ");
    buf.append(new SimpleDateFormat("HH:mm:ss").format(new Date()));
    buf.append(" (");

    int cnt = getErrorCount();
    if (cnt > 0) {
      buf.append(cnt);
      buf.append((cnt == 1) ? " error, " : " errors, ");
    }

    cnt = getWarningCount();
    if (cnt > 0) {
      buf.append(cnt);
      buf.append((cnt == 1) ? " warning, " : " warnings, ");
    }

    cnt = getFatalCount();
    if (cnt > 0) {
      buf.append(cnt);
      buf.append((cnt == 1) ? " fatal error, " : " fatals, ");
    }

    // Elapsed milliseconds are divided by 1000 and printed with up to three decimals, so 1500 ms
    // shows as 1.5. Counts appear only when positive, in the order errors, warnings, fatals,
    // giving a line like "Done at HH:mm:ss (2 errors, 1 warning, 1.5 sec. elapsed)".
    buf.append(new DecimalFormat("###.###").format((System.currentTimeMillis() - _startTime) / 1000.0));
    buf.append(" sec. elapsed)");

    postMessage(new Message(buf.toString()));
  }

  protected abstract void onWarning(String msg, String[] params);
  protected abstract void onError(String msg, String[] params);
  protected abstract void onFatal(String msg, String[] params);

  protected String getMessage(String type) {
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < _indent; i++) buf.append("  ");
    buf.append(type).append(": ").append(_messageBuf.toString());

    return buf.toString();
  }

  // SAXの構文解析
  public void characters(char[] ch, int start, int length) throws SAXException {
    if (_messageBuf == null) return;
    _messageBuf.append(new String(ch, start, length));
  }

  protected void postMessage(Message msg) {
    Application.getInstance().postMessage(msg);
  }

  public int getWarningCount() {
    return _warnCnt;
  }

  public int getErrorCount() {
    return _errorCnt;
  }

  public int getFatalCount() {
    return _fatalCnt;
  }
}
