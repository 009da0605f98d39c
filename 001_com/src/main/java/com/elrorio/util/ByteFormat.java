/*
 * Formats a byte count with a binary unit. Measurement picks the largest power of 1024 not above
 * the value's magnitude. format then divides by it and appends the unit as a literal suffix of a
 * DecimalFormat pattern.
 */
package com.elrorio.util;

import java.text.DecimalFormat;

/**
 * Format utility class for displaying byte data. 
 * DecimalFormat provides further information on pattern definitions.
 */ 
public class ByteFormat {

  public static String format(double value) {
    Measurement measurement = Measurement.valueOf(value);
    // Plain bytes get no decimals and larger units get two, so 1536 becomes "1.50 KB" in an
    // English locale.
    String pattern = measurement.factor == 1 ? "#,##0" : "#,##0.00";

    DecimalFormat format = new DecimalFormat(pattern + " " + measurement.unit);
    return format.format(value / measurement.factor);
  }

  public static String format(double value, String pattern) {
    Measurement measurement = Measurement.valueOf(value);

    DecimalFormat format = new DecimalFormat(pattern + " " + measurement.unit);
    return format.format(value / measurement.factor);
  }

  private ByteFormat() {
  }

  public enum Measurement {
    BYTE(1, "byte(s)"),
    KILOBYTE(1024, "KB"),
    MEGABYTE(1024 * 1024, "MB"),
    GIGABYTE(1024 * 1024 * 1024, "GB"),
    /**
     * The long literal makes the product long, because four 1024 factors in int arithmetic would
     * overflow.
     */
    TERABYTE(1024l * 1024 * 1024 * 1024, "TB");

    public final long factor;
    public final String unit;

    /**
     * Uses the magnitude, so -2048 maps to KILOBYTE; NaN fails every range test and maps to
     * TERABYTE.
     */
    public static Measurement valueOf(double value) {
      value = Math.abs(value);
      if (0 <= value && value < KILOBYTE.factor) {
        return BYTE;
      } else if (KILOBYTE.factor <= value && value < MEGABYTE.factor) {
        return KILOBYTE;
      } else if (MEGABYTE.factor <= value && value < GIGABYTE.factor) {
        return MEGABYTE;
      } else if (GIGABYTE.factor <= value && value < TERABYTE.factor) {
        return GIGABYTE;
      } else {
        return TERABYTE;
      }
    }

    /**
     * Divide all values in <code>values</code> by the same constant so that the
     * maximum value is in the range [0,1024). The value 1024 is determined by a unit type.
     */
    public static Measurement equalize(double[] values) {
      Measurement measurement = valueOf(max(values));
      for (int i = 0; i < values.length; i++) {
        values[i] = values[i] / measurement.factor;
      }
      return measurement;
    }

    private static double max(double[] values) {
      // Starting from Double.MIN_VALUE, the smallest positive double, makes an empty or
      // all-negative array yield BYTE. Negatives are not turned into magnitudes here, so {-5000,
      // 10} also yields BYTE.
      double max = Double.MIN_VALUE;
      for (double value : values) {
        max = Math.max(value, max);
      }
      return max;
    }

    Measurement(long factor, String unit) {
      this.factor = factor;
      this.unit = unit;
    }
  }
}
