package com.pelvonia.asteria.util.inet.email.mime;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * An RFC 822 header attribute.
 */

public class MimeHeaderAttr implements Serializable {
  private static final long serialVersionUID = 5168666201857687593L;

  /**
   * Any of these characters in a value forces the value to be quoted.
   */
  protected static final char[] TSPECIALS = { '(', ')', '<', '>', '@', ',', ';',
      ':', '\\', '"', '/', '[', ']', '?', '=', ' ', '\t', '\r', '\n', '\f' };

  protected String _name;
  protected String _value;
  protected String _encoding;

  /**
   * Instantiates an empty attribute
   */
  public MimeHeaderAttr() {
    _name = "";
    _value = "";
  }

  public MimeHeaderAttr(String attr) throws MimeException {
    this();
    parse(attr.getBytes(StandardCharsets.US_ASCII));
  }

  public MimeHeaderAttr(byte[] attr) throws MimeException {
    this();
    parse(attr);
  }

  public MimeHeaderAttr(String name, String value) throws MimeException {
    this(name, value, "us-ascii");
  }

  public MimeHeaderAttr(String name, String value, String characterEncoding)
      throws MimeException {
    _name = name;
    _value = value;
    _encoding = characterEncoding;

    // encode according to the policy, quoting the value if it has specials
    try {
      _value = characterSetEncode(value, characterEncoding);
      // A value that already starts with a quote is not quoted again. The check runs on the value
      // after encoding.
      if (!value.startsWith("\"") && containsSpecials()) {
        _value = '"' + _value + '"';
      }
    } catch (UnsupportedEncodingException ue) {
      throw new MimeException("Unable to encode value using " + characterEncoding);
    }
  }

  private String characterSetEncode(String value, String characterEncoding) throws UnsupportedEncodingException {
    // Only the RFC2047 policy encodes at construction. Otherwise the raw value is stored, and
    // RFC2231 encoding is applied in toString.
    if (MimeHeader.getAttributeEncodingPolicy() == AttributeEncodingPolicy.RFC2047) {
      return RFC2047Encoder.encode(value, characterEncoding, 0);
    }
    return value;
  }

  protected void parse(byte[] data) throws MimeException {
    ByteBuffer buf = new ByteBuffer(data);
    parse(buf);
  }

  /**
   * Sets the members of the current MimeHeaderAttr object through parsing
   * buffer.
   * 
   * @param buffer ByteBuffer containing name=value pair to parse.
   */
  protected void parse(ByteBuffer buffer) throws MimeException {
    try {

      String tmp = buffer.toString(StandardCharsets.US_ASCII).trim();

      // The text splits at the first '=', so later '=' characters stay in the value. With no '=',
      // only the name is set and the value is null.
      int start = tmp.indexOf('=');
      String namePart = null;
      String valuePart = null;

      if (start == -1) {
        namePart = tmp;
      } else {
        namePart = tmp.substring(0, start);
        valuePart = tmp.substring(start + 1);
      }

      _name = namePart;
      _value = valuePart;

      // trim any spaces
      if (_name != null)
        _name = _name.trim();

      if (_value != null)
        _value = _value.trim();
      
    } catch (StringIndexOutOfBoundsException sto) {
      throw new MimeException("Unable to parse MIME header attr: "
          + buffer.toString(), sto);
    }
  }

  /**
   *  @return name of the MIME attribute
   */
  public String getName() {
    return _name;
  }

  /**
   *  @param name name of the MIME attribute
   */
  public void setName(String name) {
    _name = name;
  }

  /**
   *  @return value of the MIME header attribute
   *  @throws MimeException
   */
  public String getValue() throws MimeException {
	  // This strips every double quote in the value.
	  String valueString = getValueString();
	  return valueString == null ? null : MimeMessage.removeChar(valueString, '"');
  }

  public String getValueString() {
    return _value == null || _value.indexOf("=?") == -1 ? _value
        : RFC2047Encoder.getDecodedValue(_value);
  }
  
  /**
   *  @param value value of the MIME header
   */
  public void setValue(String value) {
    _value = value;
  }

  /**
   * Converts a MimeHeaderAttr to a String.
   */
  @Override
public String toString() {
    if (_value != null) {
      // If RFC2231 encoding fails, the plain name=value form is used instead.
      if (MimeHeader.getAttributeEncodingPolicy() == AttributeEncodingPolicy.RFC2231) {
        try {
          return RFC2231Encoder.encode(this);
        } catch (MimeException | UnsupportedEncodingException e) {
          // fall back to the plain name=value form
        }
      }
      // A null value is written as the bare name without '='.
      return _name + "=" + _value;
    } else {
      return _name;
    }
  }

  private boolean containsSpecials() {
    boolean containsSpecials = false;
    char[] data = _value.toCharArray();
    for (int i = 0; i < data.length; i++) {
      char c = data[i];

      for (int ts = 0; ts < TSPECIALS.length; ts++) {
        // The break leaves only the inner loop, and the result is true if any character is
        // special.
        if (c == TSPECIALS[ts]) {
          containsSpecials = true;
          break;
        }
      }
    }
    return containsSpecials;
  }
}
