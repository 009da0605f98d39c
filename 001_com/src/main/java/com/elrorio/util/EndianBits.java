package com.elrorio.util;

/**
 * Reads and writes primitives into byte arrays in one byte order; see {@link BigEndianBits} and
 * {@link LittleEndianBits}.
 */
public interface EndianBits {
    boolean getBoolean(byte[] buffer, int offset);
    char getChar(byte[] buffer, int offset);
    short getShort(byte[] buffer, int offset);
    int getInt(byte[] buffer, int offset);
    long getLong(byte[] buffer, int offset);
    float getFloat(byte[] buffer, int offset);
    double getDouble(byte[] buffer, int offset);
    byte[] putBoolean(boolean b, byte[] buffer, int offset);
    byte[] putChar(char c, byte[] buffer, int offset);
    byte[] putShort(short s, byte[] buffer, int offset);
    byte[] putInt(int i, byte[] buffer, int offset);
    byte[] putLong(long l, byte[] buffer, int offset);
    byte[] putFloat(float f, byte[] buffer, int offset);
    byte[] putDouble(double d, byte[] buffer, int offset);
}
