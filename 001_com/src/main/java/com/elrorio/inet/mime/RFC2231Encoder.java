package com.elrorio.inet.mime;

import com.elrorio.util.ByteBuffer;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A helper to encode/decode RFC 2231-compatible MIME attributes.
 */
public class RFC2231Encoder {
    private static final char MARKER_CHAR = '*';
    private static final String MARKER_STRING = "*";
    private static final String ENC_LANG_SEP = "'";
    private static final char ENCODING_CHAR = '%';
    private static final char EQUALS = '=';

    /*
     * Characters that must be percent-encoded: controls, SPACE, '*', "'", '%' and tspecials
     */
    private static final String NON_ATTRIBUTE_CHARS;

    // Maximum length of an attribute that is left unencoded
    private static final int MAX_LENGTH = 75;
    private static final char SPACE = ' ';

    private static final String SEPARATOR = "; ";

    static {
        StringBuffer buf = new StringBuffer();
        // Codes 0 to 32 are the control characters plus SPACE.
        for (int i = 0; i < 33; i++)
            buf.append((char) i);
        buf.append("*'%");
        buf.append(MimeHeaderAttr.TSPECIALS);
        NON_ATTRIBUTE_CHARS = buf.toString();
    }

    private static byte[] decode(String str) throws UnsupportedEncodingException {
        // Each input char gives at most one byte, so the input length bounds the output.
        ByteBuffer buf = new ByteBuffer(str.length());
        int start = 0;
        int ndx = 0;

        while ((ndx = str.indexOf(ENCODING_CHAR, start)) != -1) {
            buf.append(str.substring(start, ndx).getBytes("us-ascii"));
            // A '%' must be followed by two hex digits. A short tail makes substring throw, and
            // non-hex makes parseInt throw, both unchecked.
            String octetStr = str.substring(ndx + 1, ndx + 3);
            // The byte cast keeps the bit pattern, for example "e9" gives 233, stored as -23.
            // "a%20b" decodes to 61 20 62.
            buf.append((byte) Integer.parseInt(octetStr, 16));
            start = ndx + 3;

        }

        buf.append(str.substring(start).getBytes("us-ascii"));
        return buf.toByteArray();

    }

    private static String encode(byte b) {
        StringBuffer buf = new StringBuffer();
        // Encode the non US-ASCII character octets.
        if (b < 0 || NON_ATTRIBUTE_CHARS.indexOf(b) != -1) {
            buf.append(ENCODING_CHAR);
            // Masking makes negative bytes unsigned before formatting, in lower-case hex. For
            // example, -23 becomes "%e9" and 10 becomes "%0a" after padding.
            String num = Integer.toString(b & 0xff, 16);
            if (num.length() == 1)
                buf.append('0');
            buf.append(num);
        } else {
            // For printable ASCII chars not in the
            // NON_ATTRIBUTE_CHARS string we just
            // add the character itself.
            buf.append((char) b);
        }
        return buf.toString();
    }

    /**
     * Collects the numbered parts of one attribute, keyed by Integer ordinal, plus the charset and
     * language taken from part 0.
     */
    private static class MergedAttributeInfo {
        public String name;
        public String encoding;
        public String language;
        public HashMap values = new HashMap();
    }

    /**
     * Decode RFC 2231-compatible attributes and modify the header passed in. This is currently a destructive process.
     *
     * @param header the mime header to search through
     * @throws UnsupportedEncodingException invalid encoding
     * @throws MimeException                mime exception
     */
    public static void decode(MimeHeader header) throws UnsupportedEncodingException, MimeException {
        HashMap mergedAttrInfos = new HashMap();
        Vector newAttrs = new Vector();
        mergedAttrInfos.clear();
        // Grab all of the encoded attributes
        Enumeration attrEnum = header.getAttributes();
        while (attrEnum.hasMoreElements()) {
            MimeHeaderAttr attr = (MimeHeaderAttr) attrEnum.nextElement();
            String name = attr.getName();

            if (name.indexOf(MARKER_CHAR) != -1) {
                // "title*1*" yields "title" and "1". A bare "title*" has no ordinal token and
                // counts as part 0.
                StringTokenizer tok = new StringTokenizer(name, MARKER_STRING);

                String actualName = tok.nextToken();
                int ordinal = 0;
                String encoding = null;
                String lang = null;
                String actualValue = attr.getValue();

                if (tok.hasMoreTokens()) {
                    String ordinalString = tok.nextToken();
                    // A non-numeric ordinal throws NumberFormatException.
                    ordinal = Integer.parseInt(ordinalString);
                }

                // The first part is special. It specifies the encoding
                // and language used if and only if the character set is to
                // be changed.
                if (ordinal == 0 && name.endsWith(MARKER_STRING)) {
                    // StringTokenizer drops empty tokens, so "utf-8''abc" gives only "utf-8" and
                    // "abc". Fewer than two tokens throws NoSuchElementException.
                    StringTokenizer vtok = new StringTokenizer(attr.getValue(), ENC_LANG_SEP);
                    encoding = vtok.nextToken();
                    lang = vtok.nextToken();
                    if (!vtok.hasMoreTokens()) {
                        // With two tokens the second one is the value and the language stays null.
                        actualValue = lang;
                        lang = null;
                    } else {
                        actualValue = vtok.nextToken();
                    }
                }

                // Grab the vector accumulating values
                // for the given attribute name
                MergedAttributeInfo info = (MergedAttributeInfo) mergedAttrInfos.get(actualName);
                if (info == null) {
                    info = new MergedAttributeInfo();
                    info.name = actualName;
                    mergedAttrInfos.put(actualName, info);
                }

                // Charset and language are set from part 0 only. For other parts they are always
                // null.
                if (ordinal == 0) {
                    info.encoding = encoding;
                    info.language = lang;
                }

                // Two attributes with the same name and ordinal are rejected.
                if (info.values.get(Integer.valueOf(ordinal)) != null)
                    throw new MimeException(
                            "Duplicate attribute part " + ordinal + " for attribute \"" + actualName + "\" of header \""
                                    + header.getName());

                // A part without a trailing '*' is literal text, so its '%' is escaped to survive
                // the percent-decoding of the merged value.
                if (!name.endsWith(MARKER_STRING))
                    actualValue = actualValue.replace("%", "%25");

                info.values.put(Integer.valueOf(ordinal), actualValue);
            } else {
                // Attributes without '*' are kept as they are.
                newAttrs.add(attr);
            }
        }

        // If we found some attributes, then merge and add
        // them back into the header.
        if (mergedAttrInfos.size() == 0)
            return;

        Iterator attrIter = mergedAttrInfos.values().iterator();
        while (attrIter.hasNext()) {
            MergedAttributeInfo info = (MergedAttributeInfo) attrIter.next();

            // merge up the individual strings for the attribute into
            // one StringBuffer
            StringBuffer mergedValue = new StringBuffer();
            // Parts must be numbered 0 to n-1 with no gap. Parts 0 and 2 give size 2, so the
            // lookup of 1 fails.
            for (int i = 0; i < info.values.size(); i++) {
                String thisValue = (String) info.values.get(Integer.valueOf(i));
                if (thisValue == null)
                    throw new MimeException(
                            "Missing value " + i + " for attribute \"" + info.name + "\" of header \"" + header.getName()
                                    + "\"");

                mergedValue.append(thisValue);
            }

            // The merged value is percent-decoded as a whole. Parts that were not marked with '*'
            // had their '%' escaped, so they decode to their literal text.
            byte[] bytes = decode(mergedValue.toString());
            // Without a charset from part 0, the bytes are read as US-ASCII.
            String encoding = (info.encoding != null) ? info.encoding : "us-ascii";
            // Merged attributes follow the unmarked ones. Their order among themselves follows
            // HashMap iteration and is unspecified.
            newAttrs.add(new MimeHeaderAttr(info.name, new String(bytes, encoding)));
        }

        // Finally, replace the old attributes with the new ones.
        header.attrs = newAttrs;
    }

    /**
     * Tries to encode a string using the specified encoding. If the string can be successfully converted to an array of bytes, and
     * then back to a string and match we can.
     *
     * @param str      the string to test
     * @param encoding the character encoding to use
     * @return whether the string can be perfectly encoded
     */
    private static boolean canEncode(String str, String encoding) {
        try {
            byte[] bytes = str.getBytes(encoding);
            // A lossy charset maps characters it lacks to substitutes, so the round trip differs
            // and the method returns false.
            return new String(bytes, encoding).equals(str);
        } catch (java.io.UnsupportedEncodingException e) {
            return false;
        }
    }


    /**
     * Encode a MIME attribute according to RFC 2231. An output string can contain several attribute lines separated by semicolons if
     * not all of the original string fit on one line. It is expected that this will be added to a MIME header.
     * <p/>
     * Tries to output unencoded strings wherever possible.
     *
     * @param attr the attribute to encode
     * @return an encoded string that can be added to the header
     * @throws UnsupportedEncodingException invalid encoding
     * @throws MimeException                mime exception
     */
    public static String encode(MimeHeaderAttr attr) throws MimeException, UnsupportedEncodingException {
        // If the string is reasonably short and we can encode it without
        // loss, then do so.
        if (attr.encoding != null) {
            // The 1 is the '=' between name and value.
            int nonEncodedLen = attr.name.length() + 1 + attr.value.length();
            // The continuation form is used only with an encoding set and a value that is too long
            // or not pure ASCII. A null encoding always yields plain name=value.
            if (nonEncodedLen > MAX_LENGTH || attr.encoding != null && !canEncode(attr.value, "us-ascii")) {
                int ordinal = 0;
                int ndx = 0;
                // Bytes are cut into parts below, so a multi-byte character may span two parts.
                // Decoding merges the parts before converting to text.
                byte[] value = attr.getValue().getBytes(attr.encoding);
                StringBuffer ret = new StringBuffer();

                while (ndx < value.length) {
                    StringBuffer thisLine = new StringBuffer(MAX_LENGTH + 5);
                    thisLine.append(attr.name);
                    thisLine.append(MARKER_CHAR);
                    // Post-increment numbers the first part 0 and leaves ordinal at 1, which the
                    // first-line check relies on.
                    thisLine.append(Integer.toString(ordinal++));
                    thisLine.append(MARKER_CHAR);
                    thisLine.append(EQUALS);

                    // First line has additional encoding information
                    if (ordinal == 1) {
                        // The language is left empty. For "title" and "utf-8" the first part
                        // starts "title*0*=utf-8''", 16 characters.
                        thisLine.append(attr.encoding);
                        thisLine.append(ENC_LANG_SEP);
                        thisLine.append(ENC_LANG_SEP);
                    }

                    // 72 is the actual size of the line allowing for
                    // parameter continuations, leaving room for a last
                    // encoded octet of 3 characters (the encoding
                    // char and 2 hex digits).
                    while (ndx < value.length && thisLine.length() < 72) {
                        // One byte adds up to three characters, so a part stops at 74 at most.
                        thisLine.append(encode(value[ndx++]));
                    }

                    if (ret.length() > 0)
                        ret.append(SPACE);

                    ret.append(thisLine.toString());
                    // The separator goes only between parts, not after the last one.
                    if (ndx < value.length)
                        ret.append(SEPARATOR);
                }

                return ret.toString();
            }
        }
        // This covers a null encoding, or a short value that round-trips through US-ASCII.
        return attr.name + EQUALS + attr.value;
    }
}
