package com.pelvonia.asteria.usutils;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * The class <code>URLEncoder</code> utility
 */
public class URLEncoder {

  /**
   * Encoding used by the encode() and decode() methods
   *
   */
  private String _encoding;

  /**
   * URL encoder that uses "us-ascii" encoding
   *
   */
  public URLEncoder() {
    this("us-ascii");
  }

  /**
   * Define encoding used in encode() and decode() methods
   *
   * @param enc encoding name
   */
  public URLEncoder(String enc) {
    _encoding = enc;
  }

  /**
   * Encode string according to rules of URLEncoding
   *
   * @param s string to encode
   * @return encoded string
   * @throws UnsupportedEncodingException if conversion to bytes is failed
   */
  public String encode(String s) throws UnsupportedEncodingException {

    StringBuilder buff = new StringBuilder(64);

    // The configured encoding will be used for bytes
    byte[] bytes = s.getBytes(_encoding);

    // With the default us-ascii, non-ASCII characters become '?' bytes, which encode as "%3F".
    for (int i = 0; i < bytes.length; i++) {
      byte bc = bytes[i];
      // Unreserved bytes pass through; space becomes '+', everything else %XX.
      if ((bc >= '0' && bc <= '9') || (bc >= 'A' && bc <= 'Z') || (bc >= 'a' && bc <= 'z') ||
          bc == '-' || bc == '_' || bc == '.' || bc == '*') {
        buff.append((char) bc);
      } else if (bc == ' ') {
        buff.append('+');
      } else {
        buff.append('%');
        // uppercase hexadecimal representation, built manually
        int h = (bc & 0xF0) >> 4;
        // The masks discard the sign extension of negative bytes, so 0xE3 gives h=14, l=3, hence
        // "%E3".
        int l = bc & 0x0F;
        // 0x41 is 'A' and 0x30 is '0', so hex digits above 9 are uppercase.
        buff.append((char) (h > 9 ? 0x41 + h - 10 : 0x30 + h));
        buff.append((char) (l > 9 ? 0x41 + l - 10 : 0x30 + l));
      }
    }

    return buff.toString();
  }

  /**
   * Decodes string according to rules of URLEncoding
   *
   * @param s string to decode
   * @return decoded string
   * @throws UnsupportedEncodingException if character could not be converted from bytes
   */
  public String decode(String s) throws UnsupportedEncodingException {
    // Each input char yields at most one byte, so s.length() bytes always suffice.
    byte[] buff = new byte[s.length()];
    int pos = 0;

    try {
      for (int i = 0; i < s.length(); i++) {
        char c = s.charAt(i);
        switch (c) {
          case '+':
            buff[pos++] = ' ';
            break;
          case '%':
            // "%41" becomes byte 0x41; a bad or truncated escape ends decoding, keeping only the
            // bytes decoded before it.
            buff[pos++] = (byte) Integer.parseInt(s.substring(i + 1, i + 3), 16);
            i += 2;
            break;
          default:
            // Other characters are stored as their low eight bits.
            buff[pos++] = (byte) c;
        }
      }
    } catch (NumberFormatException e) {
      /* ok, something went wrong, consider things decoded so far completed */
    } catch (IndexOutOfBoundsException e) {
    }

    return new String(buff, 0, pos, _encoding);
  }

  /**
   * URL encodes Map of parameters (commonly query string)
   *
   * @param alParams map of parameters
   * @return encoded string
   * @throws UnsupportedEncodingException if conversion to bytes is failed
   */
  public String encode(Map<? extends Object, ? extends Object> alParams) throws UnsupportedEncodingException {
    StringBuilder buf = new StringBuilder(128);
    int index = 1;
    int setSize = alParams.keySet().size();
    for (Object key : alParams.keySet()) {
      buf.append(encode(key.toString())).append('=').append(encode(alParams.get(key).toString()));
      // '&' separates pairs but never trails the last one; order follows the map's key iteration.
      if (index < setSize) {
        buf.append('&');
      }
      index++;
    }

    return buf.toString();
  }

}
