/*
 * Converts single characters through a Java platform charset, with the encoder and decoder set to
 * report errors, so unmappable or malformed input becomes status 3 or 4 rather than a replacement
 * character. toWideChar appends each byte to _pending, which is kept between calls until the
 * decoder yields a character. reset empties it and resets both coders, and toWideChar calls reset
 * on a 0 byte and on a decoding error.
 */
package com.pelvonia.iconv;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * Converter backed by a Java platform charset. Bytes of an incomplete sequence are kept between
 * toWideChar calls.
 */
class CommonConverter implements Converter {

  CommonConverter(String strEncoding, Charset charset) {
    _strEncoding = strEncoding;
    _encoder = charset.newEncoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT);
    _decoder = charset.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT);
  }

  @Override
  public short toMultiByte(char c, byte[] strDst) {
    int i = 0;
    if (c != 0) {
      // A lone surrogate half cannot be encoded on its own.
      if (Character.isSurrogate(c)) {
        strDst[0] = 0;
        return 3;
      }
      ByteBuffer bytes;
      try {
        _encoder.reset();
        bytes = _encoder.encode(CharBuffer.wrap(new char[] { c }));
      } catch (CharacterCodingException e) {
        strDst[0] = 0;
        return 3;
      }
      // One element is kept for the terminator: a 5-byte strDst takes up to 4 encoded bytes, and a
      // longer result returns 4 with nothing copied.
      if (bytes.remaining() >= strDst.length) {
        strDst[0] = 0;
        return 4;
      }
      while (bytes.hasRemaining())
        strDst[i++] = bytes.get();
    }
    strDst[i] = 0;
    return 2;
  }

  @Override
  public short toWideChar(int c, char[] strDst) {
    if (c == 0) {
      reset();
      strDst[0] = 0;
      return 2;
    }
    // Sixteen bytes kept without producing a character cannot complete, so they are dropped and
    // reported as invalid input.
    if (_nPending == _pending.length) {
      reset();
      strDst[0] = 0;
      return 4;
    }
    _pending[_nPending++] = (byte) c;

    ByteBuffer in = ByteBuffer.wrap(_pending, 0, _nPending);
    CharBuffer out = CharBuffer.allocate(4);
    // With endOfInput false, an incomplete sequence is an underflow rather than malformed input,
    // so a lone lead byte leaves out empty and stays unread in in.
    CoderResult result = _decoder.decode(in, out, false);
    if (result.isError()) {
      reset();
      strDst[0] = 0;
      return (short) (result.isUnmappable() ? 3 : 4);
    }
    // Keep what the decoder left unread: the start of a sequence still waiting for bytes.
    int nLeft = in.remaining();
    System.arraycopy(_pending, in.position(), _pending, 0, nLeft);
    _nPending = nLeft;

    out.flip();
    if (!out.hasRemaining()) {
      strDst[0] = 0;
      return 1;
    }
    int i = 0;
    // At most strDst.length - 1 chars are copied, so the terminator always fits.
    while (out.hasRemaining() && i < strDst.length - 1)
      strDst[i++] = out.get();
    strDst[i] = 0;
    return 2;
  }

  @Override
  public void reset() {
    _nPending = 0;
    _decoder.reset();
    _encoder.reset();
  }

  @Override
  public String getName() {
    return _strEncoding;
  }

  private final String _strEncoding;
  private final CharsetEncoder _encoder;
  private final CharsetDecoder _decoder;
  private final byte[] _pending = new byte[16];
  private int _nPending = 0;
}
