/*
 * Holds one parsed DNS reply: its records in answer, authority and additional sections, plus three
 * header flags. The fields are package-private, so only code in com.elrorio.inet.dns can fill
 * them, and other code reads through the getters.
 */
package com.elrorio.inet.dns;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The records of a DNS reply, by section, and the flags of its header.
 */
public class DnsResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * These are raw Vectors, so getAnswers and the other section getters yield Enumerations of
     * Object that callers must cast.
     */
    final Vector answers = new Vector();
    final Vector authorities = new Vector();
    final Vector additional = new Vector();
    boolean authoritative;
    boolean truncated;
    boolean recursive;

    public Enumeration getAnswers() {
        return answers.elements();
    }

    public Enumeration getAuthorities() {
        return authorities.elements();
    }

    public Enumeration getAdditional() {
        return additional.elements();
    }

    public boolean isAuthoritative() {
        return authoritative;
    }

    public boolean isTruncated() {
        return truncated;
    }

    public boolean isRecursive() {
        return recursive;
    }

    public String toString() {
        return "DnsResponse {answers=" + answers + ", authorities=" + authorities + ", additional=" + additional + '}';
    }
}
