package com.pelvonia.iconv;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

/**
 * Builds the code tables of the table-driven converters from the Java platform's own charsets, so
 * the tables need not be stored as literals. A code is one byte (below 0x100) or a lead and a
 * trail byte (code &gt;&gt; 8, code &amp; 0xFF). An entry 0 means "no mapping".
 */
final class CodeTables {

  private CodeTables() {
  }

  /**
   * @return for each code from..to, the Unicode character it decodes to, or 0
   */
  static short[] mb2uni(String strCharset, int from, int to) {
    CharsetDecoder decoder = Charset.forName(strCharset).newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT);
    short[] map = new short[to - from + 1];
    for (int n = from; n <= to; n++)
      map[n - from] = (short) decode(decoder, n);
    return map;
  }

  /**
   * @return for each character from..to, the code it encodes to, or 0
   */
  static short[] uni2mb(String strCharset, int from, int to) {
    CharsetEncoder encoder = Charset.forName(strCharset).newEncoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT);
    short[] map = new short[to - from + 1];
    for (int c = from; c <= to; c++)
      map[c - from] = (short) encode(encoder, (char) c);
    return map;
  }

  /** @return the single character code n decodes to, or 0 */
  static int decode(CharsetDecoder decoder, int n) {
    byte[] bytes = n < 0x100 ? new byte[] { (byte) n }
                             : new byte[] { (byte) (n >> 8), (byte) n };
    try {
      decoder.reset();
      CharBuffer chars = decoder.decode(ByteBuffer.wrap(bytes));
      return chars.remaining() == 1 ? chars.get(0) : 0;
    } catch (CharacterCodingException e) {
      return 0;
    }
  }

  /** @return the one- or two-byte code c encodes to, or 0 */
  static int encode(CharsetEncoder encoder, char c) {
    if (Character.isSurrogate(c))
      return 0;
    try {
      encoder.reset();
      ByteBuffer bytes = encoder.encode(CharBuffer.wrap(new char[] { c }));
      if (bytes.remaining() == 1)
        return bytes.get(0) & 0xFF;
      if (bytes.remaining() == 2)
        return ((bytes.get(0) & 0xFF) << 8) | (bytes.get(1) & 0xFF);
      return 0;
    } catch (CharacterCodingException e) {
      return 0;
    }
  }
}
