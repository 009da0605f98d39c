package com.pelvonia.imime;

import com.pelvonia.iconv.ConverterUtilEx;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * <p> This class is super class of the derived classes which is effected for
 * Parsing to specific header field.
 *
 */
public abstract class FieldParser {

  /**
   *  Fold length to encode specific Field.
   */
  public static final short FOLD_LENGTH = 72;

  /**
   *  Encode length includes delemeter to encodeString.
   */
  public static final short ENCODE_CHAR_LENGTH = 3;

  /**
   * Encode length includes delemeter to encodeString.
   */
  public static final short ENCODE_MARKER_LENGTH = 20;

  /**
   *   Parse the part as defined FieldParser.
   *
   *   @param part            MIME part to parse
   *   @param strName         field name to decode
   *   @param value           field value to decode
   *
   *   @return success : true, fail : false
   */
  public abstract boolean parse(Part part, String strName, BooleanHolder value);

  /**
   *   Unparse the part as defined FieldParser.
   *
   *   @param part            MIME part to unparse
   *   @param value           encoded value
   *
   *   @return success : true, fail : false
   */
  public abstract boolean unparse( Part part,
                                   ByteBuffer value );

  /**
   * decode byte buffer (generally, the buffer has string type
   * like JISX0201 encoded byte array) to string which can be used
   * by methods and encodings in imime.
   *
   * @param input the input array to decode
   * @return  decoded string
   */
  public static String decode(ByteBuffer input) {
    // Same as decode(input, false, null): each byte outside encoded words becomes one char, and
    // the caller gets no flag.
    return decode(input, null);
  }

  /**
   * decode byte buffer (generally, the buffer has string type
   * like JISX0201 encoded byte array) to string which can be used
   * by methods and encodings in imime.
   *
   * @param input the input array to decode
   * @param pbDecode output paramter for get decoded
   * @return  decoded string
   */
  public static String decode(ByteBuffer input, BooleanHolder pbDecode) {
    return decode(input, false, pbDecode);
  }

  /**
   * decode byte buffer (generally, the buffer has string type
   * like JISX0201 encoded byte array) to string which can be used
   * by methods and encodings in imime.
   *
   * @param input       the input array to decode
   * @param bAllowUTF8  utf8 allowed
   * @param pbDecode     output paramter for get decoded
   * @return  decoded string
   */
  public static String decode(ByteBuffer input, boolean bAllowUTF8,
      BooleanHolder pbDecode) {
    // Cleared first, so the flag stays false unless at least one encoded word is accepted below.
    if (pbDecode != null) {
      pbDecode.b = false;
    }
    // charset name which used to decode
    String strCharset = null;
    // Encoder which is coresponding encoding name
    Encoder encoder = null;
    // flag that if decoding mode or not
    boolean bDecode = false;
    // Set when an encoded word ends and kept through the spaces and tabs after it, so whitespace
    // between two encoded words can be dropped. Any other character resets it.
    boolean bDecoded = false;
    // Locates space
    StringBuilder strSpace = new StringBuilder();
    // buffer to decode
    StringBuilder strDecode = new StringBuilder();
    // to hold to decode
    ByteBuffer strBuf = new ByteBuffer(input.length());
    int pos;
    // parse to input
    for (pos = 0; pos < input.length(); ++pos) {
      // decoding state
      if (bDecode) {
        // In decoding state the encoded text is collected up to the terminating "?=", which is not
        // copied.
        if (input.charAt(pos) == '?'
            && (pos + 1) < input.length()
            && input.charAt(pos + 1) == '=') {
          if ((strSpace.length() != 0)) {
            if (!bDecoded) {
              strDecode.append(strSpace.substring(0));
            }
            strSpace.setLength(0);
          }
          // encoder and strCharset are always set together when bDecode becomes true. The text is
          // decoded by the word's encoder, then converted from the charset named in the word.
          strDecode.append(ConverterUtilEx.mbs2ucs(
              encoder.decode(strBuf).toByteArray(), strCharset));
          strBuf.setLength(0);
          bDecode = false;
          bDecoded = true;
          // Moves onto the '=' of "?=", so the loop increment steps past the whole terminator.
          ++pos;
        } else {
          // Everything between the third '?' and "?=" is raw encoded text, spaces included.
          strBuf.append(input.charAt(pos));
        }
        continue;
      }
      // locate the decoding state
      // like ~=?document-file?Q?... ?=~
      if ((input.charAt(pos) == '=') && ((pos + 1) < input.length()
          && (input.charAt(pos + 1) == '?'))) {
        // Pending raw bytes, collected only when bAllowUTF8 is set, are converted before the
        // encoded word so text order is kept.
        if (strBuf.length() != 0) {
          // decode before this
          strDecode.append(ConverterUtilEx.mbs2ucs(strBuf.toByteArray(),
              "UTF8"));
          strBuf.setLength(0);
        }
        // nIndex starts just after "=?", and the charset runs up to the next '?'. For
        // "=?us-ascii?Q?a?=" the charset is "us-ascii" and the encoding is "Q".
        int nIndex = pos + 2;
        int nIndexEnd = nIndex;
        // if nIndex exist '?', set it to nIndexEnd
        while (nIndexEnd < input.length() && input.charAt(nIndexEnd) != '?') {
          ++nIndexEnd;
        }
        try {
          // With no following '?', strCharset keeps the value from the previous encoded word, or
          // null for the first one.
          if (nIndexEnd < input.length()) {
            strCharset = input.toString(nIndex, nIndexEnd - nIndex,
                "UTF8");
          }
        } catch (UnsupportedEncodingException error) {
          // I assume that this exception can't be occured
        }
        // set to Encoder
        String strEncoding = null;
        // Skips the '?' that ended the charset.
        nIndex = nIndexEnd + 1;
        nIndexEnd = nIndex;
        // if nIndex exist '?', set it to nIndexEnd
        while (nIndexEnd < input.length() && input.charAt(nIndexEnd) != '?') {
          ++nIndexEnd;
        }
        try {
          if (nIndexEnd < input.length()) {
            strEncoding = input.toString(nIndex, nIndexEnd - nIndex,
                "UTF8");
          }
        } catch (UnsupportedEncodingException error) {
          // I assume that this exception can't be occured
        }
        // set encoder
        encoder = strEncoding == null ? null
            : EncoderFactory.getInstance(strEncoding);
        if (ConverterUtilEx.isSupported(strCharset) && encoder != null) {
          bDecode = true;
          // pos lands on the '?' before the encoded text, and the loop increment moves to its
          // first byte.
          pos = nIndexEnd;
          // Whitespace held since the previous encoded word is discarded, so "=?us-ascii?Q?a?=
          // =?us-ascii?Q?b?=" decodes to "ab".
          strSpace.setLength(0);
          if (pbDecode != null) {
            pbDecode.b = true;
          }
        } else {
          // This is not a usable encoded word. Only the '=' is emitted and scanning resumes at the
          // next byte, so the rest is copied as ordinary text.
          strDecode.append((char) input.charAt(pos));
        }
        continue;
      }
      // in case of adding space between enocde-words, remove them
      if (bDecoded
          && (input.charAt(pos) == ' ' || input.charAt(pos) == '\t')) {
        // Held back because it is kept only if ordinary text follows.
        strSpace.append((char) input.charAt(pos));
        continue;
      }
      // other case, add the value of input to strDecode
      if (strSpace.length() != 0) {
        // Ordinary text follows, so the held whitespace is kept: "=?us-ascii?Q?a?= b" gives "a b".
        strDecode.append(strSpace.substring(0));
        strSpace.setLength(0);
      }
      // With bAllowUTF8 the bytes are gathered so that multibyte UTF-8 sequences convert together.
      // Otherwise each byte becomes one char.
      if (bAllowUTF8) {
        strBuf.append(input.charAt(pos));
      } else {
        strDecode.append((char) input.charAt(pos));
      }
      bDecoded = false;
    }
    // if strBuf has a value remain to convert, convert them
    if (strBuf.length() != 0) {
      // Leftover bytes are converted as UTF-8, whether they are ordinary text or the text of an
      // encoded word that had no "?=".
      if (bDecode) {
        strDecode.append(
            ConverterUtilEx.mbs2ucs(strBuf.toByteArray(),
                                    "UTF8"));
      } else {
        strDecode.append(
            ConverterUtilEx.mbs2ucs(strBuf.toByteArray(),
                                    "UTF8"));
      }
    }
    // return decoded string
    return strDecode.substring(0);
  }


  /**
   *  encode string to byte buffer
   *
   *  @param strValue        string of being encoded
   *  @param strCharset      charset of string
   *
   *  @return encoded string
   */
  public static ByteBuffer encode(String strValue, String strCharset) {
    // An empty encoding symbol lets encode choose Q or B from the charset. Output is not limited
    // to one block.
    return encode(strValue, strCharset, "", false);
  }

  /**
   *  encode string to byte buffer
   *
   *  @param strValue        string of being encoded
   *  @param strCharset      charset of string
   *  @param strEncoding     encode symbol
   *
   *  @return encoded string
   */
  public static ByteBuffer encode(String strValue, String strCharset,
      String strEncoding) {
    return encode(strValue, strCharset, strEncoding, false);
  }

  /**
   *  encode string to byte buffer
   *
   *  @param strValue        string of being encoded
   *  @param strCharset      charset of string
   *  @param strEncoding     encode symbol
   *  @param bOneBlock       whether being used just one block
   *
   *  @return encoded string
   */
  public static ByteBuffer encode(String strValue, String strCharset,
      String strEncoding, boolean bOneBlock) {
    // Empty input gives an empty buffer, not an empty encoded word.
    if (strValue.length() == 0) {
      return new ByteBuffer();
    }
    String strEncodingSymbol = strEncoding;
    // set encoding symbol if strEncodingSymbol isn't set
    if ((strEncodingSymbol == null)
        || (strEncodingSymbol.length() == 0)) {
      // strCharset must be non-null when no encoding is given. us-ascii, iso-8859-1 and utf-7 get
      // Q, matched ignoring case; every other charset gets B.
      String strCharsetLower = strCharset.toLowerCase();
      if (strCharsetLower.compareTo("us-ascii") == 0
          || strCharsetLower.compareTo("iso-8859-1") == 0
          || strCharsetLower.compareTo("utf-7") == 0) {
        strEncodingSymbol = "Q";
      } else {
        strEncodingSymbol = "B";
      }
    }
    // make encoder
    Encoder encoder = EncoderFactory.getInstance(strEncodingSymbol);
    // Base64의 경우 줄 길이 설정
    if (strEncodingSymbol.equalsIgnoreCase("B")) {
      ((Base64Encoder) encoder).setLineLength(0);
    }
    // 줄단위로 분해
    ArrayList<String> lines = new ArrayList<String>();
    // Splits on '\n' only, so a '\r' before it stays in the line. "a\nb" gives the lines "a" and
    // "b".
    int nBegin = 0;
    while (nBegin != -1 && nBegin != strValue.length()) {
      int nEnd = strValue.indexOf('\n', nBegin);
      lines.add(nEnd != -1 ? strValue.substring(nBegin, nEnd)
          : strValue.substring(nBegin));
      nBegin = nEnd == -1 ? -1 : (nEnd + 1);
    }
    // 개별 줄에 대해 인코딩 수행
    ByteBuffer strEncode = new ByteBuffer();
    for (int it = 0; it < lines.size(); ++it) {
      // Lines are joined with CRLF, never with the original '\n'.
      if (it != 0) {
        strEncode.append(Const.B_CRLF);
      }
      strEncode.append(encodeLine(lines.get(it), strCharset, strEncodingSymbol,
          encoder, bOneBlock));
    }
    // nBegin is -1 only when the last line had no '\n'. So "a\nb\n" ends with CRLF and "a\nb" does
    // not.
    if (nBegin != -1) {
      strEncode.append(Const.B_CRLF);
    }
    return strEncode;
  }

  /**
   *   get atom or q-string
   *
   *   @param strValue             string
   *   @param bForceQString        force to q-string
   *
   *   @return atom or q-string
   */
  public static String getAtomOrQString(String strValue, boolean bForceQString) {
    // Returned unchanged when quoting is neither forced nor needed.
    if (!bForceQString && !isNeedQuote(strValue)) {
      return strValue;
    }
    StringBuilder strQuote = new StringBuilder(strValue.length() + 5);
    strQuote.append('"');
    for (int it = 0; it != strValue.length(); ++it) {
      char c = strValue.charAt(it);
      // Backslash and double quote are escaped, so a"b becomes "a\"b".
      if ((c == '\\') || (c == '\"')) {
        strQuote.append('\\');
      }
      strQuote.append(c);
    }
    strQuote.append('"');
    return strQuote.substring(0);
  }

  /**
   *   check string consists of only ascii character
   *
   *   @param strValue             string
   *
   *   @return if string consists of only asccii : true, else : false
   */
  public static boolean isAscii(String strValue) {
    for (int it = 0; it < strValue.length(); ++it) {
      // Any char above 127 makes the string non-ASCII. An empty string counts as ASCII.
      if (strValue.charAt(it) > 127) {
        return false;
      }
    }
    return true;
  }

  /**
   * Checks if the input string needs quote to conver to valid mime
   * header.
   *
   * @param strValue string value to convert
   * @return true if quote is necessary
   */
  public static boolean isNeedQuote(String strValue) {
    int it;
    for (it = 0; it != strValue.length(); ++it) {
      char c = strValue.charAt(it);
      // Quoting is needed at the first char that Tokenizer.isSpecial accepts here, or at a space
      // or tab. An empty string needs none.
      if (Tokenizer.isSpecial(c, 1792)
          || c == ' ' || c == '\t') {
        break;
      }
    }
    return it != strValue.length();
  }

  /**
   * search the tab, space character from the input string.
   *
   * @param strValue input string to encode
   * @param tabOrSpace characters to search
   * @param nBegin start index on search operation
   * @return the positon which found. return -1 if can't find the character
   */
  private static int searchChar(String strValue, char[] tabOrSpace, int nBegin) {
    int strlen = strValue.length();
    // Returns the index of the first char at or after nBegin that appears in tabOrSpace, or -1 if
    // there is none.
    for (int i = nBegin; i < strlen; i++) {
      char ch = strValue.charAt(i);
      for (int j = 0; j < tabOrSpace.length; j++) {
        if (ch == tabOrSpace[j]) {
          return i;
        }
      }
    }
    return -1;
  }

  /**
   * for Tab or Space
   */
  private static char[] TAB_OR_SPACE = {
    ' ', '\t'
  };

  /**
   * encode line to byte buffer
   *
   * @param strValue input string to encode
   * @param strCharset charset of the string
   * @param strEncoding encode method
   * @param encoder currently selected encoder
   * @param bOneBlock whether the whole line is encoded as one block
   * @return encoded string
   */
  private static ByteBuffer encodeLine(String strValue, String strCharset,
      String strEncoding, Encoder encoder, boolean bOneBlock) {
    // 공백을 기준으로 단어 단위의 토큰을 구성한다.
    ArrayList<Pair> parts = new ArrayList<Pair>();
    // if one block mode, return part include whole string
    if (bOneBlock) {
      // The whole line is one token, so it becomes a single encoded word if it has any non-ASCII
      // char.
      parts.add(new Pair(strValue, ""));
    } else {
      // searching space or tab
      int nBegin = 0;
      // Each token pairs a word with the whitespace run after it: "ab  cd" gives ("ab", "  ") and
      // ("cd", ""). Leading whitespace yields a first token with an empty word.
      while (nBegin != -1 && nBegin != strValue.length()) {
        int nEnd = searchChar(strValue, TAB_OR_SPACE, nBegin);
        parts.add(new Pair((nEnd != -1)
                           ? strValue.substring(nBegin, nEnd)
                           : strValue.substring(nBegin), ""));
        if (nEnd != -1) {
          // nBegin marks where the run starts, and nEnd moves past the whole run of spaces and
          // tabs.
          nBegin = nEnd;
          char c = strValue.charAt(nEnd);
          while (c == ' ' || c == '\t') {
            ++nEnd;
            if (nEnd >= strValue.length()) {
              // The run reaches the end of the line. nEnd then equals the length, which ends the
              // outer loop.
              break;
            }
            c = strValue.charAt(nEnd);
          }
          parts.get(parts.size() - 1).second =
              strValue.substring(nBegin, nEnd);
        }
        nBegin = nEnd;
      }
    }
    // 토큰별로 인코딩이 필요하면 인코딩 수행
    int nLen = 0;
    for (int it = 0; it != parts.size(); ++it) {
      Pair pair = parts.get(it);
      String strToken = (String) pair.first;
      // Only non-ASCII words are encoded; ASCII words and their whitespace are copied as they are.
      if (!isAscii(strToken)) {
        String strAfter =
            ((it + 1) != parts.size())
            ? (String) parts.get(it + 1).first
            : "";
        // The last word takes its trailing whitespace into the encoded word.
        if (strAfter.length() == 0) {
          pair.first = pair.first + (String) pair.second;
          pair.second = "";
        } else if (!isAscii(strAfter)) {
          pair.first = pair.first + (String) pair.second;
          pair.second = " ";
        }
        try {
          // Built as "=?" charset "?" encoding "?" text "?=", the form that decode reads back.
          pair.first = "=?" + strCharset
              + "?" + strEncoding
              + "?"
              + encoder.encode(new ByteBuffer(
                  ConverterUtilEx.ucs2mbs((String) pair.first, strCharset)))
                  .toString("UTF8") + "?=";
        } catch (UnsupportedEncodingException error) {
          // I asssume that this exception can't be occured
        }
      }
      // This character count is used only as the initial buffer size.
      nLen += ((String) pair.first).length() + ((String) pair.second).length();
    }
    // 결과 생성
    ByteBuffer strEncode = new ByteBuffer(nLen + 1);
    for (int it = 0; it != parts.size(); ++it) {
      Pair pair = parts.get(it);
      try {
        strEncode.append((String) pair.first, "UTF8");
        strEncode.append((String) pair.second, "UTF8");
      } catch (UnsupportedEncodingException error) {
        // I asssume that this exception can't be occured
      }
    }
    return strEncode;
  }
}
