/*
 * Converts between decimal strings and two fixed-point byte layouts: zoned decimal, with one digit
 * per byte and the sign in the last byte, and packed decimal, with two digits per byte and the
 * sign in the last low nibble. Decoders check every nibble, build a digit string, insert the point
 * nFracts digits from the right and prefix a minus. Encoders round the input half-up to nFracts
 * places with BigDecimal, walk its plain string while skipping the point, and write the sign last.
 * The short overloads fix the options: decoders accept unsigned data and encoders always write a
 * sign.
 */
package com.pelvonia.asteria.util.number;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BCDUtil {
	/**
	 * Sign styles. EBCDIC uses zone 0xF0 for digits and the other two use 0x30. EBCDIC and ASCII
	 * mark the sign with zone 0xC0 or 0xD0 in the last byte, while the compatible style writes the
	 * last digit as a letter or brace.
	 */
	public static final int ZONE_EBCDIC = 0;
	public static final int ZONE_ASCII = 1;
	public static final int ZONE_EBCDIC_COMPATIBLE = 2;

	public static String toPlainString(BigDecimal bigdecimal) {
		return bigdecimal.toPlainString();
	}

	public static String ZonedDecimalToString(byte[] value, int start, int length, int nFracts) throws NumberFormatException {
		return ZonedDecimalToString(value, start, length, nFracts, true, ZONE_EBCDIC);
	}

	/**
	 * Decodes length bytes from start. Example with EBCDIC, bytes F1 F2 D3 and nFracts 1: the
	 * digits give "123", the point makes "12.3" and the D zone gives "-12.3". When nFracts equals
	 * length, the result starts with the point, as in ".123".
	 */
	public static String ZonedDecimalToString(byte[] value, int start, int length, int nFracts, boolean allowUnsigned, int signStyle) throws NumberFormatException {
		if (length <= 0 || start + length > value.length ||
			length < nFracts || nFracts < 0)
		{
			throw new NumberFormatException();
		}

		StringBuilder sb = new StringBuilder();
		boolean minus = false;
		for (int i = 0; i < length; ++i) {
			int zone = value[start + i] & 0xf0;
			int n;

			// Every byte but the last must carry the plain digit zone for the style, so a sign
			// zone there is rejected.
			if (i < length - 1) {
				if (signStyle == ZONE_EBCDIC) {
					if (zone != 0xf0) {
						throw new NumberFormatException();
					}
				} else {
					if (zone != 0x30) {
						throw new NumberFormatException();
					}
				}
				n = value[start + i] & 0x0f;
			} else {
				// In the last byte, zone 0xD0 means negative and 0xC0 positive. The plain digit
				// zone is accepted only when allowUnsigned is set.
				if (signStyle == ZONE_EBCDIC) {
					if (zone == 0xd0) {
						minus = true;
					} else if (zone != 0xc0 && (!allowUnsigned || zone != 0xf0)) {
						throw new NumberFormatException();
					}
					n = value[start + i] & 0x0f;
				} else if (signStyle == ZONE_ASCII) {
					if (zone == 0xd0) {
						minus = true;
					} else if (zone != 0xc0 && (!allowUnsigned || zone != 0x30)) {
						throw new NumberFormatException();
					}
					n = value[start + i] & 0x0f;
				} else {
					// The compatible style reads the whole byte as a character. '}' and 'J' to 'R'
					// are negative 0 to 9, and '{' and 'A' to 'I' are positive 0 to 9, so 'L'
					// decodes as digit 3 and sets minus.
					char c = (char) (value[start + i] & 0xff);
					if (c == '}' || ('J' <= c && c <= 'R')) {
						minus = true;
						n = (c == '}') ? 0 : c - 'J' + 1;
					} else if (c == '{' || ('A' <= c && c <= 'I')) {
						n = (c == '{') ? 0 : c - 'A' + 1;
					} else {
						if (!allowUnsigned || zone != 0x30) {
							throw new NumberFormatException();
						}
						n = value[start + i] & 0x0f;
					}
				}
			}

			// The zone checks let nibbles A to F through, so the digit range is checked
			// separately.
			if (n > 9) {
				throw new NumberFormatException();
			}
			sb.append((char) ('0' + n));
		}
		if (nFracts > 0) {
			sb.insert(sb.length() - nFracts, '.');
		}
		if (minus) {
			sb.insert(0, '-');
		}
		return sb.toString();
	}

	public static byte[] StringToZonedDecimal(String strValue, int nFracts) throws NumberFormatException {
		return StringToZonedDecimal(strValue, nFracts, false, ZONE_EBCDIC);
	}

	/**
	 * Example with EBCDIC: "-12.34" with nFracts 1 rounds half-up to -12.3, the plain string
	 * yields F1 F2 F3, and the signed last byte becomes D3.
	 */
	public static byte[] StringToZonedDecimal(String strValue, int nFracts, boolean allowUnsigned, int signStyle) throws NumberFormatException {
		BigDecimal bd;
		// The ASCII and compatible styles both use the 0x30 digit zone; only their last byte
		// differs.
		int zone = (signStyle == ZONE_EBCDIC) ? 0xf0 : 0x30;

		try {
			// Setting the scale to nFracts makes the plain string carry that many fraction digits,
			// so the byte count below is the integer digits plus nFracts.
			bd = (new BigDecimal(strValue)).setScale(nFracts, RoundingMode.HALF_UP);
		} catch (NumberFormatException nfe) {
			// Parse and rounding failures are both rethrown as NumberFormatException carrying the
			// input text.
			throw new NumberFormatException(strValue);
		} catch (ArithmeticException ae) {
			throw new NumberFormatException(strValue);
		}

		strValue = toPlainString(bd);
		boolean minus = false;
		int i = 0, len = strValue.length();
		if (i < len && strValue.charAt(0) == '-') {
			minus = true;
			++i;
		}
		int point = strValue.indexOf('.', i);
		if (point == -1) {
			point = len;
		}
		if (i >= point) {
			throw new NumberFormatException(strValue);
		}

		// A negative value is always signed. A positive one gets a sign unless allowUnsigned is
		// set, in which case its last byte keeps the plain digit zone.
		boolean withSign = minus ? true : !allowUnsigned;
		byte[] value = new byte[(point - i) + nFracts];

		int j = 0;
		for (; i < len && j < value.length; ++i) {
			if (i != point) {
				char c = strValue.charAt(i);
				if (c < '0' || c > '9') {
					throw new NumberFormatException(strValue);
				}
				value[j++] = (byte) (zone + (c - '0'));
			}
		}
		// Fills any positions the string did not reach with zero digits.
		while (j < value.length) {
			value[j++] = (byte) zone;
			++i;
		}

		if (withSign) {
			int n = value[value.length - 1] & 0x0f;
			if (signStyle == ZONE_EBCDIC_COMPATIBLE) {
				// Digit 0 maps to a brace and 1 to 9 map to 'A'..'I' or 'J'..'R'; for example,
				// negative 3 becomes 'J' + 2, which is 'L'.
				value[value.length - 1] = (byte) ((n == 0) ? (minus ? '}' : '{') : (minus ? 'J' + (n - 1) : 'A' + (n - 1)));
			} else {
				value[value.length - 1] = (byte) (((minus) ? 0xd0 : 0xc0) + n);
			}
		}

		return value;
	}

	public static String PackedDecimalToString(byte[] value, int start, int length, int nFracts) throws NumberFormatException {
		return PackedDecimalToString(value, start, length, nFracts, true, false);
	}

	/**
	 * With informat, A, C, E and F in the last low nibble are positive and B and D are negative;
	 * otherwise only C and D count. Any other nibble means unsigned. Example: bytes 12 3C with
	 * nFracts 1 give "12.3", and 12 3D gives "-12.3".
	 */
	public static String PackedDecimalToString(byte[] value, int start, int length, int nFracts, boolean allowUnsigned, boolean informat) throws NumberFormatException {
		if (length <= 0 || start + length	> value.length ||
			nFracts < 0)
		{
			throw new NumberFormatException();
		}

		int sign = value[start + length - 1] & 0x0f;
		if (!informat) {
			if (sign == 0x0c) {
				sign = 1;
			} else if (sign == 0x0d) {
				sign = -1;
			} else {
				sign = 0;
			}
		} else {
			if (sign == 0x0a || sign == 0x0c || sign == 0x0e || sign == 0x0f) {
				sign = 1;
			} else if (sign == 0x0b || sign == 0x0d) {
				sign = -1;
			} else {
				sign = 0;
			}
		}

		// With no recognised sign, the last low nibble is read as a digit below, so such data is
		// refused unless allowUnsigned is set.
		if (sign == 0 && !allowUnsigned) {
			throw new NumberFormatException("missing sign nibble");
		}

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; ++i) {
			int n = (value[start + i] & 0xf0) >> 4;
			if (n > 9) {
				throw new NumberFormatException();
			}
			sb.append((char) ('0' + n));

			// A signed value yields 2*length-1 digits and an unsigned one yields 2*length, because
			// the sign nibble is skipped.
			if (i < length - 1 || sign == 0) {
				n = value[start + i] & 0x0f;
				if (n > 9) {
					throw new NumberFormatException();
				}
				sb.append((char) ('0' + n));
			}
		}

		// nFracts is checked against the digit count only here, since that count depends on the
		// sign.
		if (sb.length() < nFracts) {
			throw new NumberFormatException();
		}

		if (nFracts > 0) {
			sb.insert(sb.length() - nFracts, '.');
		}
		if (sign < 0) {
			sb.insert(0, '-');
		}
		return sb.toString();
	}

	public static byte[] StringToPackedDecimal(String strValue, int nFracts) throws NumberFormatException {
		return StringToPackedDecimal(strValue, nFracts, false, false);
	}

	public static byte[] StringToPackedDecimal(String strValue, int nFracts, boolean allowUnsigned, boolean informat) throws NumberFormatException {
		BigDecimal bd;

		try {
			bd = (new BigDecimal(strValue)).setScale(nFracts, RoundingMode.HALF_UP);
		} catch (NumberFormatException nfe) {
			throw new NumberFormatException(strValue);
		} catch (ArithmeticException ae) {
			throw new NumberFormatException(strValue);
		}

		strValue = toPlainString(bd);
		boolean minus = false;
		int i = 0, len = strValue.length();
		if (i < len && strValue.charAt(0) == '-') {
			minus = true;
			++i;
		}
		int point = strValue.indexOf('.', i);
		if (point == -1) {
			point = len;
		}
		if (i >= point) {
			throw new NumberFormatException(strValue);
		}

		boolean withSign = minus ? true : !allowUnsigned;
		// The nibble count is the integer digits plus nFracts, plus one sign nibble when signed.
		// An odd count gets a leading zero nibble so the bytes fill exactly: unsigned "123" gives
		// 01 23, and signed "12.3" gives four nibbles, 12 3C.
		int nDigits = (point - i) + nFracts;
		if (withSign) {
			++nDigits;
		}
		boolean needPad = (nDigits % 2) != 0;
		byte[] value = new byte[needPad ? (nDigits + 1) / 2 : (nDigits / 2)];

		int j = 0;
		// Each pass fills one byte. The high nibble is either the pad or the digit at i, then i
		// steps over the point, and the low nibble reads the digit at i, which the loop's ++i then
		// passes.
		for (; i < len && j < value.length; ++i) {
			if (i != point) {
				byte b;
				if (needPad && j == 0) {
					b = 0;
				} else {
					char c = strValue.charAt(i);
					if (c < '0' || c > '9') {
						throw new NumberFormatException(strValue);
					}
					b = (byte) ((c - '0') << 4);
					++i;
				}

				if (i == point) {
					++i;
				}

				// When signed, the last byte's low nibble is left zero to receive the sign.
				if (i < len && j < (withSign ? value.length - 1 : value.length)) {
					char c = strValue.charAt(i);
					if (c < '0' || c > '9') {
						throw new NumberFormatException(strValue);
					}
					b += (byte) (c - '0');
				}

				value[j++] = b;
			}
		}
		while (j < value.length) {
			value[j++] = 0;
			++i;
		}

		if (withSign) {
			// A negative value writes D; a positive one writes F under informat and C otherwise,
			// keeping the high digit.
			value[value.length - 1] = (byte) ((minus ? 0x0d : (informat ? 0x0f : 0x0c)) + (value[value.length - 1] & 0xf0));
		}

		return value;
	}
}
