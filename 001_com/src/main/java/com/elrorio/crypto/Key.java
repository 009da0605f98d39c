/*
 * Declares a key as a text form plus two BigInteger components.
 */
package com.elrorio.crypto;

import java.math.BigInteger;

public interface Key {


    String getKeyContents();

    BigInteger getFirst();

    BigInteger getSecond();
}
