package com.elrorio.util;

/**
 * Ordering and equality use the value in bits per second, so kbitps(1) equals bitps(1000).
 */
public class BitRate implements Comparable<BitRate> {
  public final long value;
  public final Unit unit;

  public static BitRate bitps(long value) {
    return new BitRate(value, Unit.BIT_PER_SECOND);
  }

  public static BitRate kbitps(long value) {
    return new BitRate(value, Unit.KBIT_PER_SECOND);
  }

  public static BitRate mbitps(long value) {
    return new BitRate(value, Unit.MBIT_PER_SECOND);
  }

  public static BitRate gbitps(long value) {
    return new BitRate(value, Unit.GBIT_PER_SECOND);
  }

  public BitRate(long value, Unit unit) {
    this.value = value;
    // The unit must not be null. The value is not range-checked and may be negative.
    Parameters.assertNotNull(unit);
    this.unit = unit;
  }

  /**
   * Returns the bit rate converted to bit per second.
   *
   * @return the bit rate converted to bit per second
   */
  public long toBitps() {
    // Example: kbitps(5) gives 5 * 1000 = 5000 bit/s.
    return value * unit.factor;
  }

  /**
   * Compares two bit rates. As one bit rate unit may be defined as multiple of another, compares
   * both by converting to bit per second.
   */
  @Override
  public int compareTo(BitRate that) {
    long thisBitps = toBitps();
    long thatBitps = that.toBitps();
    // Uses comparisons rather than subtraction, which could overflow for longs far apart.
    return (thisBitps < thatBitps) ? -1 : (thisBitps == thatBitps) ? 0 : 1;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    BitRate that = (BitRate) o;
    // Two rates in different units are equal when their bit-per-second values match.
    return compareTo(that) == 0;
  }

  @Override
  public int hashCode() {
    long bitps = toBitps();
    return (int) (bitps ^ (bitps >>> 32));
  }

  @Override
  public String toString() {
    return "BitRate {" +
      "value=" + value +
      ", unit=" + unit +
      '}';
  }

  public enum Unit {
    BIT_PER_SECOND(1),
    KBIT_PER_SECOND(1000),
    MBIT_PER_SECOND(1000000),
    GBIT_PER_SECOND(1000000000);

    public final long factor;

    Unit(long factor) {
      this.factor = factor;
    }
  }
}
