/*
 * Pairs an algorithm name with digest bytes, both required non-null. The array is stored as
 * passed, not copied, and toString prints its elements through Arrays.toString.
 */
package com.elrorio.inet.sftp;

import com.elrorio.util.Parameters;

import java.util.Arrays;

public class HashInfo {

    public final String algorithmName;
    public final byte[] hash;

    public HashInfo(String algorithmName, byte[] hash) {
        Parameters.assertNotNull(algorithmName);
        this.algorithmName = algorithmName;
        Parameters.assertNotNull(hash);
        this.hash = hash;
    }

    @Override
    public String toString() {
        return "HashInfo {" +
                "algorithmName='" + algorithmName + '\'' +
                ", hash=" + Arrays.toString(hash) +
                '}';
    }
}
