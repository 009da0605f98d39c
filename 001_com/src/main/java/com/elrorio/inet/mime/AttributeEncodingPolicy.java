package com.elrorio.inet.mime;

/**
 * <p>This enumeration is used to determine the type of encoding to apply to
 * header attributes for message headers with non-US-ASCII character sets.</p>
 *
 *
 */
public class AttributeEncodingPolicy {

    /**
     * RFC 2047 MIME headers encoding policy
     */
    public final static AttributeEncodingPolicy RFC2047 = new AttributeEncodingPolicy("RFC2047");

    /**
     * RFC 2231 MIME headers encoding policy
     */
    public final static AttributeEncodingPolicy RFC2231 = new AttributeEncodingPolicy("RFC2231");

    /**
     * The constructor is private, so only the two constants exist and instances can be compared
     * with ==.
     */
    private final String myName;

    private AttributeEncodingPolicy(final String name) {
        this.myName = name;
    }

    @Override public String toString() {
        return myName;
    }

    /**
     * <p>Returns the policy with the given name; any name other than
     * RFC2231 yields RFC2047.</p>
     *
     * @param name a {@link java.lang.String} object.
     * @return a AttributeEncodingPolicy object.
     */
    public static AttributeEncodingPolicy fromString(final String name) {
        // The match is exact and case-sensitive, so "rfc2231" yields RFC2047; a null name throws
        // NullPointerException.
        if (name.equals(RFC2231.toString())) {
            return RFC2231;
        }
        return RFC2047;
    }


}
