package com.pelvonia.asteria.util.inet.email.mime;

/**
 * Two shared instances, so == comparison works. fromString maps anything other than exactly
 * "RFC2231" (case-sensitive) to RFC2047, and a null name throws.
 */
public class AttributeEncodingPolicy {

    public static final AttributeEncodingPolicy RFC2047 = new AttributeEncodingPolicy("RFC2047");

    public static final AttributeEncodingPolicy RFC2231 = new AttributeEncodingPolicy("RFC2231");

    private final String _myName;

    private AttributeEncodingPolicy(String name) {
        _myName = name;
    }

    @Override
    public String toString() {
        return _myName;
    }

    /**
     * Constructs a Policy based on the specified String.
     * The String must be either RFC2047 or RFC2231.
     * @param name A String equal to RFC2047|RFC2231
     * @return A Policy
     */
    public static AttributeEncodingPolicy fromString(String name) {
        // By default, return RFC2047
        return name.equals(RFC2231.toString()) ? RFC2231 : RFC2047;
    }
}
