/*
 * Pairs each supported key type's name with its algorithm. The constructor takes name first, so
 * RSA has name "ssh-rsa" and algorithm "RSA".
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

public enum KeyType {
    RSA("ssh-rsa", "RSA"), DSA("ssh-dss", "DSA");

    /**
     * Matches the argument against each algorithm field ignoring case and returns that constant's
     * name, so "rsa" gives "ssh-rsa"; anything else, including null, throws
     * IllegalArgumentException.
     */
    public static String nameOf(String algorithm) {
        for (KeyType keyType : values())
            if (keyType.algorithm.equalsIgnoreCase(algorithm))
                return keyType.name;
        throw new IllegalArgumentException("Unsupported algorithm: " + algorithm);
    }

    public final String name;
    public final String algorithm;

    KeyType(String name, String algorithm) {
        this.name = name;
        this.algorithm = algorithm;
    }

}
