package com.pelvonia.imime;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * <p>
 * The class is super class of Parameter Field Parser.
 * Parameter field is header field that has format like ";name1=value1;name2=value2;..."
 *
 */
public abstract class ParameterFieldParser extends FieldParser {

  /**
   * States of the parseParameter loop. BEGIN and VALUE expect ';' or the end, SEMICOLON expects a
   * name, NAME expects '=' and EQUAL expects a value.
   */
  protected  static final short S_BEGIN      = 1;
  protected  static final short S_SEMICOLON  = 2;
  protected  static final short S_NAME       = 3;
  protected  static final short S_EQUAL      = 4;
  protected  static final short S_VALUE      = 5;
  protected  static final short  S_END        = 6;

  /**
   *  Default constructor
   */
  public ParameterFieldParser() {
    this(false);
  }

  /**
   *  Default constructor
   *
   *  @param bAllowUTF8   allow UTF-8 or not
   */
  public ParameterFieldParser(boolean bAllowUTF8) {
    _listParameter = new ArrayList<Pair>();
    _bAllowUTF8 = bAllowUTF8;
  }

  /**
   *  Get parameter from field
   *
   *  @param strName     name of parameter.
   *
   *  @return parameter's value
   */
  public String getParameter(String strName) {
    return getParameter(strName, (BooleanHolder)null);
  }

  /**
   *  Get parameter from field
   *
   *  @param strName      name of parameter
   *  @param pbExist      out parameter to check whether parameter exists or not
   *
   *  @return parameter's value
   */
  public String getParameter(String strName, BooleanHolder pbExist) {
    int it = 0;
    // get the specify paramter from boundary
    for (; it != _listParameter.size(); ++it) {
      // Names match ignoring case, and the first match wins when a name appears twice.
      if (((String) _listParameter.get(it).first).compareToIgnoreCase(strName) == 0) {
        break;
      }
    }
    if (pbExist != null) {
      pbExist.b = (it != _listParameter.size());
    }
    // A missing parameter returns "", the same as an empty value; only pbExist tells the two
    // apart.
    return (it != _listParameter.size())
        ? ((String) _listParameter.get(it).second) : "";
  }

  /**
   * Set value of parameter to the Field Parser
   *
   * @param strName    parameter's name
   * @param strValue   parameter's value to be set
   *
   */
  public void setParameter(String strName, String strValue) {
    int it = 0;
    // get parameter from boundary
    for (; it != _listParameter.size(); ++it) {
      // A matching name keeps its original spelling and only its value is replaced. Otherwise a
      // new pair is appended.
      if (((String) (_listParameter.get(it)).first).compareToIgnoreCase(strName) == 0) {
        break;
      }
    }
    if (it == _listParameter.size()) {
      _listParameter.add(new Pair(strName, strValue));
    } else {
      (_listParameter.get(it)).second = strValue;
    }
  }

  /**
   *   Parser for parameter
   *   It is called from the class which use ParameterField parser.
   *
   *   @param part         MIME Part
   *   @param tokenizer    tokenizer of input field
   *
   *   @return success : true, fail : false
   */
  protected boolean parseParameter(Part part, Tokenizer tokenizer) {
    return parseParameter(part, tokenizer, S_BEGIN);
  }

  /**
   *   Parser for parameter
   *   It is called from the class which use ParameterField parser.
   *
   *   @param part         MIME Part
   *   @param tokenizer    tokenizer of input field
   *   @param encoding     Parameter encoding
   *
   *   @return success : true, fail : false
   */
  protected boolean parseParameter(Part part, Tokenizer tokenizer,
      String encoding) {
    // A null encoding falls back to UTF8.
    return parseParameter(part, tokenizer, S_BEGIN,
                          encoding == null ? "UTF8" : encoding);
  }

  /**
   *   Parser for parameter
   *   It is called from the class which use ParameterField parser.
   *
   *   @param part         MIME Part
   *   @param tokenizer    tokenizer of input field
   *   @param initialState intial state for parsing
   *
   *   @return success : true, fail : false
   */
  protected boolean parseParameter(Part part, Tokenizer tokenizer,
      int initialState) {
    return parseParameter(part, tokenizer, initialState, "UTF8");
  }

  /**
   *   Parser for parameter
   *   It is called from the class which use ParameterField parser.
   *
   *   @param part         MIME Part
   *   @param tokenizer    tokenizer of input field
   *   @param initialState intial state for parsing
   *   @param encoding     parameter encoding
   *
   *   @return success : true, fail : false
   */
  protected boolean parseParameter(Part part, Tokenizer tokenizer,
      int initialState, String encoding) {
    // RFC 2231 parameters are gathered here and added after all plain ones.
    RFC2231Decoder rfc2231 = new RFC2231Decoder();
    int state = initialState;
    ByteBuffer strToken = new ByteBuffer();
    String strName = null;
    try {
      while (state != S_END) {
        short token = tokenizer.getToken(strToken);
        // skip comment tokens
        if (token == 5) {
          continue;
        }
        if (state == S_BEGIN || state == S_VALUE) {
          // End of input is accepted only in these two states. In every other state it fails the
          // parse.
          if (token == 0) {
            state = S_END;
            continue;
          } else if (token != 1) {
            return false;
          } else if (strToken.toString(encoding).compareTo(";") != 0) {
            return false;
          }
          state = S_SEMICOLON;
        } else if (state == S_SEMICOLON) {
          if (token != 2) {
            return false;
          }
          strName = strToken.toString(encoding);
          state = S_NAME;
        } else if (state == S_NAME) {
          if (token != 1
              || strToken.toString(encoding).compareTo("=") != 0) {
            return false;
          }
          state = S_EQUAL;
        } else if (state == S_EQUAL) {
          if (token != 2
              && token != 3) {
            return false;
          }
          // RFC2231 Parameter
          if (RFC2231Decoder.isRFC2231Name(strName)) {
            rfc2231.add(strName, new ByteBuffer(strToken));
          } else {
            String strValue = null;
            // Encoded words are decoded only when the part's options allow it. Otherwise the bytes
            // are read in the given encoding.
            if (part.isOption((short) 4)
                && (  part.isOption((short) 2)
                   || token == 2)) {
              strValue = decode(strToken, _bAllowUTF8, null);
            } else {
              strValue = strToken.toString(encoding);
            }
            // A duplicate name is appended, not merged.
            _listParameter.add(new Pair(strName, strValue));
          }
          state = S_VALUE;
        } else if (state == S_END) {
          break;
        }
      }
      if (rfc2231.hasParameter()) {
        // RFC 2231 parameters come after all plain parameters in the list.
        _listParameter.addAll(rfc2231.decode());
      }
    } catch (UnsupportedEncodingException error) {
      // Parameters added before the failure stay in the list.
      return false;
    }
    return true;
  }

  /**
   *   Unparser for parameter
   *   It is called from the class which use ParameterField parser.
   *
   *   @param part         MIME Part
   *   @param strValue     value buffer
   *
   *   @return success : true, fail : false
   */
  protected boolean unparseParameter(Part part, ByteBuffer strValue) {
    try {
      for (int it = 0; it != _listParameter.size(); ++it) {
        // A non-ASCII name stops the unparse with false, and earlier parameters stay written in
        // strValue.
        if (!isAscii((String) _listParameter.get(it).first)) {
          return false;
        }
        // The separator either keeps the parameter on the same line or folds it onto a new
        // tab-indented line.
        if (part.isOption((short) 32)) {
          strValue.append("; ", "UTF8");
        } else {
          strValue.append(";\r\n\t", "UTF8");
        }
        strValue.append((String) _listParameter.get(it).first, "UTF8");
        strValue.append('=');
        String value = (String)_listParameter.get(it).second;
        // ASCII values are written as an atom or as a quoted string.
        if (isAscii(value)) {
          strValue.append(
              getAtomOrQString(value,
                  part.isOption((short) 16)),
              "UTF8");
        } else if (!part.isOption((short) 1)
            && part.isOption((short) 4)) {
          strValue.append('"');
          // A non-ASCII value is encoded as one block inside quotes.
          strValue.append(encode(value, part.getHeaderCharset(), "", true));
          strValue.append('"');
        } else {
          return false;
        }
      }
    } catch (UnsupportedEncodingException error) {
      // never happend...
    }
    return true;
  }

  protected ArrayList<Pair> _listParameter;
  private boolean _bAllowUTF8 = false;
}
