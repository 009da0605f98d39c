package com.elrorio.util;

/**
 * The {@code LittleEndianBits} class provides methods to convert between the byte
 * arrays and all primitive numeric types using little endian byte order.
 *
 * <p>All the getters use following algorithm for conversions (an example
 * converting 4 bytes on 0x12345678):
 *   <pre>{@code
 *   int n = 0x12 & 0xFF
 *   n |= (0x34 & 0xFF) << 8
 *   n |= (0x56 & 0xFF) << 16
 *   n |= (0x78 & 0xFF) << 24
 *  }</pre>
 *
 * <p>All the putters will assign bytes as follows:
 * <ul>
 *   <li>{@code result[0] = n & 0x000000FFL}
 *   <li>{@code result[1] = n & 0x0000FF00L}
 *   <li>{@code result[2] = n & 0x00FF0000L}
 *   <li>{@code result[3] = n & 0xFF000000L}
 * </ul>
 *
 */
public class LittleEndianBits implements EndianBits {

    /**
     * The class holds no state, so this one shared instance can serve every caller.
     */
    public static final EndianBits INSTANCE = new LittleEndianBits();


    @Override
    public boolean getBoolean(byte[] buffer, int off) {
        return buffer[off] != 0;
    }

    @Override
    public char getChar(byte[] buffer, int off) {
        // The 0xFF mask stops sign extension. Without it, byte 0x80 would widen to 0xFF80 and
        // overwrite the high byte.
        char value = (char)(buffer[off] & 0xFF);
        value |= (buffer[off+1] & 0xFF) << 8;
        return value;
    }

    @Override
    public short getShort(byte[] buffer, int off) {
        // The compound |= narrows the int back to short, so the second byte lands in the sign
        // position. For example, bytes {0x34, 0x12} give 0x1234.
        short value = (short) (buffer[off] & 0xFF);
        value |= (buffer[off+1] & 0xFF) << 8;
        return value;
    }

    @Override
    public int getInt(byte[] buffer, int off) {
        int value = buffer[off] & 0xFF;
        value |= (buffer[off+1] & 0xFF) << 8;
        value |= (buffer[off+2] & 0xFF) << 16;
        // A top byte of 0x80 or above makes the result negative, which is the intended
        // two's-complement value.
        value |= (buffer[off+3] & 0xFF) << 24;
        return value;
    }

    @Override
    public long getLong(byte[] buffer, int off) {
        // The mask is 0xFFL so the shifts by 32 to 56 run in long arithmetic. An int shift would
        // be taken modulo 32 and put bytes in the wrong place.
        long value = buffer[off] & 0xFFL;
        value |= (buffer[off+1] & 0xFFL) << 8;
        value |= (buffer[off+2] & 0xFFL) << 16;
        value |= (buffer[off+3] & 0xFFL) << 24;
        value |= (buffer[off+4] & 0xFFL) << 32;
        value |= (buffer[off+5] & 0xFFL) << 40;
        value |= (buffer[off+6] & 0xFFL) << 48;
        value |= (buffer[off+7] & 0xFFL) << 56;
        return value;
    }

    @Override
    public float getFloat(byte[] buffer, int off) {
        return Float.intBitsToFloat(getInt(buffer, off));
    }

    @Override
    public double getDouble(byte[] buffer, int off) {
        return Double.longBitsToDouble(getLong(buffer, off));
    }

    @Override
    public byte[] putBoolean(boolean value, byte[] buffer, int off) {
        // Only 1 or 0 is written, but getBoolean reads any nonzero byte as true.
        buffer[off] = (byte)(value ? 1 : 0);
        return buffer;
    }

    @Override
    public byte[] putChar(char value, byte[] buffer, int off) {
        buffer[off] = (byte)value;
        buffer[off + 1] = (byte)(value >>> 8);
        return buffer;
    }

    @Override
    public byte[] putShort(short value, byte[] buffer, int off) {
        buffer[off] = (byte)value;
        buffer[off + 1] = (byte)(value >>> 8);
        return buffer;
    }

    @Override
    public byte[] putInt(int value, byte[] buffer, int off) {
        // The lowest byte goes first, so 0x12345678 is written as 78 56 34 12. No bounds check is
        // made. If off+3 is past the end, the earlier bytes are already written when the exception
        // is thrown.
        buffer[off] = (byte)value;
        buffer[off + 1] = (byte)(value >>> 8);
        buffer[off + 2] = (byte)(value >>> 16);
        buffer[off + 3] = (byte)(value >>> 24);
        return buffer;
    }

    @Override
    public byte[] putLong(long value, byte[] buffer, int off) {
        buffer[off] = (byte)value;
        buffer[off + 1] = (byte)(value >>> 8);
        buffer[off + 2] = (byte)(value >>> 16);
        buffer[off + 3] = (byte)(value >>> 24);
        buffer[off + 4] = (byte)(value >>> 32);
        buffer[off + 5] = (byte)(value >>> 40);
        buffer[off + 6] = (byte)(value >>> 48);
        buffer[off + 7] = (byte)(value >>> 56);
        return buffer;
    }

    @Override
    public byte[] putFloat(float value, byte[] buffer, int off) {
        // Float.floatToIntBits collapses every NaN to one canonical bit pattern, so NaN payloads
        // are not preserved.
        return putInt(Float.floatToIntBits(value), buffer, off);
    }

    @Override
    public byte[] putDouble(double value, byte[] buffer, int off) {
        return putLong(Double.doubleToLongBits(value), buffer, off);
    }
}
