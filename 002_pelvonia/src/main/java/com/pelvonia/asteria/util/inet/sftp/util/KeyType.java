/*
 * Pairs each supported SSH key identifier (_name) with a Java key algorithm name (_algorithm);
 * nameOf maps a Java name such as RSA back to its SSH identifier.
 */
package com.pelvonia.asteria.util.inet.sftp.util;

public enum KeyType {

    RSA("ssh-rsa", "RSA"),
    DSA("ssh-dss", "DSA"),
    ECDSA256("ecdsa-sha2-nistp256", "EC"),
    ECDSA384("ecdsa-sha2-nistp384", "EC"),
    ECDSA521("ecdsa-sha2-nistp521", "EC"),
    ED25519("ssh-ed25519", "EdDSA");

    public static String nameOf(String algorithm) {
        // The match is case-insensitive and the first enum in declaration order wins, so EC always
        // yields ecdsa-sha2-nistp256; an unknown name throws.
        for (KeyType keyType : values()) {
            if (keyType._algorithm.equalsIgnoreCase(algorithm)) {
                return keyType._name;
            }
        }
        throw new IllegalArgumentException("Unsupported algorithm: " + algorithm);
    }

    public final String _name;
    public final String _algorithm;

    private KeyType(String name, String algorithm) {
        _name = name;
        _algorithm = algorithm;
    }

}
