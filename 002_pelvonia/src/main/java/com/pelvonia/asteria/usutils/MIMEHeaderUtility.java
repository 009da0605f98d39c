package com.pelvonia.asteria.usutils;

import jakarta.mail.internet.HeaderTokenizer;
import jakarta.mail.internet.MimeUtility;
import jakarta.mail.internet.ParameterList;
import jakarta.mail.internet.ParseException;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * <html> MIMEHeaderUtility<br>
 * Utility class to work with MIME headers<br>
 * </html>
 */
public class MIMEHeaderUtility {

  /**
   * By Folding you allow the long lines in between.
   * Unfold MIME header.
   *
   * @param wrappedHeader header to unfold
   * @return unwrapped header
   */
  public static String unfold(String wrappedHeader) {
    String unwrappedHeader = new String(wrappedHeader);
    int ndx = 0;

    // A fold (optional CR, LF, then one space or tab) becomes one space, so "a\r\n\tb" gives "a
    // b". ndx stays put after a replacement, so the search resumes there.
    while ((ndx = unwrappedHeader.indexOf('\n', ndx)) != -1) {
      int nextChar = ndx + 1 < unwrappedHeader.length() ? unwrappedHeader.charAt(ndx + 1) : -1;

      if (nextChar == ' ' || nextChar == '\t') {
        int beginIndex = ndx;
        if (unwrappedHeader.charAt(ndx - 1) == '\r') {
          beginIndex--;
        }

        // replace the line break and the following whitespace with a single space
        unwrappedHeader = unwrappedHeader.substring(0, beginIndex) + " " + unwrappedHeader.substring(ndx + 2);
      } else {
        // A line break not followed by whitespace is kept.
        ndx++;
      }
    }

    return unwrappedHeader;
  }

  /**
   * Decodes text using RFC 2047 encoding
   *
   * @param text header to decode
   * @return decoded text
   */
  public static String decode(String text) {
    try {
      return MimeUtility.decodeText(text);
    } catch (UnsupportedEncodingException e) {
      // An unknown charset in an encoded word leaves the text undecoded.
      return text;
    }
  }

  /**
   * Unfold MIME header an decode using RFC 2047 encoding
   * @param text string to unfold and decode
   * @return decoded text
   */
  public static String unfoldAndDecode(String text) {
    return decode(unfold(text));
  }

  /**
   * Returns MIME header value (not including parameters)
   *
   * @param headerLine header to parse
   * @return header value
   */
  public static String getHeaderValue(String headerLine) {
    try {
      // Only ';' and whitespace split tokens, so "text/plain; charset=x" yields the atom
      // "text/plain".
      HeaderTokenizer htk = new HeaderTokenizer(headerLine, ";", false);
      HeaderTokenizer.Token htv = htk.next();

      // A quoted string, comment, leading ';' or empty input is rejected here.
      if (htv.getType() != HeaderTokenizer.Token.ATOM) {
        throw new ParseException();
      }

      return htv.getValue();
    } catch (ParseException e) {
      return null;
    }
  }

  /**
   * Returns parameters in MIME header value
   * @param headerLine header to parse
   * @return header parameters
   */
  public static ParameterList getParameters(String headerLine) {
    try {
      HeaderTokenizer htk = new HeaderTokenizer(headerLine, ";", false);
      HeaderTokenizer.Token htv = htk.next();

      if (htv.getType() != HeaderTokenizer.Token.ATOM) {
        throw new ParseException();
      }

      // The rest, e.g. "; charset=x", becomes the parameter list; failures give an empty list,
      // never null.
      return new ParameterList(htk.getRemainder());
    } catch (ParseException e) {
      return new ParameterList();
    }
  }

  /**
   * Utility to test if string can be encoded with specified encoding
   *
   * @param text text which should be encoded
   * @param encoding encoding to use
   * @return true if string can be encoded, false otherwise
   */
  private static boolean canEncode(String text, String encoding) {

    try {
      // Unknown or malformed charset names count as not encodable.
      Charset cs = Charset.forName(encoding);
      return cs.newEncoder().canEncode(text);
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Find proper MIME character set to use for specified string
   *
   * @param text string to find encoding for
   * @param charset suggested encoding
   * @return name of character set that can encode string
   */
  public static String getMIMECharset(String text, String charset) {
    // Preference: us-ascii, then the suggested charset, then utf-8.
    if (canEncode(text, "us-ascii")) {
      return "us-ascii";
    } else if (charset != null && canEncode(text, charset)) {
      return charset;
    }

    return "utf-8";
  }
}
