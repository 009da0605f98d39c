/*
 * Converts a BitSet to and from a text of '0' and '1' characters in which the rightmost character
 * is bit 0.
 */
package com.pelvonia.asteria.flowengine2.schedule;

import java.util.BitSet;

public class BitSetSerializer {

  public static BitSet parse(String s) throws IllegalArgumentException {
    if(s == null || (s = s.trim()).equals("")) return new BitSet();
    BitSet b = new BitSet(s.length());
    // The string is read from right to left, so "110" sets bits 1 and 2 and leaves bit 0 clear.
    for(int i=s.length()-1, j=0; i>=0; i--, j++) {
      char c = s.charAt(i);
      if(c != '0' && c != '1'){
        throw new IllegalArgumentException("String represents no valid BitSet for this Deserializer");
      }
      if(c == '1') b.set(j);
    }
    return b;
  }
  
  public static String unparse(BitSet b) {
    // The width is size(), which is the storage capacity, so the output is padded on the left with
    // zeros.
    StringBuilder buff = new StringBuilder(b.size());
    for(int i=b.size()-1; i>=0; i--) {
      buff.append(b.get(i) ? '1' : '0');
    }
    return buff.toString();
  }

}
