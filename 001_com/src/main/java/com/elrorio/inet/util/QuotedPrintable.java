package com.elrorio.inet.util;

import java.util.BitSet;

/**
 * Quoted-printable codec. Decoding also accepts invalid (or bad) quoted
 * printable strings.
 */
public class QuotedPrintable implements Codec {

  /**
   * BitSet of bytes that should be escaped.
   */
  private static BitSet unsafe = new BitSet(256); /* bytes that should be escaped */

  static {
    // Characters escaped in addition to controls, non-ASCII bytes and '=', so they pass through
    // gateways that may alter them.
    unsafe.set('!');
    unsafe.set('"');
    unsafe.set('#');
    unsafe.set('$');
    unsafe.set('@');
    unsafe.set('[');
    unsafe.set('\\');
    unsafe.set(']');
    unsafe.set('^');
    unsafe.set('`');
    unsafe.set('{');
    unsafe.set('|');
    unsafe.set('}');
    unsafe.set('~');
  }

  /**
   * Encodes an array of data using QP.
   *
   * @param contents The data to be encoded.
   * @return char[]
   */
  public char[] encode(byte[] contents) {

    char digit[] = {
      '0', '1', '2', '3', '4', '5', '6', '7',
      '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    char NEWLINE[] = "\r\n".toCharArray();
    char[] res = null;
    if (contents.length == 1) {
      res = new char[4];
    } else {
      res = new char[((int) (((double) contents.length) * 4))];
    }

    int lineStart = 0;
    // output starts at index 1 so that res[cnt - 1] is always valid; index 0 is dropped at the end
    int cnt = 1;
    int last = 0;
    char ch = 0;

    for (int idx = 0, len = contents.length; idx < len; idx++) {
      ch = (char)(contents[idx] & 0xFF);
      // Only CRLF counts as a hard line break; a lone CR or LF is below ' ' and gets escaped as
      // =0D or =0A.
      if (ch == NEWLINE[0] && match(contents, idx, NEWLINE)) {
        // Whitespace just before a line break is rewritten as =20 or =09, because decoders drop
        // trailing whitespace.
        if (res[cnt - 1] == ' ') {
          res[cnt - 1] = '=';
          res[cnt++] = '2';
          res[cnt++] = '0';
        } else if (res[cnt - 1] == '\t') {
          res[cnt - 1] = '=';
          res[cnt++] = '0';
          res[cnt++] = '9';
        }
        res[cnt++] = NEWLINE[0];
        res[cnt++] = NEWLINE[1];
        idx += (NEWLINE.length - 1);
        lineStart = cnt;
      } else if (ch > '~' || (ch < ' ' && ch != '\t') || ch == '=' || unsafe.get(ch)) {
        res[cnt++] = '=';
        res[cnt++] = digit[(ch & 0xF0) >>> 4];
        res[cnt++] = digit[ch & 0xF];
      } else {
        res[cnt++] = ch;
      }
      // Inserts a soft line break "=" CRLF once more than 70 chars follow the last line start.
      if (cnt > lineStart + 70) {
        res[cnt++] = '=';
        res[cnt++] = NEWLINE[0];
        res[cnt++] = NEWLINE[1];
        lineStart = cnt;
      }
      // Grows the buffer by 500 when fewer than five free slots remain for the next byte's output.
      if (cnt > res.length - 5) {
        char[] tres = new char[res.length + 500];
        System.arraycopy(res, 0, tres, 0, cnt);
        res = tres;
      }
    }
    cnt--;
    char[] nres = new char[cnt];
    if (nres.length > 0) {
      System.arraycopy(res, 1, nres, 0, cnt);
    }
    return nres;
  }

  /**
   * Decodes a quoted printable string.
   *
   * @param contents The quote printable string to decode.
   * @return byte[]
   */
  public byte[] decode(char[] contents) throws Exception {
    byte res[] = new byte[(int) (((double) contents.length) * 1.1)];
    // Hard line breaks decode to the platform line separator, not to the CRLF that was read.
    char NEWLINE[] = System.getProperty("line.separator", "\n").toCharArray();
    char ch;
    // Output length up to the last non-whitespace byte; a hard line break rewinds to it, stripping
    // trailing spaces and tabs.
    int last = 0;
    int cnt = 0;
    int idx;

    for (int idx1 = 0, len = contents.length; idx1 < len;) {
      ch = contents[idx1++];
      if (ch == '=') {
        // An '=' in the last two positions ends decoding; the remaining chars are dropped.
        if (idx1 >= len - 1) {
          break;
        }
        // Soft line break ("=" then CR, LF or CRLF) produces no output.
        if (contents[idx1] == '\n' || contents[idx1] == '\r') {
          idx1++;
          if (contents[idx1 - 1] == '\r' && contents[idx1] == '\n') {
            idx1++;
          }
        } else {
          int c = Character.digit(contents[idx1], 16);
          int j = Character.digit(contents[idx1 + 1], 16);
          // Invalid hex after '=': the '=' is dropped and the next char is copied literally.
          if ((c | j) < 0) {
            ch = contents[idx1++];
          } else {
            ch = (char) ((c << 4) | j);
            idx1 += 2;
          }
          res[cnt++] = (byte) ch;
        }
        last = cnt;
      } else if (ch == '\n' || ch == '\r') {
        if (ch == '\r' && idx1 < len && contents[idx1] == '\n') {
          idx1++;
        }
        for (idx = 0; idx < NEWLINE.length; idx++) {
          res[last++] = (byte) NEWLINE[idx];
        }
        cnt = last;
      } else {
        res[cnt++] = (byte) ch;
        if (ch != ' ' && ch != '\t') {
          last = cnt;
        }
      }
      if (cnt > res.length - NEWLINE.length - 2) {
        byte[] nres = new byte[res.length + 500];
        System.arraycopy(res, 0, nres, 0, cnt);
        res = nres;
      }
    }
    byte[] nres = new byte[cnt];
    System.arraycopy(res, 0, nres, 0, cnt);
    return nres;
  }

  /**
   * Takes a byte[] and char[], returns true if the byte array contains the
   * char[] at the given start position. The first element is assumed to have
   * been matched by the caller already.
   *
   * @param str   The string to match.
   * @param start The start position of the string.
   * @param arr   The array to compare.
   * @return boolean
   */
  private static boolean match(byte[] str, int start, char[] arr) {
    // Bounds check before comparing; index 0 is not compared again.
    if (str.length < (start + arr.length)) {
      return false;
    }
    for (int idx = 1; idx < arr.length; idx++) {
      if (str[start + idx] != arr[idx]) {
        return false;
      }
    }
    return true;
  }
}
