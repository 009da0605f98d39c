/*
 * Converts between fixed-length records and rows of Value objects, using a field definition whose
 * fields each have a start position, a length and a type. Reading goes through
 * parseFixedLengthRecord, over character positions in a String or byte positions in an array;
 * zoned and packed decimals are decoded through BCDUtil. Writing goes through getRecordAsString or
 * getRecordAsBytes, which place each value in a line prefilled with spaces and add the line feed
 * when the delimiter setting is 1. When the properties say shift codes are not counted, the byte
 * paths find shift-in and shift-out sequences with countShiftCode and skipShiftCode and move each
 * later field right by the bytes those sequences take.
 */
package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldFixedString;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.flowlibrary2.stream.LineFeed;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamProperties;
import com.pelvonia.asteria.flowlibrary2.stream.StreamPropertiesFixedString;
import com.pelvonia.asteria.util.Pair;
import com.pelvonia.asteria.util.number.BCDUtil;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Holds only static helpers with no fields; every method receives the field definition or
 * properties it needs, so no state is shared between calls.
 */
class FixedLengthStringUtil {

	/**
	 * Parses a whole line as one record, from position 0 to the line's length.
	 */
	protected static Value[] parseFixedLengthRecord(String line, FieldDefinition fd, String encoding, int curRecordCount) throws UnsupportedEncodingException, StreamException {
		return parseFixedLengthRecord(line, 0, line.length(), fd, encoding, curRecordCount);
	}

	/**
	 * Fields are placed relative to rowSpos and cut at rowEpos or the end of data, whichever is
	 * smaller; e.g. rowSpos 10, a field at 3 with length 5 and rowEpos 16 give spos 13 and the
	 * substring 13 to 16, only 3 characters. A field that starts outside the row or has no length
	 * gets an empty string Value, not null.
	 */
	protected static Value[] parseFixedLengthRecord(String data, int rowSpos, int rowEpos, FieldDefinition fd, String encoding, int curRecordCount) throws UnsupportedEncodingException, StreamException {
		int fieldCnt = fd.getFieldCount();
		int rowLength = Math.min(data.length(), rowEpos);
		Value[] row = new Value[fieldCnt];
		for(int i = 0; i < fieldCnt; i++) {
			FieldFixedString field = (FieldFixedString)fd.getField(i);
			int spos = rowSpos + field.getStartPos();
			int len = field.getLength();
			if ((spos < 0) || (spos >= data.length()) || (spos >= rowEpos) || (len <= 0)) {
				row[i] = new Value(Value.TYPE_STRING);
			} else {
				if (field.getType() == FieldType.BINARY) {
					// Binary fields are read as characters and turned back into bytes with the
					// given encoding.
					row[i] = new Value(data.substring(spos, Math.min(spos + len, rowLength)).getBytes(encoding));
				} else {
					String s = data.substring(spos, Math.min(spos + len, rowLength));
					// Only plain STRING fields keep their padding; every other type is trimmed
					// before the conversion.
					if (field.getType() != FieldType.STRING) {
						s = s.trim();
					}
					try {
						row[i] = new Value(FieldType.toValueType(field.getType()), s);
					} catch(ValueConvertException e) {
						// The record number in the error is 1-based, hence curRecordCount + 1.
						throw new StreamException(2073, Integer.toString(curRecordCount + 1), field.getName(), s);
					}
				}
			}
		}
		return row;
	}

	/**
	 * A recordLength of -1 makes the main overload take the length from the properties and let it
	 * grow with the shift codes it skips.
	 */
	protected static Pair<Value[], Integer> parseFixedLengthRecord(byte[] data, int recordStartPos,
			int curRecordCount, String encoding, StreamProperties streamProperties) throws UnsupportedEncodingException, StreamException {
		return parseFixedLengthRecord(data, recordStartPos, -1, curRecordCount, encoding, streamProperties);
	}

	/**
	 * Returns the row together with the bytes the record took; for recordLength -1 that is the
	 * configured record length plus the shift-code bytes found, so the caller can locate the next
	 * record.
	 */
	protected static Pair<Value[], Integer> parseFixedLengthRecord(byte[] data, int recordStartPos, int recordLength,
			int curRecordCount, String encoding, StreamProperties streamProperties) throws UnsupportedEncodingException, StreamException {
		StreamPropertiesFixedString properties = (StreamPropertiesFixedString)streamProperties;
		FieldDefinition fd = properties.getFieldDef();
		// Shift-code bytes found so far in this record; each later field starts that many bytes
		// further right.
		int nSkippedShiftCode = 0;
		int fieldCnt = fd.getFieldCount();
		int totalRecordLength = (recordLength > -1) ? recordLength : properties.getRecordLength();
		Value[] row = new Value[fieldCnt];
		for(int i = 0; i < fieldCnt; i++) {
			FieldFixedString field = (FieldFixedString)fd.getField(i);
			int spos = field.getStartPos();
			int len = field.getLength();
			if ((spos < 0) || ((spos + recordStartPos + nSkippedShiftCode) >= data.length)  || ((spos + nSkippedShiftCode) >= totalRecordLength) || (len <= 0)) {
				// A field past the data or the record, or with no length, is left null here,
				// unlike the String overload, which gives an empty Value.
				row[i] = null;
			} else {
				// Cuts a field that runs past the record end; e.g. record length 20, start 18 and
				// length 5 give len 2.
				if (((spos + nSkippedShiftCode + len) > totalRecordLength)) {
					len = totalRecordLength - (spos + nSkippedShiftCode);
				}
				spos = spos + recordStartPos + nSkippedShiftCode;
				// Decimal and binary fields hold raw bytes, so only text fields are scanned; the
				// window grows by the shift codes found, so the field keeps its defined count of
				// non-code bytes.
				if (!properties.isCountShiftCode() && field.getType() != FieldType.ZONED_DECIMAL && field.getType() != FieldType.PACKED_DECIMAL && field.getType() != FieldType.BINARY) {
					// The scan stops at the record end when recordLength is given, otherwise at
					// the end of data.
					int ns = countShiftCode(data, spos, spos + len, (recordLength > -1) ? recordStartPos + recordLength : data.length, properties);
					len += ns;
					nSkippedShiftCode += ns;
				}
				if ((spos + len) > data.length) {
					len = data.length - spos;
				}
				Value.Type vt = FieldType.toValueType(field.getType());
				if (field.getType() == FieldType.ZONED_DECIMAL) {
					// zoneStyle is 0 for EBCDIC; otherwise it is 1 when the zoned sign format is 0
					// and 2 for any other format.
					int zoneStyle = properties.isEBCDIC() ? 0 : (properties.getZonedSignFormat() == 0) ? 1 : 2;
					// With an explicit record length, the digits end at the first space byte, so a
					// field that starts with a space gives an empty Value.
					if (recordLength > -1) {
						for(int j = 0; j < len; j++) {
							if (data[spos + j] == properties.getSpaceChar()) {
								len = j;
								break;
							}
						}
					}
					try {
						row[i] = (len == 0) ? new Value(vt) : new Value(vt, 
								BCDUtil.ZonedDecimalToString(data, spos, len, field.getFractionLength(), properties.getZonedSign() != 0, zoneStyle));
					} catch(NumberFormatException e) {
						throw new StreamException(2073, Integer.toString(curRecordCount + 1), field.getName(), e);
					} catch(ValueConvertException e) {
						throw new StreamException(2073, Integer.toString(curRecordCount + 1), field.getName(), e);
					}
				} else if (field.getType() == FieldType.PACKED_DECIMAL) {
					try {
						row[i] = new Value(vt, 
								BCDUtil.PackedDecimalToString(data, spos, len, field.getFractionLength(), properties.getPackedSign() != 0, (properties.getPackedSignFormat() == 1)));
					} catch(NumberFormatException e) {
						throw new StreamException(2073, Integer.toString(curRecordCount + 1), field.getName(), e);
					} catch(ValueConvertException e) {
						throw new StreamException(2073, Integer.toString(curRecordCount + 1), field.getName(), e);
					}
				} else if (field.getType() == FieldType.BINARY) {
					byte[] b = new byte[len];
					System.arraycopy(data, spos, b, 0, len);
					row[i] = new Value(b);
				} else if (field.getType() == FieldType.STRING_SHIFTCODE_OMITTED) {
					// This field type is stored without its shift codes, so the shift-in and
					// shift-out bytes are put back around it before decoding.
					byte[] shiftData = new byte[len + properties.getShiftIn().length + properties.getShiftOut().length];
					System.arraycopy(properties.getShiftIn(), 0, shiftData, 0, properties.getShiftIn().length);
					System.arraycopy(data, spos, shiftData, properties.getShiftIn().length, len);
					System.arraycopy(properties.getShiftOut(), 0, shiftData, properties.getShiftIn().length+len, properties.getShiftOut().length);
					String s = new String(shiftData, encoding);
					try {
						row[i] = new Value(vt, s);
					} catch(ValueConvertException e) {
						throw new StreamException(2073, Integer.toString(curRecordCount + 1), field.getName(), s);
					}

				} else {
					String s = new String(data, spos, len, encoding);
					if (field.getType() != FieldType.STRING) {
						s = s.trim();
					}
					try {
						row[i] = new Value(vt, s);
					} catch(ValueConvertException e) {
						throw new StreamException(2073, Integer.toString(curRecordCount + 1), field.getName(), s);
					}
				}
			}
			// Only when no length was given does the record end move by the shift codes skipped so
			// far; this keeps the bounds checks for later fields and the returned length in step.
			if (recordLength == -1) {
				totalRecordLength = properties.getRecordLength() + nSkippedShiftCode;
			}
		}
		return new Pair<Value[], Integer>(row, totalRecordLength);
	}

	/**
	 * Builds the record as exactly len characters, plus the line feed when the delimiter is 1.
	 * Each non-null value is copied at its field's start and cut to the field length and to len;
	 * e.g. len 10, start 8, length 5 and value ABCDE write only AB at 8 and 9. Fields starting at
	 * or past len are skipped.
	 */
	protected static String getRecordAsString(Value[] record, int len, StreamProperties streamProperties) throws UnsupportedEncodingException, StreamException {
		StreamPropertiesFixedString properties = (StreamPropertiesFixedString)streamProperties;
		FieldDefinition fd = properties.getFieldDef();
		String encoding = properties.getEncoding();
		LineFeed lineFeed = properties.getLineFeed();
		StringBuilder buf = new StringBuilder();
		char[] line = new char[len];
		for(int j = 0; j < len; j++) {
			line[j] = ' ';
		}
		for(int j = 0; j < fd.getFieldCount(); j++) {
			Value v = record[j];
			if (v != null && !v.isNull()) {
				String str = null;
				if (v.getType() == Value.TYPE_BINARY) {
					str = new String((byte[])v.getValue(), encoding);
				} else {
					str = v.strValue();
				}
				FieldFixedString field = (FieldFixedString)fd.getField(j);
				int spos = field.getStartPos();
				int fieldLen = Math.min(str.length(), field.getLength());
				if (len < (spos + fieldLen)) {
					fieldLen = len - spos;
				}
				if (len > spos) {
					// With line delimiters a value stops at its first CR or LF, so it cannot split
					// the record across lines; the rest of the field stays spaces.
					if (properties.getDelimiter() == 1) {
						int pos = spos;
						for(int k = 0; k < fieldLen; k++) {
							char c = str.charAt(k);
							if (c == '\r' || c == '\n') {
								break;
							}
							line[pos++] = c;
						}
					} else {
						str.getChars(0, fieldLen, line, spos);
					}
				}
			}
		}
		buf.append(line);
		if (properties.getDelimiter() == 1) {
			buf.append(lineFeed);
		}
		return buf.toString();
	}

	/**
	 * Passes the encoding name on as an Object, so getBytes encodes by charset name.
	 */
	protected static byte[] getRecordAsBytes(Value[] record, int len, String encoding, int curRecordCount,
			StreamProperties streamProperties) throws UnsupportedEncodingException, IOException, StreamException {
		return getRecordAsBytes(record, len, (Object)encoding, curRecordCount, streamProperties);
	}

	/**
	 * Passes the Charset on as an Object, so getBytes encodes with it directly.
	 */
	protected static byte[] getRecordAsBytes(Value[] record, int len, Charset encoding, int curRecordCount,
			StreamProperties streamProperties) throws UnsupportedEncodingException, IOException, StreamException {
		return getRecordAsBytes(record, len, (Object)encoding, curRecordCount, streamProperties);
	}

	/**
	 * Writes the record into a byte line prefilled with the space byte, followed by the encoded
	 * line feed when the delimiter is 1.
	 */
	private static byte[] getRecordAsBytes(Value[] record, int len, Object encoding, int curRecordCount,
			StreamProperties streamProperties) throws UnsupportedEncodingException, IOException, StreamException {
		StreamPropertiesFixedString properties = (StreamPropertiesFixedString)streamProperties;
		FieldDefinition fd = properties.getFieldDef();
		LineFeed lineFeed = properties.getLineFeed();
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] line = null;
		if (properties.isCountShiftCode()) {
			line = new byte[len];
		}

		// When shift codes are not counted in field lengths, a first pass adds up the shift-code
		// bytes in every text value and makes the line that much longer.
		if (!properties.isCountShiftCode()) {
			int ns = 0;
			for(int j = 0; j < fd.getFieldCount(); j++) {
				Value v = record[j];
				if (v == null || v.isNull()) {
					continue;
				}
				FieldFixedString field = (FieldFixedString)fd.getField(j);
				if (field.getType() != FieldType.ZONED_DECIMAL && 
					field.getType() != FieldType.PACKED_DECIMAL && 
					field.getType() != FieldType.BINARY &&
					field.getType() != FieldType.STRING_SHIFTCODE_OMITTED) {
					byte[] str = getBytes(v.strValue(), encoding);
					ns += countShiftCode(str, properties);
				}
			}
			len += ns;
			line = new byte[len];
		}
		fillSpace(line, properties.getSpaceChar());

		int nAddedShiftCode = 0;
		for(int j = 0; j < fd.getFieldCount(); j++) {
			byte[] str = null;
			FieldFixedString field = (FieldFixedString)fd.getField(j);
			Value v = record[j];
			int nShiftCode = 0;
			// packed decimal fields are written even when empty
			if ((v == null || v.isNull()) && (field.getType() != FieldType.PACKED_DECIMAL)) {
				continue;
			}
			if (field.getType() == FieldType.ZONED_DECIMAL) {
				try {
					int zoneStyle = properties.isEBCDIC() ? 0 : (properties.getZonedSignFormat() == 0) ? 1 : 2;
					byte[] bcd = BCDUtil.StringToZonedDecimal(v.strValue(), field.getFractionLength(), properties.getZonedSign() == 2, zoneStyle);
					// A zoned value shorter than the field is padded on the left with zero digits,
					// 0xf0 for EBCDIC and 0x30 otherwise, and a longer one keeps its rightmost
					// bytes; e.g. field length 5 and 3 encoded bytes give 2 pad bytes, then the 3.
					if (bcd.length == field.getLength()) {
						str = bcd;
					} else {
						str = new byte[field.getLength()];
						if (bcd.length < str.length) {
							int nPad = str.length-bcd.length;
							Arrays.fill(str, 0, nPad, (byte)(properties.isEBCDIC() ? 0xf0 : 0x30));
							System.arraycopy(bcd, 0, str, nPad, bcd.length);
						} else {
							int offset = bcd.length-str.length;
							System.arraycopy(bcd, offset, str, 0, field.getLength());
						}
					}
				} catch(NumberFormatException e) {
					throw new StreamException(2073, curRecordCount + 1, field.getName(), v);
				}
			} else if (field.getType() == FieldType.PACKED_DECIMAL) {
				try {
					// A null packed value becomes an empty array, so the whole field is written as
					// zero bytes; padding and cutting follow the zoned case, but with zero bytes.
					byte[] bcd = (v == null || v.isNull()) ? new byte[0] : BCDUtil.StringToPackedDecimal(v.strValue(), field.getFractionLength(), properties.getPackedSign() == 2, properties.getPackedSignFormat() == 1);
					if (bcd.length == field.getLength()) {
						str = bcd;
					} else {
						str = new byte[field.getLength()];
						if (bcd.length < str.length) {
							int nPad = str.length-bcd.length;
							Arrays.fill(str, 0, nPad, (byte)0);
							System.arraycopy(bcd, 0, str, nPad, bcd.length);
						} else {
							int offset = bcd.length-str.length;
							System.arraycopy(bcd, offset, str, 0, field.getLength());
						}
					}
				} catch(NumberFormatException e) {
					throw new StreamException(2073, curRecordCount + 1, field.getName(), v);
				}
			} else if (field.getType() == FieldType.BINARY) {
				str = (byte[])v.getValue();
			} else {
				str = getBytes(v.strValue(), encoding);
				// Shift codes are stripped from this type because reading puts them back; other
				// text, when shift codes are not counted, may take its field length plus the
				// shift-code bytes it holds.
				if (field.getType() == FieldType.STRING_SHIFTCODE_OMITTED) {
					str = removeShiftCode(str, properties);
				} else if (!properties.isCountShiftCode()) {
					nShiftCode = countShiftCode(str, properties);
				}
			}
			int fieldLen = Math.min(str.length, field.getLength() + nShiftCode);
			// Later fields move right by the shift codes of fields already written, which matches
			// the extra room added before the loop.
			int spos = field.getStartPos() + nAddedShiftCode;
			if (len < spos + fieldLen) {
				fieldLen = len - spos;
			}
			if (len > spos) {
				if (properties.getDelimiter() == 1) {
					int pos = spos;
					for(int k = 0; k < fieldLen; k++) {
						byte c = str[k];
						if (c == 0x0d || c == 0x0a) {
							break;
						}
						line[pos++] = c;
					}
				} else {
					System.arraycopy(str, 0, line, spos, fieldLen);
				}
				// Only fields actually placed in the line push later fields right.
				nAddedShiftCode += nShiftCode;
			}
		}
		os.write(line);
		if (properties.getDelimiter() == 1) {
			byte[] crlf = getBytes(lineFeed.toString(), encoding);
			os.write(crlf);
		}
		return os.toByteArray();
	}

	/**
	 * Counts shift-code bytes from pos up to end, never past len; each code found extends end by
	 * its size, so the window still covers the same number of other bytes. A shift-out right after
	 * the window is counted too. E.g. with one-byte codes, shift-in x y shift-out and window 0 to
	 * 2: the shift-in moves end to 3, the loop stops at 3, and the shift-out there makes the total
	 * 2.
	 */
	protected static int countShiftCode(byte[] data, int pos, int end, int len, StreamPropertiesFixedString properties) {
		int total = 0;
		while(pos < end && pos < len) {
			int ns = skipShiftCode(data, pos, properties.getShiftIn(), properties.getShiftOut());
			if (ns > 0) {
				total += ns;
				pos += ns;
				end += ns;
			} else {
				pos++;
			}
		}
		if (pos == end && pos < len) {
			int ns = skipShiftCode(data, pos, null, properties.getShiftOut());
			if (ns > 0) {
				total += ns;
				pos += ns;
				end += ns;
			}
		}
		return total;
	}

	private static int countShiftCode(byte[] data, StreamPropertiesFixedString properties) {
		return countShiftCode(data, 0, data.length, data.length, properties);
	}

	private static int skipShiftCode(byte[] data, int pos, StreamPropertiesFixedString properties) {
		return skipShiftCode(data, pos, properties.getShiftIn(), properties.getShiftOut());
	}

	// returns the length of the shift code at pos, or 0 if there is none
	private static int skipShiftCode(byte[] data, int pos, byte[] shiftIn, byte[] shiftOut) {
		if (pos >= data.length) {
			return 0;
		}
		byte c = data[pos];
		// Shift-in is tried first, and a partial match falls through to the shift-out check;
		// passing null for shiftIn lets only shift-out match.
		if (shiftIn != null && c == shiftIn[0]) {
			boolean matched = true;
			for(int i = 1; i < shiftIn.length; i++) {
				if (data[pos+i] != shiftIn[i]) {
					matched = false;
					break;
				}
			}
			if (matched) {
				return shiftIn.length;
			}
		}
		if (shiftOut != null && c == shiftOut[0]) {
			boolean matched = true;
			for(int i = 1; i < shiftOut.length; i++) {
				if (data[pos+i] != shiftOut[i]) {
					matched = false;
					break;
				}
			}
			if (matched) {
				return shiftOut.length;
			} else {
				return 0;
			}
		} else {
			return 0;
		}
	}

	private static void fillSpace(byte[] line, byte spaceChar) {
		int len = line.length;
		for(int i = 0; i < len; i++) {
			line[i] = spaceChar;
		}
	}

	/**
	 * Returns the same array when nothing is counted; otherwise it copies every byte outside a
	 * shift code into an array shorter by that count.
	 */
	private static byte[] removeShiftCode(byte[] data, StreamPropertiesFixedString streamProperties) {
		int nRemoved = countShiftCode(data, streamProperties);
		if (nRemoved <= 0) {
			return data;
		} else {
			byte[] removedData = new byte[data.length - nRemoved];
			int i = 0;
			int pos = 0;
			while(pos < data.length) {
				int ns = skipShiftCode(data, pos, streamProperties);
				if (ns > 0) {
					pos += ns;
				} else {
					removedData[i++] = data[pos++];
				}
			}
			return removedData;
		}
	}

	/**
	 * A Charset encodes directly; anything else is cast to String and used as a charset name,
	 * which may throw UnsupportedEncodingException.
	 */
	protected static byte[] getBytes(String stringValue, Object encoding) throws UnsupportedEncodingException {
		byte[] ret;
		if(encoding instanceof Charset) {
			ret = stringValue.getBytes((Charset)encoding);
		}else {
			ret = stringValue.getBytes((String)encoding);
		}
		return ret;
	}

	/**
	 * True only for utf-16, utf-16be or utf-16le in any letter case; null gives false.
	 */
	protected static boolean isUTF16(String enc) {
		if (enc == null) {
			return false;
		}
		return enc.equalsIgnoreCase("utf-16")
			|| enc.equalsIgnoreCase("utf-16be")
			|| enc.equalsIgnoreCase("utf-16le");
	}
}
