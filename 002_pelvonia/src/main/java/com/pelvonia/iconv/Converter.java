package com.pelvonia.iconv;

/**
 * Converts one character at a time between Unicode and a byte encoding.
 * <p>
 * Status codes returned by both methods: 1 = more input needed (a lead byte was kept),
 * 2 = converted, 3 = the character has no mapping in this encoding, 4 = invalid input.
 * Output arrays are terminated by a 0 element after the converted units.
 */
public interface Converter {

  /**
   * Converts a Unicode character to bytes.
   * @param c the character; 0 only writes the terminator
   * @param strDst receives the bytes followed by 0 (room for at least 5 bytes)
   * @return status code
   */
  short toMultiByte(char c, byte[] strDst);

  /**
   * Feeds one byte (0..255) and receives the decoded character once complete.
   * @param c the byte; 0 resets a pending sequence and only writes the terminator
   * @param strDst receives the character followed by 0 (room for at least 3 chars)
   * @return status code
   */
  short toWideChar(int c, char[] strDst);

  /** Drops any state kept between calls. */
  void reset();

  /** @return the encoding name the converter was made for */
  String getName();
}
