package com.elrorio.inet.mime;

import com.elrorio.inet.util.Base64;
import com.elrorio.inet.util.Codec;
import com.elrorio.inet.util.CodecFactory;
import com.elrorio.inet.util.QuotedPrintable;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Encodes header values with RFC 2047. Can handle a mix of encoded and non-encoded values as well as multi-byte encodings.
 */
public class RFC2047Encoder {

    /**
     * Column budget for one header line; encode splits the value so that no piece reaches this
     * many characters.
     */
    private static final int HEADER_MAX_LENGTH = 74;
    private static final String ENCODED_STRING = "\"\"";
    private static final String ENCODED_START = "=?";

    /**
     * Encode a MIME header.
     *
     * @param headerValue the string to encode
     * @param encoding    the encoding to use
     * @param headerLen   the number of characters on the line occupied by the header
     * @return the encoded string
     * @throws java.io.UnsupportedEncodingException
     *          encoding exception
     */
    public static String encode(String headerValue, String encoding, int headerLen) throws UnsupportedEncodingException {
        // With headerLen at or past the budget there is no room left on the first line, so the
        // call fails before any encoding.
        if (headerLen >= HEADER_MAX_LENGTH) {
            throw new UnsupportedEncodingException("According with RFC 2047 encoded-words can not be greater than 75 characters");
        }
        String mimeHeader = getEncodedValue(headerValue, encoding);
        // An encoded word costs two more characters on the first line, the length of
        // ENCODED_STRING.
        if (mimeHeader.startsWith(ENCODED_START)) {
            headerLen += ENCODED_STRING.length();
        }
        // Room left on the first line. For example, headerLen 20 on an encoded value gives 74 - 22
        // = 52.
        int currlength = HEADER_MAX_LENGTH - headerLen;
        boolean noSpacesBetweenWords = false;
        // Plain ASCII chunks are joined with no space between them, so the split does not add
        // whitespace to the value.
        if (encoding.equalsIgnoreCase("ascii") || encoding.equalsIgnoreCase("us-ascii")) {
            noSpacesBetweenWords = true;
        }
        // Splitting only happens when the whole encoded value does not fit. Shorter values are
        // returned as one piece at the end.
        if (mimeHeader.length() >= currlength) {
            StringBuffer buffer = new StringBuffer();
            char[] charArray = headerValue.toCharArray();
            int start = 0;
            // Grow each chunk one character at a time until its encoded form reaches the line limit
            for (; ;) {
                // end is a count of characters taken from start. Splitting is done on chars, not
                // bytes, so a multi-byte char is never cut inside its encoded bytes.
                for (int end = 1; end <= charArray.length - start; end++) {
                    String subString = new String(charArray, start, end);
                    mimeHeader = getEncodedValue(subString, encoding);
                    // The chunk now reaches the limit, so it is cut back by one character and
                    // re-encoded. This keeps each appended piece shorter than currlength.
                    if (mimeHeader.length() >= currlength) {
                        end--;
                        subString = new String(charArray, start, end);
                        mimeHeader = getEncodedValue(subString, encoding);
                        start += end;
                        buffer.append(mimeHeader);
                        if (!noSpacesBetweenWords) {
                            buffer.append(" ");
                        }
                        // Only the first line shares room with the header name, so later pieces
                        // get the full budget.
                        currlength = HEADER_MAX_LENGTH;
                        break;
                    }
                    // The last piece gets no trailing separator and ends the loop.
                    if ((start + end) == charArray.length) {
                        buffer.append(mimeHeader);
                        mimeHeader = buffer.toString();
                        return mimeHeader;
                    }
                }
            }
        }
        return mimeHeader;
    }

    /**
     * Encodes a string.
     *
     * @param str      Header String
     * @param encoding Encoding to use
     * @return the encoded value
     * @throws java.io.UnsupportedEncodingException
     *          encoding exception
     * @see #encode(String, String, int)
     */
    private static String getEncodedValue(String str, String encoding) throws UnsupportedEncodingException {
        Base64 b64 = new Base64();
        StringBuilder buffer = new StringBuilder();
        // A null, "ascii" or "us-ascii" encoding leaves the text as is, with no encoded word.
        boolean plain = encoding == null || encoding.equalsIgnoreCase("us-ascii") || encoding.equalsIgnoreCase("ascii");
        if (plain) {
            buffer.append(str);
        } else {
            buffer.append(ENCODED_START);
            buffer.append(encoding);
            // Only B (Base64) encoding is produced. For UTF-8 the wrapper "=?UTF-8?B?" plus "?="
            // adds 12 characters.
            buffer.append("?B?");
            // Charset.forName throws the unchecked UnsupportedCharsetException or
            // IllegalCharsetNameException for bad names, not the declared
            // UnsupportedEncodingException.
            char[] rawbytes = b64.encode(str.getBytes(Charset.forName(encoding)));
            buffer.append(new String(rawbytes));
            buffer.append("?=");
        }
        return buffer.toString();
    }

    /**
     * Decodes all sections of a given String that represent encoded text based on the guidelines of RFC 2047.
     *
     * @param header the header value to decode
     * @return the header value with its encoded words decoded
     */
    public static String getDecodedValue(String header) {
        // Join adjacent encoded words that are separated by whitespace
        String retVal = header.replaceAll("\\?=\\s+=\\?", "\\?==\\?");
        // Parse the string for encoded words
        Vector<Integer> starts = getStartIndexes(header);
        // Indexes come from the original header while replacements go into retVal by text.
        // Replacing by value keeps them valid after the whitespace join.
        Vector<Integer> stops = getEndIndexes(header);
        String subString = "";
        int endTemp = 0;
        Pattern patternB = Pattern.compile("=\\?.*(\\?B\\?){1}.*\\?=", Pattern.CASE_INSENSITIVE);
        Pattern patternQ = Pattern.compile("=\\?.*(\\?Q\\?){1}.*\\?=", Pattern.CASE_INSENSITIVE);
        for (int i = 0; i < starts.size(); i++) {
            int startIndex = starts.get(i).intValue();
            for (int j = 0; j < stops.size(); j++) {
                int endIndex = stops.get(j).intValue();
                // Every start is tried against every stop at or after it, shortest span first.
                if (endIndex >= startIndex) {
                    int length = endIndex - startIndex;
                    // This filters out spans too short to hold a word. In "=?a?B?x?=" the "?="
                    // sits at offset 7.
                    if (length >= 7) {
                        // Adding 2 keeps the closing "?=" in the word.
                        subString = header.substring(startIndex, endIndex + 2);
                        boolean isMatchB = patternB.matcher(subString).matches();
                        boolean isMatchQ = patternQ.matcher(subString).matches();
                        // startIndex >= endTemp skips starts inside an already decoded word and
                        // longer spans for the same start. Only the first matching span per start
                        // is decoded.
                        if (startIndex >= endTemp && (isMatchB || isMatchQ)) {
                            endTemp = endIndex;
                            String decodedSubString = getDecodedWord(subString);
                            // Every occurrence of the same word text in retVal is replaced at
                            // once.
                            retVal = retVal.replace(subString, decodedSubString);
                        }
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * Retrieves a list of all indexes for position of ?= in a string
     *
     * @param str string to scan
     * @return list of all indexes for position of ?=
     */
    private static Vector<Integer> getEndIndexes(String str) {
        String ending = "?=";
        Vector<Integer> retList = new Vector<Integer>();
        int index = str.indexOf(ending);
        // Stepping past each match by the marker length keeps overlapping text from being counted
        // twice.
        for (; index < str.length() && index != -1; index += ending.length(), index = str.indexOf(ending, index)) {
            retList.add(new Integer(index));
        }
        return retList;
    }

    /**
     * Retrieves a list of all indexes for position of =? in a string
     *
     * @param str string to scan
     * @return list of all indexes for position of =?
     */
    private static Vector<Integer> getStartIndexes(String str) {
        String starting = "=?";
        Vector<Integer> retList = new Vector<Integer>();
        int index = str.indexOf(starting);
        for (; index < str.length() && index != -1; index += starting.length(), index = str.indexOf(starting, index)) {
            retList.add(new Integer(index));
        }
        return retList;
    }

    /**
     * Returns the decoded string of an input string formatted to RFC 2047.
     * <p/>
     * RFC 2047 Encoded Word = '=?' {Charset} '?' Encoding '?' Encoded Text '?='
     * <p/>
     * Where Charset - The character set in which the text is encoded Encoding - Whether the text is encoded using B Encoding or Q
     * Encoding
     * <p/>
     * B Encoding = Base 64 encoded text
     * <p/>
     * Q Encoding = For all safely-printable ASCII characters specifies that the character is to be represented using the US-ASCII
     * character with the hexadecimal value. ASCII SPACE and newline characters must be represented with hexadecimal 20 and 0D
     * respectively.
     *
     * @param encWord the encoded word to return decoded
     * @return a decoded string
     */
    public static String getDecodedWord(String encWord) {
        // The word is expected to start with "=?", so the charset runs from the first '?' to the
        // next one.
        int beginCharacterSet = 1 + encWord.indexOf("?");
        int endCharacterSet = encWord.indexOf("?", beginCharacterSet);
        int beginCodec = endCharacterSet + 1;
        // The codec is a single letter followed by '?', so data starts two characters after it.
        int beginData = beginCodec + 2;
        int endData = encWord.indexOf("?=", beginData);
        String characterSet = encWord.substring(beginCharacterSet, endCharacterSet);
        String codecStr = encWord.substring(beginCodec, beginCodec + 1);
        String data = encWord.substring(beginData, endData);
        Codec codec = CodecFactory.getCodec(codecStr);
        // In Q encoding an underscore stands for a space
        if (codec instanceof QuotedPrintable && data.contains("_")) {
            char[] dataArray = data.toCharArray();
            StringBuilder sbuffer = new StringBuilder();
            char c;
            for (int i = 0; i < dataArray.length; i++) {
                c = dataArray[i];
                if (c == '_') {
                    // Rewriting '_' as "=20" makes the quoted-printable decoder yield a space
                    // byte. A literal underscore arrives as "=5F" and is untouched.
                    sbuffer.append("=20");
                } else {
                    sbuffer.append(c);
                }
            }
            data = sbuffer.toString();
        }
        byte decoded[] = null;
        // With no codec, decoded stays null. The String constructor then fails, and the word is
        // returned as given.
        if (codec != null) {
            try {
                decoded = codec.decode(data.toCharArray());
            } catch (Exception e) {
                // Any failure returns the input unchanged, so the caller's replace leaves the
                // header text as it was.
                return encWord;
            }
        }
        try {
            return new String(decoded, Charset.forName(characterSet));
        } catch (Exception e) {
            return encWord;
        }
    }

    /**
     * Decode a RFC 2047 header.
     *
     * @param value String to decode
     * @return a decoded string
     * @throws java.io.UnsupportedEncodingException
     *          invalid encoding
     */
    public static String decode(String value) throws UnsupportedEncodingException {
        byte decoded[] = null;
        // Only the first encoded word is handled. The loop below extends the span over words glued
        // together without whitespace.
        int start = value.indexOf("=?");
        if (start == -1) {
            return value;
        }
        int tempIndex = value.indexOf("?=", start);
        int end = tempIndex + 2;
        try {
            char cc = 0;
            for (; !Character.isWhitespace(cc);) {
                // Reading past the end throws IndexOutOfBoundsException. The catch below treats
                // that as end of line, and end keeps its last value.
                cc = value.charAt(end);
                tempIndex = end;
                if (Character.isWhitespace(cc)) {
                    end = tempIndex;
                } else {
                    end = value.indexOf("?=", end);
                    // With no further "?=", the span stops at the current position.
                    if (end == -1) {
                        end = tempIndex;
                        break;
                    }
                    end += 2;
                }
            }
        } catch (IndexOutOfBoundsException ie) { // end of line
        }
        String word = value.substring(start, end);
        int beginCharacterSet = 1 + word.indexOf("?");
        int endCharacterSet = word.indexOf("?", beginCharacterSet);
        int beginCodec = endCharacterSet + 1;
        int beginData = beginCodec + 2;
        // Charset, codec and data come from the first word in the span only, since endData is its
        // first "?=".
        int endData = word.indexOf("?=", beginData);
        String characterSet = word.substring(beginCharacterSet, endCharacterSet);
        String codecStr = word.substring(beginCodec, beginCodec + 1);
        String data = word.substring(beginData, endData);
        Codec codec = CodecFactory.getCodec(codecStr);
        if (codec instanceof QuotedPrintable) {
            if (data.indexOf("_") != -1) {
                char[] dataArray = data.toCharArray();
                StringBuffer sbuffer = new StringBuffer();
                char c;
                for (int i = 0; i < dataArray.length; i++) {
                    c = dataArray[i];
                    if (c == '_') {
                        sbuffer.append("=20");
                    } else {
                        sbuffer.append(c);
                    }
                }
                data = sbuffer.toString();
            }
        }
        if (codec != null) {
            try {
                decoded = codec.decode(data.toCharArray());
            } catch (Exception e) {
                // Codec failures surface as UnsupportedEncodingException. Unlike getDecodedWord,
                // nothing is returned unchanged here.
                throw new UnsupportedEncodingException();
            }
        }
        // An unknown or illegal charset name throws UnsupportedEncodingException.
        return new String(decoded, characterSet);
    }

    /**
     * Only static helpers, so no instances.
     */
    private RFC2047Encoder() {
    }
}
