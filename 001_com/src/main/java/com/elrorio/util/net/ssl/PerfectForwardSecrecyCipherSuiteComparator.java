/*
 * Orders cipher suite names so that stronger key exchange, signature and key size come first. The
 * markers in SUB_STRINGS are checked in turn: a name containing a marker sorts before one that
 * lacks it, and the first marker that tells two names apart decides. Names containing _WITH_NULL_
 * always go last.
 */
package com.elrorio.util.net.ssl;

import java.util.Comparator;

public class PerfectForwardSecrecyCipherSuiteComparator implements Comparator<String> {

    private static final String[] SUB_STRINGS = new String[] {
        "TLS_ECDHE_",
        "TLS_DHE_",
        "_RSA_",
        "_ECDSA_",
        "_DSS_",
        "_256_",
        "_128_",
        "_SHA384",
        "_SHA256",
        "_SHA"
    };

    public int compare(String s1, String s2) {
        for (String subString : SUB_STRINGS) {
            // suites with a null cipher are always ordered last
            int nullCipherResult = compareContent(s1, s2, "_WITH_NULL_");
            if (nullCipherResult != 0) {
                return -nullCipherResult;
            }
            // Example: TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 against TLS_RSA_WITH_AES_256_CBC_SHA
            // differs on the first marker, so the ECDHE suite sorts first despite its smaller key.
            int result = compareContent(s1, s2, subString);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private int compareContent(String s1, String s2, String substring) {
        boolean substringFound1 = s1.contains(substring);
        boolean substringFound2 = s2.contains(substring);
        if (substringFound1 && !substringFound2) {
            return -1;
        } else if (!substringFound1 && substringFound2) {
            return 1;
        }
        return 0;
    }

}
