package com.elrorio.util;

/**
 * Reads and writes primitives with the most significant byte at the lowest offset, which is
 * network byte order.
 */
public class BigEndianBits implements EndianBits {
  /**
   * Holds no state, so one shared instance serves all callers.
   */
  public static final EndianBits INSTANCE = new BigEndianBits();

  /**
   * @throws IndexOutOfBoundsException if <code>offset < 0</code> or <code>offset >= buffer.length</code>
   */
  public boolean getBoolean(byte[] buffer, int offset) {
    // Any non-zero byte reads as true, not only the 1 that putBoolean writes.
    return buffer[offset] != 0;
  }

  /**
   * @throws IndexOutOfBoundsException if <code>offset < 0</code> or <code>offset >= buffer.length - 1</code>
   */
  public char getChar(byte[] buffer, int offset) {
    // Masking with 0xff stops sign extension, so a byte such as 0x80 adds only its own 8 bits.
    // Example: bytes 0x12, 0x34 give char 0x1234.
    char d = (char) ((char) (buffer[offset] & 0xff) << 8);
    return (char) (d | ((buffer[offset + 1] & 0xff)));
  }

  /**
   * @throws IndexOutOfBoundsException if <code>offset < 0</code> or <code>offset >= buffer.length - 1</code>
   */
  public short getShort(byte[] buffer, int offset) {
    // The result takes its sign from the high byte. Example: bytes 0xFF, 0xFE give short -2.
    short d = (short) ((short) (buffer[offset] & 0xff) << 8);
    return (short) (d | ((buffer[offset + 1] & 0xff)));
  }

  /**
   * @throws IndexOutOfBoundsException if <code>offset < 0</code> or <code>offset >= buffer.length - 3</code>
   */
  public int getInt(byte[] buffer, int offset) {
    // Each byte is masked before the shift so that a negative byte cannot set bits above its own.
    // Example: 0x01, 0x02, 0x03, 0x04 give 0x01020304.
    int i = (buffer[offset] & 0xff) << 24;
    i |= (buffer[offset + 1] & 0xff) << 16;
    i |= (buffer[offset + 2] & 0xff) << 8;
    i |= (buffer[offset + 3] & 0xff);
    return i;
  }

  /**
   * @throws IndexOutOfBoundsException if <code>offset < 0</code> or <code>offset >= buffer.length - 7</code>
   */
  public long getLong(byte[] buffer, int offset) {
    // The long mask 0xFFL widens each byte before the shift. An int shift by 56 would use only the
    // low five bits of the distance and shift by 24.
    long l = (buffer[offset] & 0xFFL) << 56;
    l |= (buffer[offset + 1] & 0xFFL) << 48;
    l |= (buffer[offset + 2] & 0xFFL) << 40;
    l |= (buffer[offset + 3] & 0xFFL) << 32;
    l |= (buffer[offset + 4] & 0xFFL) << 24;
    l |= (buffer[offset + 5] & 0xFFL) << 16;
    l |= (buffer[offset + 6] & 0xFFL) << 8;
    l |= (buffer[offset + 7] & 0xFFL);
    return l;
  }

  /**
   * @throws IndexOutOfBoundsException if <code>offset < 0</code> or <code>offset >= buffer.length - 3</code>
   */
  public float getFloat(byte[] buffer, int offset) {
    // Decodes the same four bytes as getInt as IEEE 754 single-precision bits.
    return Float.intBitsToFloat(getInt(buffer, offset));
  }

  /**
   * @throws IndexOutOfBoundsException if <code>offset < 0</code> or <code>offset >= buffer.length - 7</code>
   */
  public double getDouble(byte[] buffer, int offset) {
    return Double.longBitsToDouble(getLong(buffer, offset));
  }

  /**
   * @throws IndexOutOfBoundsException if <code>offset < 0</code> or <code>offset >= buffer.length</code>
   * @throws NullPointerException if <code>buffer == null</code>
   */
  public byte[] putBoolean(boolean b, byte[] buffer, int offset) {
    buffer[offset] = (byte) (b ? 1 : 0);
    return buffer;
  }

  /**
   * @throws IndexOutOfBoundsException if <code>offset < 0</code> or <code>offset >= buffer.length - 1</code>
   * @throws NullPointerException if <code>buffer == null</code>
   */
  public byte[] putChar(char c, byte[] buffer, int offset) {
    // The cast to byte keeps only the low 8 bits of each shifted value.
    buffer[offset] = (byte) (c >>> 8);
    buffer[offset + 1] = (byte) c;
    return buffer;
  }

  /**
   * @throws IndexOutOfBoundsException if <code>offset < 0</code> or <code>offset >= buffer.length - 1</code>
   * @throws NullPointerException if <code>buffer == null</code>
   */
  public byte[] putShort(short s, byte[] buffer, int offset) {
    buffer[offset] = (byte) (s >>> 8);
    buffer[offset + 1] = (byte) s;
    return buffer;
  }

  /**
   * @throws IndexOutOfBoundsException if <code>offset < 0</code> or <code>offset >= buffer.length - 3</code>
   * @throws NullPointerException if <code>buffer == null</code>
   */
  public byte[] putInt(int i, byte[] buffer, int offset) {
    // Writes the high byte first, so 0x01020304 becomes 0x01, 0x02, 0x03, 0x04, the order getInt
    // reads back.
    buffer[offset] = (byte) (i >>> 24);
    buffer[offset + 1] = (byte) (i >>> 16);
    buffer[offset + 2] = (byte) (i >>> 8);
    buffer[offset + 3] = (byte) i;
    return buffer;
  }

  /**
   * @throws IndexOutOfBoundsException if <code>offset < 0</code> or <code>offset >= buffer.length - 7</code>
   * @throws NullPointerException if <code>buffer == null</code>
   */
  public byte[] putLong(long l, byte[] buffer, int offset) {
    buffer[offset] = (byte) (l >>> 56);
    buffer[offset + 1] = (byte) (l >>> 48);
    buffer[offset + 2] = (byte) (l >>> 40);
    buffer[offset + 3] = (byte) (l >>> 32);
    buffer[offset + 4] = (byte) (l >>> 24);
    buffer[offset + 5] = (byte) (l >>> 16);
    buffer[offset + 6] = (byte) (l >>> 8);
    buffer[offset + 7] = (byte) l;
    return buffer;
  }

  /**
   * @throws IndexOutOfBoundsException if <code>offset < 0</code> or <code>offset >= buffer.length - 3</code>
   * @throws NullPointerException if <code>buffer == null</code>
   */
  public byte[] putFloat(float f, byte[] buffer, int offset) {
    // floatToIntBits maps every NaN to one canonical pattern, so the NaN bit pattern that is
    // written may differ from the input.
    return putInt(Float.floatToIntBits(f), buffer, offset);
  }

  /**
   * @throws IndexOutOfBoundsException if <code>offset < 0</code> or <code>offset >= buffer.length - 7</code>
   * @throws NullPointerException if <code>buffer == null</code>
   */
  public byte[] putDouble(double d, byte[] buffer, int offset) {
    return putLong(Double.doubleToLongBits(d), buffer, offset);
  }
}
