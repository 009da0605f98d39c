/*
 * Computes an MD5 digest, or an HMAC-MD5 digest when a key is given, entirely inside the
 * constructor, so a caller reads the 32-character lowercase hex result afterwards through getHash
 * or toString. Each digest pass calls initialize, which pads the input and loads the chaining
 * values and the little-endian word array, then seed, which feeds every 64-byte block through the
 * four round methods. Both steps work on the same instance fields. The keyed constructors chain
 * several passes over those fields and turn an intermediate hex digest back into bytes with
 * fromHexString. getHash always reports the last pass.
 */
package com.elrorio.inet.util;

/*
 * MD5: Implementation of the RSA Data Security, Inc. MD5 Message-Digest Algorithm.
 * Also supports HMAC_MD5 hashes for String and byte[] inputs and keys.
 */
public class MD5 {
  /**
   * Running chaining values A to D. After seed they hold the digest, which toString reads in the
   * order A, B, C, D.
   */
  int hashA;
  int hashB;
  int hashC;
  int hashD;
  /**
   * Padded message as 32-bit little-endian words. After initialize, numwords is always a multiple
   * of 16, with one block per 16 words.
   */
  int[] words;
  int numwords;

  //hmac_md5
  byte ipad = (byte) 0x36;
  byte opad = 0x5c;
  /**
   * Work buffers for the keyed constructors: the padded key, the inner input (key^ipad followed by
   * the message), the 16-byte inner digest, and the 80-byte outer input (key^opad followed by that
   * digest).
   */
  byte[] keyBytearray;
  byte[] valueBytearray;
  byte[] keyXorIpad;
  byte[] byteHashKeyXorIpad;
  byte[] keyXorOpad;


  /**
   * Keeps only the low 8 bits of each char, so characters above U+00FF are cut down, e.g. U+0141
   * becomes byte 0x41.
   */
  public MD5(String s) {
    byte[] bytearray = new byte[s.length()];
    for (int i = 0; i < s.length(); i++) {
      bytearray[i] = (byte) (s.charAt(i) & 0x000000FF);
    }
    initialize(bytearray);
    seed();
  }

  public MD5(byte[] bytearray) {
    initialize(bytearray);
    seed();
  }


  /**
   * HMAC-MD5 over string inputs, with each char cut to its low byte. A null key gives the plain
   * MD5 of the value instead.
   */
  public MD5(String value, String keyvalue) {
    valueBytearray = new byte[value.length()];
    keyXorIpad = new byte[64 + value.length()];

    for (int i = 0; i < value.length(); i++) {
      valueBytearray[i] = (byte) (value.charAt(i) & 0x000000FF);
    }
    if (keyvalue == null) {
      initialize(valueBytearray);
      seed();
      return;
    }

    // The buffer is at least 64 bytes long, but only its first 64 bytes feed the pads.
    keyBytearray = new byte[(keyvalue.length() > 64 ? keyvalue.length() : 64)];
    // A key over 64 bytes is first replaced by its 16-byte MD5 digest. This pass uses the shared
    // hash fields, and the inner pass then resets them.
    if (keyvalue.length() > 64) {
      for (int i = 0; i < keyvalue.length(); i++) {
        keyBytearray[i] = (byte) (keyvalue.charAt(i) & 0x000000FF);
      }

      initialize(keyBytearray);
      seed();
      byte temp[] = fromHexString(getHash());
      for (int i = 0; i < temp.length; i++) {
        keyBytearray[i] = temp[i];
      }
    } else {
      for (int i = 0; i < keyvalue.length(); i++) {
        keyBytearray[i] = (byte) (keyvalue.charAt(i) & 0x000000FF);
      }
    }
    // Zero-fills the key up to 64 bytes. The fill starts at 16 when the key was hashed, otherwise
    // at the key length, e.g. a 5-byte key leaves bytes 5 to 63 zero.
    for (int i = (keyvalue.length() > 64 ? 16 : keyvalue.length()); i < 64; i++) {
      keyBytearray[i] = 0;
    }

    for (int i = 0; i < 64; i++) {
      keyXorIpad[i] = (byte) (keyBytearray[i] ^ ipad);
    }
    for (int i = 64, j = 0; j < valueBytearray.length; j++, i++) {
      keyXorIpad[i] = valueBytearray[j];
    }

    // Inner hash. Its hex string is parsed back into 16 raw bytes so it can be appended to the
    // outer input.
    initialize(keyXorIpad);
    seed();

    byteHashKeyXorIpad = new byte[16];
    byteHashKeyXorIpad = fromHexString(getHash());
    keyXorOpad = new byte[80];

    // Outer input is 64 bytes of key^opad followed by the 16-byte inner digest, 80 bytes in all.
    // It is hashed last, so getHash returns the HMAC.
    for (int i = 0; i < 64; i++) {
      keyXorOpad[i] = (byte) (keyBytearray[i] ^ opad);
    }
    for (int i = 64, j = 0; i < 80; i++, j++) {
      keyXorOpad[i] = byteHashKeyXorIpad[j];
    }

    initialize(keyXorOpad);
    seed();
  }

  /**
   * Same HMAC steps for raw bytes. A null or zero-length key gives the plain MD5 of the data, and
   * key bytes are copied unchanged because masking with 0xFF and casting back keeps the value.
   */
  public MD5(byte[] bytearray, byte[] keyvalue) {
    valueBytearray = new byte[bytearray.length];
    keyXorIpad = new byte[64 + bytearray.length];

    if (keyvalue == null) {
      initialize(bytearray);
      seed();
      return;
    }
    if (keyvalue.length == 0) {
      initialize(bytearray);
      seed();
      return;
    }


    keyBytearray = new byte[(keyvalue.length > 64 ? keyvalue.length : 64)];
    // An over-long key is hashed straight from the caller's array, leaving its 16-byte digest at
    // the front of keyBytearray.
    if (keyvalue.length > 64) {

      initialize(keyvalue);
      seed();
      byte temp[] = fromHexString(getHash());
      for (int i = 0; i < temp.length; i++) {
        keyBytearray[i] = temp[i];
      }
    } else {
      for (int i = 0; i < keyvalue.length; i++) {
        keyBytearray[i] = (byte) (keyvalue[i] & 0x000000FF);
      }
    }
    for (int i = (keyvalue.length > 64 ? 16 : keyvalue.length); i < 64; i++) {
      keyBytearray[i] = 0;
    }

    for (int i = 0; i < 64; i++) {
      keyXorIpad[i] = (byte) (keyBytearray[i] ^ ipad);
    }
    for (int i = 64, j = 0; j < bytearray.length; j++, i++) {
      keyXorIpad[i] = bytearray[j];
    }

    initialize(keyXorIpad);
    seed();

    byteHashKeyXorIpad = new byte[16];
    byteHashKeyXorIpad = fromHexString(getHash());
    keyXorOpad = new byte[80];

    for (int i = 0; i < 64; i++) {
      keyXorOpad[i] = (byte) (keyBytearray[i] ^ opad);
    }
    for (int i = 64, j = 0; i < 80; i++, j++) {
      keyXorOpad[i] = byteHashKeyXorIpad[j];
    }

    initialize(keyXorOpad);
    seed();
  }

  /**
   * Parses two hex digits per byte, high nibble first, e.g. "a1ff" gives {0xA1, 0xFF}. An odd
   * length or a non-hex digit throws IllegalArgumentException.
   */
  public byte[] fromHexString(String s) {
    int stringLength = s.length();
    if ((stringLength & 0x1) != 0) {
      throw new IllegalArgumentException("fromHexString requires an even number of hex characters");
    }
    byte[] b = new byte[stringLength / 2];

    for (int i = 0, j = 0; i < stringLength; i += 2, j++) {
      int high = charToNibble(s.charAt(i));
      int low = charToNibble(s.charAt(i + 1));
      b[j] = (byte) ((high << 4) | low);
    }
    return b;
  }

  /**
   * Accepts digits and both letter cases, so "AB" and "ab" give the same nibbles.
   */
  private static int charToNibble(char c) {
    if ('0' <= c && c <= '9') {
      return c - '0';
    } else if ('a' <= c && c <= 'f') {
      return c - 'a' + 0xa;
    } else if ('A' <= c && c <= 'F') {
      return c - 'A' + 0xa;
    } else {
      throw new IllegalArgumentException("Invalid hex character: " + c);
    }
  }

  /**
   * Bitwise choice: takes b's bit where a has a 1 and c's bit where a has a 0.
   */
  private static int funcF(int a, int b, int c) {
    return (a & b) | (~a & c);
  }

  /**
   * Choice keyed on c: takes a's bit where c is 1 and b's bit where c is 0.
   */
  private static int funcG(int a, int b, int c) {
    return (a & c) | (b & ~c);
  }

  /**
   * Bitwise parity of the three inputs.
   */
  private static int funcH(int a, int b, int c) {
    return a ^ b ^ c;
  }

  private static int funcI(int a, int b, int c) {
    return b ^ (a | ~c);
  }

  /**
   * Sixteen steps over the words at blockNumber*16 + k, updating A, D, C, B in turn with rotations
   * of 7, 12, 17 and 22, then adding the next register. A constant written as a subtraction wraps
   * in 32-bit arithmetic, so it equals adding 2^32 minus that value.
   */
  private void round1(int blockNumber) {
    hashA = rotintlft((hashA + funcF(hashB, hashC, hashD) + words[0 + blockNumber * 16] - 0x28955B88), 7) + hashB;
    hashD = rotintlft((hashD + funcF(hashA, hashB, hashC) + words[1 + blockNumber * 16] - 0x173848AA), 12) + hashA;
    hashC = rotintlft((hashC + funcF(hashD, hashA, hashB) + words[2 + blockNumber * 16] + 0x242070DB), 17) + hashD;
    hashB = rotintlft((hashB + funcF(hashC, hashD, hashA) + words[3 + blockNumber * 16] - 0x3E423112), 22) + hashC;
    hashA = rotintlft((hashA + funcF(hashB, hashC, hashD) + words[4 + blockNumber * 16] - 0x0A83F051), 7) + hashB;
    hashD = rotintlft((hashD + funcF(hashA, hashB, hashC) + words[5 + blockNumber * 16] + 0x4787C62A), 12) + hashA;
    hashC = rotintlft((hashC + funcF(hashD, hashA, hashB) + words[6 + blockNumber * 16] - 0x57CFB9ED), 17) + hashD;
    hashB = rotintlft((hashB + funcF(hashC, hashD, hashA) + words[7 + blockNumber * 16] - 0x02B96AFF), 22) + hashC;
    hashA = rotintlft((hashA + funcF(hashB, hashC, hashD) + words[8 + blockNumber * 16] + 0x698098D8), 7) + hashB;
    hashD = rotintlft((hashD + funcF(hashA, hashB, hashC) + words[9 + blockNumber * 16] - 0x74BB0851), 12) + hashA;
    hashC = rotintlft((hashC + funcF(hashD, hashA, hashB) + words[10 + blockNumber * 16] - 0x0000A44F), 17) + hashD;
    hashB = rotintlft((hashB + funcF(hashC, hashD, hashA) + words[11 + blockNumber * 16] - 0x76A32842), 22) + hashC;
    hashA = rotintlft((hashA + funcF(hashB, hashC, hashD) + words[12 + blockNumber * 16] + 0x6B901122), 7) + hashB;
    hashD = rotintlft((hashD + funcF(hashA, hashB, hashC) + words[13 + blockNumber * 16] - 0x02678E6D), 12) + hashA;
    hashC = rotintlft((hashC + funcF(hashD, hashA, hashB) + words[14 + blockNumber * 16] - 0x5986BC72), 17) + hashD;
    hashB = rotintlft((hashB + funcF(hashC, hashD, hashA) + words[15 + blockNumber * 16] + 0x49B40821), 22) + hashC;
  }

  /**
   * Word index starts at 1 and steps by 5 modulo 16 (1, 6, 11, 0, ...), with rotations of 5, 9, 14
   * and 20.
   */
  private void round2(int blockNumber) {
    hashA = rotintlft((hashA + funcG(hashB, hashC, hashD) + words[1 + blockNumber * 16] - 0x09E1DA9E), 5) + hashB;
    hashD = rotintlft((hashD + funcG(hashA, hashB, hashC) + words[6 + blockNumber * 16] - 0x3FBF4CC0), 9) + hashA;
    hashC = rotintlft((hashC + funcG(hashD, hashA, hashB) + words[11 + blockNumber * 16] + 0x265E5A51), 14) + hashD;
    hashB = rotintlft((hashB + funcG(hashC, hashD, hashA) + words[0 + blockNumber * 16] - 0x16493856), 20) + hashC;
    hashA = rotintlft((hashA + funcG(hashB, hashC, hashD) + words[5 + blockNumber * 16] - 0x29D0EFA3), 5) + hashB;
    hashD = rotintlft((hashD + funcG(hashA, hashB, hashC) + words[10 + blockNumber * 16] + 0x02441453), 9) + hashA;
    hashC = rotintlft((hashC + funcG(hashD, hashA, hashB) + words[15 + blockNumber * 16] - 0x275E197F), 14) + hashD;
    hashB = rotintlft((hashB + funcG(hashC, hashD, hashA) + words[4 + blockNumber * 16] - 0x182C0438), 20) + hashC;
    hashA = rotintlft((hashA + funcG(hashB, hashC, hashD) + words[9 + blockNumber * 16] + 0x21E1CDE6), 5) + hashB;
    hashD = rotintlft((hashD + funcG(hashA, hashB, hashC) + words[14 + blockNumber * 16] - 0x3CC8F82A), 9) + hashA;
    hashC = rotintlft((hashC + funcG(hashD, hashA, hashB) + words[3 + blockNumber * 16] - 0x0B2AF279), 14) + hashD;
    hashB = rotintlft((hashB + funcG(hashC, hashD, hashA) + words[8 + blockNumber * 16] + 0x455A14ED), 20) + hashC;
    hashA = rotintlft((hashA + funcG(hashB, hashC, hashD) + words[13 + blockNumber * 16] - 0x561C16FB), 5) + hashB;
    hashD = rotintlft((hashD + funcG(hashA, hashB, hashC) + words[2 + blockNumber * 16] - 0x03105C08), 9) + hashA;
    hashC = rotintlft((hashC + funcG(hashD, hashA, hashB) + words[7 + blockNumber * 16] + 0x676F02D9), 14) + hashD;
    hashB = rotintlft((hashB + funcG(hashC, hashD, hashA) + words[12 + blockNumber * 16] - 0x72D5B376), 20) + hashC;
  }

  /**
   * Word index starts at 5 and steps by 3 modulo 16 (5, 8, 11, 14, 1, ...), with rotations of 4,
   * 11, 16 and 23.
   */
  private void round3(int blockNumber) {
    hashA = rotintlft((hashA + funcH(hashB, hashC, hashD) + words[5 + blockNumber * 16] - 0x0005C6BE), 4) + hashB;
    hashD = rotintlft((hashD + funcH(hashA, hashB, hashC) + words[8 + blockNumber * 16] - 0x788E097F), 11) + hashA;
    hashC = rotintlft((hashC + funcH(hashD, hashA, hashB) + words[11 + blockNumber * 16] + 0x6D9D6122), 16) + hashD;
    hashB = rotintlft((hashB + funcH(hashC, hashD, hashA) + words[14 + blockNumber * 16] - 0x021AC7F4), 23) + hashC;
    hashA = rotintlft((hashA + funcH(hashB, hashC, hashD) + words[1 + blockNumber * 16] - 0x5B4115BC), 4) + hashB;
    hashD = rotintlft((hashD + funcH(hashA, hashB, hashC) + words[4 + blockNumber * 16] + 0x4BDECFA9), 11) + hashA;
    hashC = rotintlft((hashC + funcH(hashD, hashA, hashB) + words[7 + blockNumber * 16] - 0x0944B4A0), 16) + hashD;
    hashB = rotintlft((hashB + funcH(hashC, hashD, hashA) + words[10 + blockNumber * 16] - 0x41404390), 23) + hashC;
    hashA = rotintlft((hashA + funcH(hashB, hashC, hashD) + words[13 + blockNumber * 16] + 0x289B7EC6), 4) + hashB;
    hashD = rotintlft((hashD + funcH(hashA, hashB, hashC) + words[0 + blockNumber * 16] - 0x155ED806), 11) + hashA;
    hashC = rotintlft((hashC + funcH(hashD, hashA, hashB) + words[3 + blockNumber * 16] - 0x2B10CF7B), 16) + hashD;
    hashB = rotintlft((hashB + funcH(hashC, hashD, hashA) + words[6 + blockNumber * 16] + 0x04881D05), 23) + hashC;
    hashA = rotintlft((hashA + funcH(hashB, hashC, hashD) + words[9 + blockNumber * 16] - 0x262B2FC7), 4) + hashB;
    hashD = rotintlft((hashD + funcH(hashA, hashB, hashC) + words[12 + blockNumber * 16] - 0x1924661B), 11) + hashA;
    hashC = rotintlft((hashC + funcH(hashD, hashA, hashB) + words[15 + blockNumber * 16] + 0x1FA27CF8), 16) + hashD;
    hashB = rotintlft((hashB + funcH(hashC, hashD, hashA) + words[2 + blockNumber * 16] - 0x3B53A99B), 23) + hashC;
  }

  /**
   * Word index starts at 0 and steps by 7 modulo 16 (0, 7, 14, 5, ...), with rotations of 6, 10,
   * 15 and 21.
   */
  private void round4(int blockNumber) {
    hashA = rotintlft((hashA + funcI(hashB, hashC, hashD) + words[0 + blockNumber * 16] - 0x0BD6DDBC), 6) + hashB;
    hashD = rotintlft((hashD + funcI(hashA, hashB, hashC) + words[7 + blockNumber * 16] + 0x432AFF97), 10) + hashA;
    hashC = rotintlft((hashC + funcI(hashD, hashA, hashB) + words[14 + blockNumber * 16] - 0x546BDC59), 15) + hashD;
    hashB = rotintlft((hashB + funcI(hashC, hashD, hashA) + words[5 + blockNumber * 16] - 0x036C5FC7), 21) + hashC;
    hashA = rotintlft((hashA + funcI(hashB, hashC, hashD) + words[12 + blockNumber * 16] + 0x655B59C3), 6) + hashB;
    hashD = rotintlft((hashD + funcI(hashA, hashB, hashC) + words[3 + blockNumber * 16] - 0x70F3336E), 10) + hashA;
    hashC = rotintlft((hashC + funcI(hashD, hashA, hashB) + words[10 + blockNumber * 16] - 0x00100B83), 15) + hashD;
    hashB = rotintlft((hashB + funcI(hashC, hashD, hashA) + words[1 + blockNumber * 16] - 0x7A7BA22F), 21) + hashC;
    hashA = rotintlft((hashA + funcI(hashB, hashC, hashD) + words[8 + blockNumber * 16] + 0x6FA87E4F), 6) + hashB;
    hashD = rotintlft((hashD + funcI(hashA, hashB, hashC) + words[15 + blockNumber * 16] - 0x01D31920), 10) + hashA;
    hashC = rotintlft((hashC + funcI(hashD, hashA, hashB) + words[6 + blockNumber * 16] - 0x5CFEBCEC), 15) + hashD;
    hashB = rotintlft((hashB + funcI(hashC, hashD, hashA) + words[13 + blockNumber * 16] + 0x4E0811A1), 21) + hashC;
    hashA = rotintlft((hashA + funcI(hashB, hashC, hashD) + words[4 + blockNumber * 16] - 0x08AC817E), 6) + hashB;
    hashD = rotintlft((hashD + funcI(hashA, hashB, hashC) + words[11 + blockNumber * 16] - 0x42C50DCB), 10) + hashA;
    hashC = rotintlft((hashC + funcI(hashD, hashA, hashB) + words[2 + blockNumber * 16] + 0x2AD7D2BB), 15) + hashD;
    hashB = rotintlft((hashB + funcI(hashC, hashD, hashA) + words[9 + blockNumber * 16] - 0x14792C6F), 21) + hashC;
  }

  /**
   * Pads the input to a multiple of 64 bytes: a 0x80 byte, then zeros, then the bit length. For
   * example, 3 bytes give extraBytes 3, totalLength 61 and finalLength 64, while 60 bytes give
   * extraBytes 60, totalLength 68 and finalLength 128.
   */
  private void initialize(byte[] bytearray) {
    long bitlength = bytearray.length * 8;

    int extraBytes = bytearray.length % 64;
    int totalLength;
    // Fewer than 56 leftover bytes leave room in the same block for the marker and the 8-byte
    // length. With 56 or more, a further block is needed.
    if (extraBytes < 56) {
      totalLength = 64 - extraBytes;
    } else {
      totalLength = 64 - extraBytes + 64;
    }
    int finalLength = bytearray.length + totalLength;
    byte[] finalarray = new byte[finalLength];

    for (int i = 0; i < bytearray.length; i++) {
      finalarray[i] = bytearray[i];
    }
    // Bytes between this marker and the length field stay zero, since a new Java array starts
    // zeroed.
    finalarray[bytearray.length] = (byte) 0x80;

    for (int i = finalarray.length + 1; i < finalLength - 8; i++) {
      finalarray[i] = 0x00;
    }
    // Writes the bit length low byte first into the last 8 bytes, e.g. 24 for a 3-byte input.
    for (int i = 0; i < 8; i++) {
      finalarray[(finalLength - 8) + i] = (byte) (bitlength & 0xFF);
      bitlength >>= 8;
    }
    // Standard MD5 initial chaining values. Resetting them here lets one instance run several
    // digest passes in sequence.
    hashA = 0x67452301;
    hashB = 0xEFCDAB89;
    hashC = 0x98BADCFE;
    hashD = 0x10325476;

    numwords = finalLength / 4;
    words = new int[numwords];

    // Packs each group of 4 bytes little-endian, e.g. bytes 01 02 03 04 become 0x04030201.
    for (int i = 0; i < finalLength; i += 4) {
      words[i / 4] = (finalarray[i] & 0xFF) + ((finalarray[i + 1] & 0xFF) << 8) + ((finalarray[i + 2] & 0xFF) << 16) + ((finalarray[i + 3] & 0xFF) << 24);
    }
  }

  public String toString() {
    return tohex(hashA) + tohex(hashB) + tohex(hashC) + tohex(hashD);
  }

  public String getHash() {
    return toString();
  }

  /**
   * Compresses each 16-word block: saves A to D, runs the four rounds, then adds the saved values
   * back modulo 2^32. numwords / 16 is the block count, e.g. 32 words give two blocks.
   */
  private void seed() {
    for (int i = 0; i < numwords / 16; i++) {
      int oldA = hashA;
      int oldB = hashB;
      int oldC = hashC;
      int oldD = hashD;

      round1(i);
      round2(i);
      round3(i);
      round4(i);

      hashA += oldA;
      hashB += oldB;
      hashC += oldC;
      hashD += oldD;
    }
  }

  /**
   * 32-bit left rotation, where the unsigned shift keeps sign bits from filling in. Callers pass
   * only shifts from 4 to 23.
   */
  private static int rotintlft(int val, int numbits) {
    return ((val << numbits) | (val >>> (32 - numbits)));
  }

  /**
   * Emits the low byte first, high nibble before low nibble, in lowercase, e.g. 0x12345678 becomes
   * "78563412".
   */
  private static String tohex(int i) {
    String hexform = "";
    for (int j = 0; j < 4; j++) {
      hexform += Integer.toString((i >> 4) & 0xF, 16)
                 + Integer.toString(i & 0xF, 16);
      i >>= 8;
    }
    return hexform;
  }
}
