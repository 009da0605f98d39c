package com.elrorio.inet.mime;

import com.elrorio.inet.email.EmailAddress;
import com.elrorio.inet.email.EmailAddressList;
import com.elrorio.util.ByteBuffer;
import com.elrorio.util.ByteBufferTokenizer;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * <p>A MimeHeader represents an RFC 2822 MIME header in standard &lt;header-name&gt;:&lt;-values&gt; format.</p>
 *
 * <p>Header values are encoded using RFC 2047. Header attributes are encoded
 * according to the attribute encoding policy shared by all MimeHeader objects,
 * which can be changed by calling <b>MimeHeader.setAttributeEncodingPolicy</b>
 * with one of the following arguments:</p>
 * <blockquote><pre>
 * AttributeEncodingPolicy.RFC2047  // Sets the attribute encoding policy to RFC 2047
 * AttributeEncodingPolicy.RFC2231  // Sets the attribute encoding policy to RFC 2231
 * </pre></blockquote>
 *
 *
 */
public class MimeHeader implements Serializable {

    /**
     * A semicolon splits a header value from its attributes, and attributes from each other.
     */
    private static final byte[] PARTS_DELIM = new byte[]{';'};
    private static final String HEADER_SEPARATOR = ": ";
    /**
     * The name of the MIME header (eg. Content-Type, To, From, etc.)
     */
    protected String name;
    /**
     * The value of the MIME header
     */
    protected String value;
    /**
     * The attributes for this header (eg. Content-Type: text/html, charset=ISO-8859-1)
     */
    protected Vector attrs = null;
    /**
     * If <code>true</code>, then headers longer than 75 characters will be folded
     */
    private boolean folding = true;
    /**
     * If <code>true</code>, then the header has already been folded
     */
    private boolean folded = false;
    /**
     * The Attribute Encoding Policy for all MimeHeader objects. See class <b>AttributeEncodingPolicy</b>
     */
    static AttributeEncodingPolicy attributeEncodingPolicy = AttributeEncodingPolicy.RFC2231;

    /**
     * Constructs an empty MimeHeader with US-ASCII encoding
     *
     * @throws MimeException if an error occurs encoding the
     *                       empty header in US-ASCII character encoding
     */
    public MimeHeader() throws MimeException {
        // With an empty name, the header reports false from isValid.
        this("", "", "us-ascii");
    }

    /**
     * Constructs a MimeHeader with the given name/value pair
     * and US-ASCII encoding.
     *
     * @param name name of the header
     * @param value value of the header
     * @throws MimeException if the value of the header cannot be
     *                       encoded in US-ASCII character encoding
     */
    public MimeHeader(String name, String value) throws MimeException {
        this(name, value, "us-ascii");
    }

    /**
     * Constructs a MimeHeader with the given name, value and
     * character-encoding.
     *
     * @param name name of the header
     * @param value value of the header
     * @param characterEncoding the character encoding to use when encoding this
     *                          header's value
     * @throws MimeException if unable to encode the value using the
     *                       given character encoding
     */
    public MimeHeader(String name, String value, String characterEncoding) throws MimeException {
        this.name = name;
        this.value = value;
        // The attribute list exists before encoding, which may throw.
        attrs = new Vector();

        try {
            this.value = encodeHeaderValue(name, value, characterEncoding);
        } catch (UnsupportedEncodingException ue) {
            // The UnsupportedEncodingException is not kept as the cause.
            throw new MimeException("Unable to encode value using " + characterEncoding);
        }
    }

    /**
     * Parses a MIME header from a byte representation of the header
     *
     * @param data the raw MIME message
     * @throws MimeException if the header cannot be parsed
     */
    public MimeHeader(byte[] data) throws MimeException {
        // The no-argument constructor sets an empty name and value, which parse then overwrites.
        this();
        parse(data);
    }

    private String encodeHeaderValue(String name, String value, String characterEncoding)
            throws UnsupportedEncodingException {
        // The column where the value starts is passed to the encoder as its offset; for "Subject"
        // it is 7 + 2 = 9.
        int valueIndex = name.length() + HEADER_SEPARATOR.length();
        // Names are compared case-insensitively. These headers are stored unencoded; their
        // attributes are kept separately.
        if (name.equalsIgnoreCase("Content-Type") ||
                name.equalsIgnoreCase("Content-Disposition") ||
                name.equalsIgnoreCase("Received")) // leave this header as is
        {
            return (value);
        } else if (name.equalsIgnoreCase("To") || name.equalsIgnoreCase("From") ||
                name.equalsIgnoreCase("Cc") ||
                name.equalsIgnoreCase("Reply-To")) {
            // For address headers only display names are encoded; the addresses themselves are
            // appended as given.
            EmailAddressList addrList = new EmailAddressList(value);
            Enumeration addr = addrList.getEmailAddresses();
            StringBuffer addresses = new StringBuffer();
            int count = 0;

            while (addr.hasMoreElements()) {
                count++;
                EmailAddress email = (EmailAddress) addr.nextElement();
                String namePart = email.getName();
                String emailPart = email.getEmail();

                // Each address after the first is preceded by ", ".
                if (count != 1) {
                    addresses.append(", ");
                }

                // A blank display name gives the bare address with no angle brackets.
                if (namePart == null || namePart.trim().length() == 0) {
                    addresses.append(emailPart);
                } else {
                    StringBuffer buffer = new StringBuffer();
                    namePart = namePart.trim();
                    emailPart = emailPart.trim();

                    // Surrounding quotes stay outside the encoded text: "\"Ann\"" encodes Ann and
                    // then puts the quotes back.
                    if (namePart.startsWith("\"") && namePart.endsWith("\"")) {
                        buffer.append("\"");
                        buffer.append(characterSetEncode(namePart.substring(1, namePart.length() - 1), characterEncoding, valueIndex));
                        buffer.append("\"");
                    } else {
                        buffer.append(characterSetEncode(namePart, characterEncoding, valueIndex));
                    }

                    buffer.append(" <" + emailPart + ">");
                    addresses.append(buffer.toString());
                }
            }

            return (addresses.toString());
        } else {
            return characterSetEncode(value, characterEncoding, valueIndex);
        }
    }

    private String characterSetEncode(String value, String characterEncoding, int offset) throws UnsupportedEncodingException {
        // A null value is encoded as an empty string.
        if (value == null) {
            value = "";
        }

        return RFC2047Encoder.encode(value, characterEncoding, offset);
    }

    /**
     * Parses a MIME header from the given byte array.
     *
     * @param data the byte representation of the header
     * @throws MimeException if an error occurs parsing the header
     *                       from the given data
     */
    protected void parse(byte[] data) throws MimeException {
        ByteBuffer buffer = new ByteBuffer(data);
        parse(buffer);
    }

    /**
     * Parses a MIME header from the given ByteBuffer as US-ASCII text.
     *
     * @param buffer the ByteBuffer from which to read the header
     * @throws MimeException if an error occurs parsing the header
     *                       from the given ByteBuffer
     */
    protected void parse(ByteBuffer buffer) throws MimeException {

        // Folded lines are joined first, so a value continued on later lines is parsed whole.
        buffer = new ByteBuffer(unfold(buffer.toString()).getBytes(StandardCharsets.US_ASCII));
        try {
            int colon = buffer.indexOf((byte) ':');
            ByteBuffer namePart = buffer.getBuffer(0, colon);
            ByteBuffer valuePart = buffer.getBuffer(colon + 1);
            // Skip the following whitespace if present
            if (valuePart.startsWith(" ", StandardCharsets.US_ASCII)) {
                valuePart = valuePart.getBuffer(1);
            }
            name = namePart.toString(StandardCharsets.US_ASCII);
            // check for Content-Type or Content-Disposition headers
            if (name.toLowerCase().startsWith("content-type") ||
                    name.toLowerCase().startsWith("content-disposition")) {
                ByteBufferTokenizer attrsTokenizer = new ByteBufferTokenizer(valuePart, PARTS_DELIM);
                ByteBuffer tmp = attrsTokenizer.nextToken();
                value = tmp.toString(StandardCharsets.US_ASCII);
                // Now, look for attributes
                while (attrsTokenizer.hasMoreElements()) {
                    tmp = attrsTokenizer.nextToken();
                    // An empty segment ends attribute parsing, so in "a; ; b=c" the attribute b is
                    // dropped.
                    if (tmp.toString().trim().length() == 0) {
                        break;
                    }
                    MimeHeaderAttr attr = new MimeHeaderAttr();
                    attr.parse(tmp);
                    // addAttribute replaces a same-named attribute, so of two duplicates the later
                    // one is kept.
                    addAttribute(attr);
                }
            } else {
                value = valuePart.toString(StandardCharsets.US_ASCII);
            }
            // Now, if this header contains RFC2047 and/or RFC2231 encoded information,
            // check for this and decode the header
            RFC2231Encoder.decode(this);
        } catch (UnsupportedEncodingException ue) {
            // This catch must come before the Exception catch, since UnsupportedEncodingException
            // is a subclass of Exception.
            throw new MimeException(
                    "unable to decode header with US-ASCII character set");
        } catch (Exception e) {
            throw new MimeException("error parsing MIME header " + e, e);
        }
    }

    /**
     * Gets the name of this MIME header
     *
     * @return the name of this header
     */
    public String getName() {
        return (name);
    }

    /**
     * Gets the value of this MIME header (without attributes) as returned
     * by {@link #getValueString}, with double quotes removed.
     *
     * @return the value of this header without double quotes
     * @see #getValueString
     */
    public String getValue() {
        return (MimeMessage.removeChar(getValueString(), '"'));
    }

    /**
     * Gets the value of this MIME header (without attributes). Tokens of
     * the form <tt>=?charset?encoding?text?=</tt> are decoded, except in
     * Content-Type and Content-Disposition headers, whose value is
     * returned as is.
     *
     * @return the value of this MIME header
     * @see #getValue
     */
    public String getValueString() {

        // Here the name must match exactly, unlike the prefix test in parse.
        if (name.toLowerCase().equals("content-type") ||
                name.toLowerCase().equals("content-disposition")) {
            return (value);
        }

        // Decode RFC 2047 encoded words if the value contains any
        return (!value.contains("=?")) ? value : RFC2047Encoder.getDecodedValue(value);
    }

    /**
     * Sets the name of this header
     *
     * @param name the new name to set
     */
    public void setName(String name) {
        this.name = name;
    }


    /**
     * Sets the value of this header (without attributes)
     *
     * @param value the new value to set
     */
    public void setValue(String value) {
        // The value is stored raw, with none of the encoding the constructors apply.
        this.value = value;
    }

    /**
     * Adds the given attribute to this header
     *
     * @param attr the header attribute to add
     */
    public void addAttribute(MimeHeaderAttr attr) {
        // Names are matched case-insensitively; a replacement takes the old attribute's position,
        // so the order is kept.
        int index = -1;

        for (int i = 0; i < attrs.size(); i++) {
            MimeHeaderAttr att = (MimeHeaderAttr) attrs.elementAt(i);
            if (att.name.toLowerCase().equals(attr.name.toLowerCase())) {
                index = i;
            }
        }

        if (index != -1) {
            attrs.set(index, attr);
        } else {
            attrs.add(attr);
        }
    }

    /**
     * Adds an attribute with the given name and value to this header
     *
     * @param name the name of the attribute
     * @param value the value of the attribute
     * @throws MimeException if unable to encode the attribute value
     *                       using US-ASCII character encoding
     */
    public void addAttribute(String name, String value) throws MimeException {
        MimeHeaderAttr attr = new MimeHeaderAttr(name, value);
        addAttribute(attr);
    }

    /**
     * Removes the attribute at the given index from this header
     *
     * @param index the index from which to remove this header
     */
    public void removeAttribute(int index) {
        // An index outside the list throws ArrayIndexOutOfBoundsException.
        attrs.removeElementAt(index);
    }

    /**
     * Gets the attribute with the given name from this header
     *
     * @param name the name of the attribute to get
     * @return the attribute with the given name
     */
    public MimeHeaderAttr getAttribute(String name) {
        for (int i = 0; i < attrs.size(); i++) {
            MimeHeaderAttr att = (MimeHeaderAttr) attrs.elementAt(i);

            // The first match wins, case-insensitively.
            if (att.name.toLowerCase().equals(name.toLowerCase())) {
                return (att);
            }
        }

        return (null);
    }

    /**
     * Gets this header's Enumeration of attributes
     *
     * @return the attributes for this header
     */
    public Enumeration getAttributes() {
        return (attrs.elements());
    }

    /**
     * Gets the string representation of this header, excluding the
     * content of the body (if any).
     *
     * @return a String representation of this header
     */
    @Override
    public String toString() {
        // The output is the name, ": ", the value, then "; " before each attribute.
        StringBuffer ret = new StringBuffer(name);
        ret.append(HEADER_SEPARATOR);
        ret.append(value);

        for (int i = 0; i < attrs.size(); i++) {
            ret.append("; ");

            MimeHeaderAttr mha = (MimeHeaderAttr) attrs.elementAt(i);
            ret.append(mha.toString());
        }

        // fold marks the header as folded, so only the first toString of a long header is folded;
        // later calls return one long line.
        return (fold(ret.toString()));
    }

    //
    // Convenience methods
    //

    /**
     * Folds the given header string to a maximum column width
     * of 75 characters.
     *
     * @param header the non-folded header string to fold
     * @return the folded header
     */
    protected String fold(String header) {
        String left;
        String right;
        int index, count, len;

        if (!folding) {
            return (header);
        }

        // Lines longer than 75 characters are folded.
        int maxHeaderLen = 75;

        if ((header.length() > maxHeaderLen) && !folded) {
            StringBuffer buf = new StringBuffer();
            right = header;
            left = null;

            count = 0;

            index = 0;

            // The name and its colon always begin the first line; splitting starts after the
            // colon.
            index = right.indexOf(":");
            index++;

            left = right.substring(0, index);
            right = right.substring(index);

            buf.append(left);

            while (true) {
                len = maxHeaderLen;

                // This finds the last space at or before column 75 of the rest. A space at index 0
                // does not count, so text with no later space falls through to fixed-width
                // splitting.
                index = right.lastIndexOf(" ", len);

                if (index > 0) {
                    left = right.substring(0, index);
                    right = right.substring(index);

                    if (count == 0) {
                        count++;
                        buf.append(left);
                    } else {
                        buf.append(" " + left);
                    }

                    if (right.length() > maxHeaderLen) {
                        buf.append("\r\n");
                    } else {
                        buf.append("\r\n " + right);

                        break;
                    }
                } else {
                    try {
                        while (true) {
                            // no space to fold at; split at a fixed width
                            if (count == 0) {
                                // The first chunk is shortened by the name's length to keep the
                                // line at 75, e.g. "Subject:" (8) leaves 67.
                                len = maxHeaderLen - (left.length());
                            } else {
                                len = maxHeaderLen;
                            }

                            left = right.substring(0, len);
                            right = right.substring(len);

                            if (count == 0) {
                                count++;
                                buf.append(left);
                            } else {
                                buf.append(" " + left);
                            }

                            if (right.length() <= maxHeaderLen) {
                                buf.append("\r\n " + right);

                                break;
                            } else {
                                buf.append("\r\n");
                            }
                        }
                    } catch (IndexOutOfBoundsException ie) {
                        // If a split width is out of range, substring throws and the remaining
                        // text is appended whole with a trailing CRLF.
                        buf.append(right + "\r\n");
                    }

                    break;
                }
            }

            // Set once a header has been folded, so it is never folded twice.
            folded = true;

            return (buf.toString());
        }

        return (header);
    }

    /**
     * "Unfolds" the given header string according to RFC 822
     *
     * @param header the folded header string.
     * @return the unfolded header string
     */
    protected String unfold(String header) {
        StringBuffer buffer = new StringBuffer();
        // CR and LF each split a line, and empty lines are skipped. Each line is trimmed and
        // joined with one space, so "a;\r\n  b" becomes "a; b".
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
        return (buffer.toString());
    }

    /**
     * Checks if the <code>MimeHeader</code> is folding
     */
    public boolean isFolding() {
        return (folding);
    }

    /**
     * Sets the header folding. If <code>true</code>, header will
     * be folded before output
     */
    public void setFolding(boolean folding) {
        this.folding = folding;
    }

    /**
     * Returns <code>true</code> if this MIME header has a non-empty
     * name field
     */
    public boolean isValid() {
        // A header made with the no-argument constructor is not valid until it is given a name.
        return (name != null) && (name.trim().length() > 0);
    }

    /**
     * Gets the current Attribute Encoding Policy for MimeHeader objects.
     *
     * @see AttributeEncodingPolicy
     */

    public static AttributeEncodingPolicy getAttributeEncodingPolicy() {
        return (attributeEncodingPolicy);
    }

    /**
     * <p>Sets the attribute encoding policy for all MimeHeader objects. Should
     * be set to one of the following:</p>
     * <blockquote><pre>
     * AttributeEncodingPolicy.RFC2047  // Sets the attribute encoding policy to RFC 2047
     * AttributeEncodingPolicy.RFC2231  // Sets the attribute encoding policy to RFC 2231
     * </pre></blockquote>
     *
     * @see AttributeEncodingPolicy
     */

    public static void setAttributeEncodingPolicy(AttributeEncodingPolicy attributeEncodingPolicy) {
        // The policy is static, so the change applies to every MimeHeader, including ones already
        // built.
        MimeHeader.attributeEncodingPolicy = attributeEncodingPolicy;
    }

}
