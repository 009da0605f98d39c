package com.pelvonia.asteria.util.inet.email.mime;

import com.pelvonia.asteria.util.inet.email.EmailAddress;
import com.pelvonia.asteria.util.inet.email.EmailAddressList;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Represents a MIME header value.
 */

public class MimeHeader implements Serializable {
  private static final long serialVersionUID = -4511372742795299924L;

  private static final byte[] PARTS_DELIM = { ';' };

  private static final String HEADER_SEPARATOR = ": ";

  protected String _name;
  protected String _value;
  protected Map<String, MimeHeaderAttr> _attrs = null;
  private boolean _folding = true;
  private boolean _folded = false;

  static AttributeEncodingPolicy attributeEncodingPolicy = AttributeEncodingPolicy.RFC2231;

  public MimeHeader() throws MimeException {
    this("", "", "us-ascii");
  }

  public MimeHeader(String name, String value) throws MimeException {
    this(name, value, "us-ascii");
  }

  /**
   * @param name full header name ("Content-Type")
   * @param value text body of the value (no attrs)
   * @throws MimeException 
   */
  public MimeHeader(String name, String value, String characterEncoding)
      throws MimeException {
    _name = name;
    _value = value;
    _attrs = new HashMap<String, MimeHeaderAttr>();

    try {
      _value = encodeHeaderValue(name, value, characterEncoding);
    } catch (UnsupportedEncodingException ue) {
      throw new MimeException("Unable to encode value using " + characterEncoding);
    }
  }

  private String encodeHeaderValue(String name, String value, String characterEncoding)
      throws UnsupportedEncodingException {
    // The offset tells the encoder how much of the first line the name and ": " already use. For
    // example, "Subject" gives 7 + 2 = 9.
    int valueIndex = name.length() + HEADER_SEPARATOR.length();
    // These headers are returned unchanged, because their value and attributes are not RFC 2047
    // encoded here.
    if (name.equalsIgnoreCase("Content-Type") || name.equalsIgnoreCase("Content-Disposition")
        || name.equalsIgnoreCase("Received"))
      return value;

    // In address headers only the display names are encoded. The addresses themselves are kept
    // verbatim, since encoded words may not appear inside an address.
    if (name.equalsIgnoreCase("To") || name.equalsIgnoreCase("From") || name.equalsIgnoreCase("Cc")
        || name.equalsIgnoreCase("Reply-To")) {
      EmailAddressList addrList = new EmailAddressList(value);
      List<EmailAddress> addr = addrList.getEmailAddresses();
      StringBuilder addresses = new StringBuilder();
      int count = 0;

      for (EmailAddress email : addr) {
        count++;
        String namePart = email.getName();
        String emailPart = email.getEmail();

        // A separator goes before every entry except the first.
        if (count != 1)
          addresses.append(", ");

        // With no display name, the bare address is appended as is.
        if (namePart == null || namePart.trim().length() == 0) {
          addresses.append(emailPart);
          continue;
        }

        StringBuilder buffer = new StringBuilder();
        namePart = namePart.trim();
        emailPart = emailPart.trim();

        // For a quoted name, the quotes are kept outside and only the inner text is encoded.
        if (namePart.startsWith("\"") && namePart.endsWith("\"")) {
          buffer.append("\"");
          buffer.append(characterSetEncode(namePart.substring(1, namePart.length() - 1), characterEncoding,
              valueIndex));
          buffer.append("\"");
        } else {
          buffer.append(characterSetEncode(namePart, characterEncoding, valueIndex));
        }
        buffer.append(" <" + emailPart + ">");
        addresses.append(buffer.toString());
      }
      
      return addresses.toString();
    }

    return characterSetEncode(value, characterEncoding, valueIndex);
  }
  
  /**
   * Encodes one address as in an address header: only the display name is RFC 2047 encoded (inside
   * its quotes, if quoted) and the address follows in angle brackets. Without a display name the
   * bare address is returned.
   */
  protected String encodeEmailAddressValue(EmailAddress email, String characterEncoding, int offset)
      throws UnsupportedEncodingException {
    String namePart = email.getName();
    String emailPart = email.getEmail().trim();
    if (namePart == null || namePart.trim().length() == 0)
      return emailPart;

    namePart = namePart.trim();
    StringBuilder buffer = new StringBuilder();
    if (namePart.startsWith("\"") && namePart.endsWith("\"") && namePart.length() > 1) {
      buffer.append("\"");
      buffer.append(characterSetEncode(namePart.substring(1, namePart.length() - 1), characterEncoding, offset));
      buffer.append("\"");
    } else {
      buffer.append(characterSetEncode(namePart, characterEncoding, offset));
    }
    buffer.append(" <" + emailPart + ">");
    return buffer.toString();
  }

  private String characterSetEncode(String value, String characterEncoding, int offset)
      throws UnsupportedEncodingException {
    // A null value is encoded as an empty string.
    if (value == null) {
      value = "";
    }
    return RFC2047Encoder.encode(value, characterEncoding, offset);
  }

  /**
   * Sets the members of the current MimeHeader object through parsing buffer.
   * 
   * @param buffer MIME header to parse
   * @throws MimeException 
   */
  protected void parse(ByteBuffer buffer) throws MimeException {

    // The header is unfolded first so continuation lines join into one line. Non-ASCII characters
    // become '?' in this conversion.
    buffer = new ByteBuffer(unfold(buffer.toString()).getBytes(StandardCharsets.US_ASCII));

    try {
      int colon = buffer.indexOf((byte) ':');

      ByteBuffer namePart = buffer.getBuffer(0, colon);
      ByteBuffer valuePart;

      // Only a single space after the colon is skipped. Any further whitespace stays in the value.
      if (buffer.isValue(" ".getBytes(StandardCharsets.US_ASCII)[0], colon + 1)) {
        valuePart = buffer.getBuffer(colon + 2);
      } else {
        valuePart = buffer.getBuffer(colon + 1);
      }

      _name = namePart.toString(StandardCharsets.US_ASCII);

      if (_name.toLowerCase().startsWith("content-type")
          || _name.toLowerCase().startsWith("content-disposition")) {

        // The text before the first ';' is the value, and each later token is parsed as a
        // name=value attribute.
        ByteBufferTokenizer attrsTokenizer = new ByteBufferTokenizer(valuePart, PARTS_DELIM);

        ByteBuffer tmp = attrsTokenizer.nextToken();
        _value = tmp.toString(StandardCharsets.US_ASCII);

        while (attrsTokenizer.hasMoreElements()) {
          tmp = attrsTokenizer.nextToken();
          // An empty token, such as from a trailing ';', ends attribute parsing. Any tokens after
          // it are dropped.
          if (tmp.toString().trim().length() == 0)
            break;

          MimeHeaderAttr attr = new MimeHeaderAttr();
          attr.parse(tmp);
          addAttribute(attr);
        }
      } else {
        _value = valuePart.toString(StandardCharsets.US_ASCII);
      }

      // Decoding runs after all attributes are collected.
      RFC2231Encoder.decode(this);
    } catch (UnsupportedEncodingException ue) {
      throw new MimeException("unable to decode header with US-ASCII character set");
    } catch (Exception e) {
      // Any parsing failure, including a missing colon, is rethrown as MimeException.
      throw new MimeException("error parsing MIME header " + e, e);
    }
  }

  /**
   *  @return name of the MIME header
   */
  public String getName() {
    return _name;
  }

  /**
   *  @return value of the MIME header
   */
  public String getValue() {
    // This strips every double quote, not just the enclosing pair.
    return MimeMessage.removeChar(getValueString(), '"');
  }

  /**
   * Other headers are decoded only when they contain an encoded-word marker "=?".
   */
  public String getValueString() {
    // do not decode Content-Type header values.
    if (_name.toLowerCase().equals("content-type")
        || _name.toLowerCase().equals("content-disposition")) {
      return _value;
    }

    return _value.indexOf("=?") == -1 ? _value : RFC2047Encoder.getDecodedValue(_value);
  }

  /**
   *  @param name name of the MIME header
   */
  public void setName(String name) {
    _name = name;
  }

  /**
   *  @param value value of the MIME header
   */
  public void setValue(String value) {
    _value = value;
  }

  /**
   * Add an attribute.
   * 
   * @param attr the attribute to add
   */
  public void addAttribute(MimeHeaderAttr attr) {
    // Keys are lowercased so lookups are case-insensitive. A duplicate name replaces the earlier
    // attribute.
    _attrs.put(attr._name.toLowerCase(), attr);
  }

  public void addAttribute(String name, String value) throws MimeException {
    MimeHeaderAttr attr = new MimeHeaderAttr(name, value);
    addAttribute(attr);
  }

  /**
   * @return the attribute with the given name, case-insensitively, or null
   */
  public MimeHeaderAttr getAttribute(String name) {
    return _attrs.get(name.toLowerCase());
  }

  /**
   * @return A Map containing <code>MimeHeaderAttr</code> objects
   */
  public Map<String, MimeHeaderAttr> getAttributes() {
    // This returns the live map, so changes made through it alter this header.
    return _attrs;
  }

  /**
   * Converts a MIME header to a String.
   */
  @Override
  public String toString() {
    StringBuilder ret = new StringBuilder(_name);
    ret.append(HEADER_SEPARATOR);
    ret.append(_value);

    // HashMap iteration order is unspecified, so attributes may not appear in the order they were
    // added.
    for (Map.Entry<String, MimeHeaderAttr> entry : _attrs.entrySet()) {
      ret.append("; ");
      MimeHeaderAttr mha = entry.getValue();
      ret.append(mha.toString());
    }

    return fold(ret.toString());
  }

  /**
   * Splits headers longer than 75 characters into CRLF-plus-space continuation lines. This happens
   * only while _folded is false, and the flag is set after the first fold.
   */
  protected String fold(String header) {

    if (!_folding)
      return header;

    final int maxHeaderLen = 75;

    if (header.length() > maxHeaderLen && !_folded) {

      StringBuilder buf = new StringBuilder();
      String right = header;
      String left = null;
      int count = 0, index = 0;

      // first split on the colon -- but only the first occurring. for
      // example a header could be X-Received: from xyz by abc;
      // we only want to split on the first colon
      index = right.indexOf(":");
      index++; // add to the index so it becomes the delimeter for the
      // split
      left = right.substring(0, index);
      right = right.substring(index);
      buf.append(left);

      // loop over the colon split value and further break it up based
      // on the maxHeaderLen value
      for (;;) {
        // The line breaks at the last space at or before position 75.
        index = right.lastIndexOf(" ", maxHeaderLen);

        // With no usable space, the line is cut hard. On the first line the name prefix counts
        // against the limit. For example, "Subject:" (8) leaves 67 characters.
        if (index <= 0) {
          if (count == 0) {
            index = maxHeaderLen - left.length();
          } else {
            index = maxHeaderLen;
          }
        }

        left = right.substring(0, index);
        right = right.substring(index);

        if (count == 0) {
          ++count;
          buf.append(left);
        } else {
          // Continuation segments start with a space, as folded header lines must begin with
          // whitespace.
          buf.append(" " + left);
        }

        // A remainder of 75 characters or fewer goes on a final continuation line.
        if (right.length() <= maxHeaderLen) {
          buf.append("\r\n " + right);
          break;
        }

        buf.append("\r\n");
      }

      _folded = true;

      return buf.toString();
    }

    return header;
  }

  protected String unfold(String header) {
    // unfolds the header

    StringBuilder buffer = new StringBuilder();
    // Both CR and LF act as delimiters and empty lines are skipped. Each line is trimmed and the
    // lines are joined with one space.
    StringTokenizer st = new StringTokenizer(header, "\r\n");

    boolean first = true;

    while (st.hasMoreElements()) {
      String tmp = (String) st.nextElement();
      tmp = tmp.trim();

      if (first) {
        buffer.append(tmp);
      } else {
        buffer.append(" " + tmp);
      }

      first = false;
    }

    return buffer.toString();
  }

  public boolean isFolding() {
    return _folding;
  }

  public void setFolding(boolean folding) {
    _folding = folding;
  }

  /**
   * Checks is the MIME header has been populated. We won't force that it has an attribute nor 
   * that the value is not null/spaces.
   * @return true if the MIME header is populated; otherwise; false.
   */
  public boolean isValid() {
    // Only the name is checked. An empty or null value still counts as valid.
    return _name != null && _name.trim().length() > 0;
  }

  public static AttributeEncodingPolicy getAttributeEncodingPolicy() {
    return attributeEncodingPolicy;
  }

  /**
   * The policy is static, so setting it affects every header and attribute in the process.
   */
  public static void setAttributeEncodingPolicy(AttributeEncodingPolicy attributeEncodingPolicy) {
    MimeHeader.attributeEncodingPolicy = attributeEncodingPolicy;
  }
}
