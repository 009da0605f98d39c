/*
 * Converts between records of Value arrays and fixed-length text or bytes, in both directions,
 * using a list of FieldFixedString layouts, an encoding, a record delimiter (line feed or fixed
 * record length) and sign rules for packed and zoned decimals. Writing goes through
 * convStreamRcordToByte, which turns a StreamDataRecord into a list of Value arrays and places
 * each value at its field's start position in a space-filled line. Reading goes through
 * convertByteToValue, which slices the input by field positions and builds typed Values.
 * setEncoding also fixes the space byte, whether the data is treated as EBCDIC and the
 * shift-in/shift-out byte sequences that the shift-code helpers use. A UTF-16 encoding takes
 * separate char-based paths on both sides, while other encodings work on raw bytes, so the setters
 * must be called before converting.
 */
package com.pelvonia.asteria.flowlibrary2.component.storage;

import com.pelvonia.asteria.charset.EBCDICCharset;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.stream.FieldFixedString;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.flowlibrary2.stream.LineFeed;
import com.pelvonia.asteria.flowlibrary2.stream.Record;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataRecord;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.util.number.BCDUtil;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FixedLengthComponentHelper {
	/**
	 * Record delimiter choices held in _delimiter: RD_LINEFEED ends each record with the line
	 * feed, RD_LENGTH cuts records every _recordlength units with no separator.
	 */
	public static final int RD_LINEFEED = 1;
	public static final int RD_LENGTH = 2;

	/**
	 * Packed-decimal sign policy: on reading, anything other than PACKED_SIGN_REQUIRED lets
	 * BCDUtil accept an unsigned value, and on writing only PACKED_SIGN_ANY changes the flag
	 * passed to BCDUtil.
	 */
	public static final int PACKED_SIGN_REQUIRED = 0;
	public static final int PACKED_SIGN_OPTION = 1;
	public static final int PACKED_SIGN_ANY = 2;

	/**
	 * Packed sign nibble format; only PACKED_SIGN_ACEF_BD is passed to BCDUtil as true, so any
	 * other value acts as C/D.
	 */
	public static final int PACKED_SIGN_C_D = 0;
	public static final int PACKED_SIGN_ACEF_BD = 1;

	/**
	 * Zoned-decimal sign policy, tested the same way as the packed one: not REQUIRED on reading,
	 * ANY on writing.
	 */
	public static final int ZONED_SIGN_REQUIRED = 0;
	public static final int ZONED_SIGN_OPTION = 1;
	public static final int ZONED_SIGN_ANY = 2;

	/**
	 * With a non-EBCDIC encoding ZONED_SIGN_C_D maps to BCDUtil zone style 1 and any other value
	 * to style 2; an EBCDIC encoding always uses style 0 whatever this setting is.
	 */
	public static final int ZONED_SIGN_C_D = 0;
	public static final int ZONED_SIGN_EBCDIC_COMPATIBLE = 1;

	/**
	 * Display strings that the parse methods below map back to the int constants; the packed and
	 * zoned sets use identical text, so either parser accepts the other's strings.
	 */
	public static final String ENUM_PACKEDSIGN_REQUIRED       = "Required";
	public static final String ENUM_PACKEDSIGN_OPTION         = "Option";
	public static final String ENUM_PACKEDSIGN_ANY            = "Any";
	public static final String ENUM_PACKEDSIGN_FMT_CD         = "C(+), D(-)";
	public static final String ENUM_PACKEDSIGN_FMT_ACEF       = "A,C,E,F(+), B,D(-)";
	public static final String ENUM_ZONEDSIGN_REQUIRED        = "Required";
	public static final String ENUM_ZONEDSIGN_OPTION          = "Option";
	public static final String ENUM_ZONEDSIGN_ANY             = "Any";
	public static final String ENUM_ZONEDSIGN_FMT_CD          = "C(+), D(-)";
	public static final String ENUM_ZONEDSIGN_FMT_EBCDIC      = "EBCDIC compatible";

	/**
	 * Matches exactly and case-sensitively; unknown text yields -1 and a null value throws
	 * NullPointerException from equals. For example "Any" gives PACKED_SIGN_ANY, which is 2.
	 */
	public static int parsePackedZoneSign(final String value) {
		if (value.equals(ENUM_PACKEDSIGN_REQUIRED))
			return PACKED_SIGN_REQUIRED;
		else if (value.equals(ENUM_PACKEDSIGN_OPTION))
			return PACKED_SIGN_OPTION;
		else if (value.equals(ENUM_PACKEDSIGN_ANY))
			return PACKED_SIGN_ANY;
		return -1;
	}

	/**
	 * Returns -1 for text that matches neither format string, e.g. "C,D" without the signs.
	 */
	public static int parsePackedZoneSignFormat(final String value) {
		if (value.equals(ENUM_PACKEDSIGN_FMT_CD))
			return PACKED_SIGN_C_D;
		else if (value.equals(ENUM_PACKEDSIGN_FMT_ACEF))
			return PACKED_SIGN_ACEF_BD;
		return -1;
	}

	/**
	 * Same mapping as parsePackedZoneSign but to the ZONED_SIGN constants; -1 for unknown text.
	 */
	public static int parseZoneSign(final String value) {
		if (value.equals(ENUM_ZONEDSIGN_REQUIRED))
			return ZONED_SIGN_REQUIRED;
		else if (value.equals(ENUM_ZONEDSIGN_OPTION))
			return ZONED_SIGN_OPTION;
		else if (value.equals(ENUM_ZONEDSIGN_ANY))
			return ZONED_SIGN_ANY;
		return -1;
	}

	/**
	 * Returns -1 for text that matches neither zoned format string.
	 */
	public static int parseZoneSignFormat(final String value) {
		if (value.equals(ENUM_ZONEDSIGN_FMT_CD))
			return ZONED_SIGN_C_D;
		else if (value.equals(ENUM_ZONEDSIGN_FMT_EBCDIC))
			return ZONED_SIGN_EBCDIC_COMPATIBLE;
		return -1;
	}

	/**
	 * Only read in RD_LENGTH mode; zero makes reading in that mode fail with error 2124.
	 */
	private int _recordlength; // record length used with RD_LENGTH
	/**
	 * Writing rejects a null encoding with error 2061, while reading replaces null with
	 * "JISAutoDetect" and keeps it in this field.
	 */
	private String _encoding; // null:JISAutoDetect
	private int _iPackedSign = PACKED_SIGN_OPTION; // 0:Required,
	// 1:Option,(default) 2:Any
	private int _iPackedSignFormat = PACKED_SIGN_C_D; // 0=>C(+),D(-)(default)
	// 1=>A,C,E,F(+),B,D(-)
	private int _iZoneSign = ZONED_SIGN_OPTION; // 0:Required, 1:Option(default),
	// 2:Any
	private int _iZoneSignFormat = ZONED_SIGN_C_D; // 0:C(+),D(-)(default)
	// 1:EBCDIC compatible

	private LineFeed _linefeed = LineFeed.AUTO_DETECT;
	private int _delimiter = RD_LINEFEED; // 1:RD_LINEFEED, 2:RD_LENGTH

	/**
	 * Raw list whose elements are cast to FieldFixedString; null means values are written by plain
	 * concatenation and read back as one whole string.
	 */
	private List _field_list;

	/**
	 * Set by setEncoding; _shiftIn and _shiftOut stay null unless the charset is an EBCDICCharset,
	 * and _spaceChar fills output lines and ends zoned fields on read.
	 */
	private boolean _isEBCDIC = false;
	private byte _shiftIn[];
	private byte _shiftOut[];
	private byte _spaceChar;

	/**
	 * Only used by info(); set by the overloads that take a context.
	 */
	private ExecuteContext _context = null;

	/**
	 * When true, shift-in/shift-out bytes count toward field lengths; when false they are extra
	 * bytes that widen lines and push later fields to the right.
	 */
	private boolean _countShiftCode = true;

	/**
	 * Stores the context for later info() calls, then runs the normal conversion.
	 */
	public byte[] convStreamRcordToByte(StreamDataRecord rec, ExecuteContext context) throws StreamException {
		_context = context;
		return convStreamRcordToByte(rec);
	}

	public byte[] convStreamRcordToByte(StreamDataRecord rec) throws StreamException {
		String strValue = null;
		byte byteValue[] = null;

		// convert
		if (_encoding == null) {
			throw new StreamException(2061, _encoding);
		}

		List data;
		data = convertRecrodToList(rec);

		// A null or empty record gives null here, so nothing is written and error 2066 is raised
		// instead.
		if (data == null) {
			throw new StreamException(2066);
		}

		// UTF-16 output is built as chars and encoded once at the end, so field positions and
		// lengths count chars rather than bytes.
		if (_encoding.equalsIgnoreCase("utf-16")) {
			try {
				StringBuilder buf = new StringBuilder();
				List fd = getFieldList();
				// Without a field list each value is appended whole, binary values decoded with
				// the same encoding, with no padding or truncation.
				if (fd == null) {
					for (int i = 0; i < data.size(); i++) {
						Value strs[] = (Value[])data.get(i);
						for (int j = 0; j < strs.length; j++) {
							Value v = strs[j];
							if (v != null && !v.isNull()) {
								if (v.getType() == Value.TYPE_BINARY) {
									buf.append(new String((byte[])v.getValue(), _encoding));
								} else {
									buf.append(v.strValue());
								}
							}
						}
						// Only line-feed records get a separator; in RD_LENGTH mode records run
						// together.
						if (_delimiter == RD_LINEFEED) {
							buf.append(_linefeed);
						}
					}
				} else {
					// The line width is the largest start plus length among fields for line-feed
					// records, e.g. fields at 0 with length 5 and at 5 with length 3 give 8, or
					// the configured record length otherwise.
					int len = 0;
					if (_delimiter == RD_LINEFEED) {
						for (int i = 0; i < fd.size(); i++) {
							FieldFixedString field = (FieldFixedString)fd.get(i);
							int epos = field.getStartPos()+field.getLength();
							if (epos > len) {
								len = epos;
							}
						}
					} else {
						len = _recordlength;
					}
					char line[] = new char[len];
					for (int i = 0; i < data.size(); i++) {
						// Reset to spaces for each record so unset fields and short values come
						// out blank-padded.
						for (int j = 0; j < len; j++) {
							line[j] = ' ';
						}
						Value strs[] = (Value[])data.get(i);
						for (int j = 0; j < fd.size(); j++) {
							Value v = strs[j];
							if (v != null && !v.isNull()) {
								String str = null;
								if (v.getType() == Value.TYPE_BINARY) {
									str = new String((byte[])v.getValue(), _encoding);
								} else {
									str = v.strValue();
								}
								FieldFixedString field = (FieldFixedString)fd.get(j);
								int spos = field.getStartPos();
								// Longer values are cut to the field length and shorter ones
								// left-aligned; a field running past the line end is clipped, e.g.
								// width 8, start 6, value "abcd" in a 4-char field keeps 2 chars.
								int fieldLen = Math.min(str.length(), field.getLength());
								if (len < spos+fieldLen) {
									fieldLen = len-spos;
								}
								// Fields starting at or beyond the line width are skipped
								// entirely.
								if (len > spos) {
									if (_delimiter == RD_LINEFEED) {
										int pos = spos;
										for (int k = 0; k < fieldLen; k++) {
											char c = str.charAt(k);
											// A CR or LF inside a value would split the record, so
											// copying stops there and the rest of the field stays
											// blank.
											if (c == '\r' || c == '\n') {
												break;
											}
											line[pos++] = c;
										}
									} else {
										// In RD_LENGTH mode the chars are copied as they are, line
										// breaks included.
										str.getChars(0, fieldLen, line, spos);
									}
								}
							}
						}
						buf.append(line);
						if (_delimiter == RD_LINEFEED) {
							buf.append(_linefeed);
						}
					}
				}
				strValue = buf.toString();
				byteValue = strValue.getBytes(_encoding);
			} catch (UnsupportedEncodingException e) {
				// UTF-16 is a charset every Java platform must support, so this catch is not
				// expected to run.
				throw new IllegalStateException();
			}
		} else {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			try {
				// The separator is the LineFeed's string form, encoded once with the output
				// encoding.
				byte crlf[] = _linefeed.toString().getBytes(_encoding);

				List fd = getFieldList();
				if (fd == null) {
					for (int i = 0; i < data.size(); i++) {
						Value strs[] = (Value[]) data.get(i);
						for (int j = 0; j < strs.length; j++) {
							Value v = strs[j];
							if (v != null && !v.isNull()) {
								if (v.getType() == Value.TYPE_BINARY) {
									os.write((byte[]) v.getValue());
								} else {
									os.write(v.strValue().getBytes(_encoding));
								}
							}
						}
						if (_delimiter == RD_LINEFEED) {
							os.write(crlf);
						}
					}
				} else {
					int len = 0;
					if (_delimiter == RD_LINEFEED) {
						for (int i = 0; i < fd.size(); i++) {
							FieldFixedString field = (FieldFixedString)fd.get(i);
							int epos = field.getStartPos()+field.getLength();
							if (epos > len) {
								len = epos;
							}
						}
					} else {
						len = _recordlength;
					}
					// minlen keeps the base width, because when shift codes do not count the width
					// is recomputed for every record.
					int minlen = len;
					byte line[] = null;
					// With counted shift codes all lines share one width, so one buffer is reused
					// and refilled with spaces for each record.
					if (_countShiftCode) {
						line = new byte[len];
					}
					for (int i = 0; i < data.size(); i++) {
						Value strs[] = (Value[])data.get(i);
						// Each record's line is widened by the shift-code bytes in its text
						// fields, e.g. a base width of 20 plus one shift-in and one shift-out of
						// one byte each gives 22.
						if (!_countShiftCode) {
							len = minlen;
							int ns = 0;
							for (int j = 0; j < fd.size(); j++) {
								Value v = strs[j];
								if (v != null && !v.isNull()) {
									FieldFixedString field = (FieldFixedString) fd.get(j);
									// Decimal and binary fields are not encoded as text, and
									// STRING_SHIFTCODE_OMITTED fields have their codes removed, so
									// none of these add width.
									if ((field.getType() != FieldType.ZONED_DECIMAL)
											&& (field.getType() != FieldType.PACKED_DECIMAL)
											&& (field.getType() != FieldType.BINARY)
											&& (field.getType() != FieldType.STRING_SHIFTCODE_OMITTED)) {
										byte str[] = v.strValue().getBytes(_encoding);
										ns += countShiftCode(str);
									}
								}
							}
							len += ns;
							line = new byte[len];
						}
						fillSpace(line, _spaceChar);
						int nAddedShiftCode = 0;
						for (int j = 0; j < fd.size(); j++) {
							byte str[] = null;
							FieldFixedString field = (FieldFixedString)fd.get(j);
							Value v = strs[j];
							int nShiftCode = 0;
							// Packed-decimal fields are written even for null values: the empty
							// BCD array below becomes a field of zero bytes.
							if ((v != null && !v.isNull())
								|| (field.getType() == FieldType.PACKED_DECIMAL)) {
								if (field.getType() == FieldType.ZONED_DECIMAL) {
									try {
										// Zone style 0 for EBCDIC, else 1 for C/D and 2 for the
										// other format.
										int zoneStyle = (_isEBCDIC) ? 0
											: (_iZoneSignFormat == FixedLengthComponentHelper.ZONED_SIGN_C_D) ? 1 : 2;
										byte bcd[] = BCDUtil.StringToZonedDecimal(v.strValue(),
											field.getFractionLength(), _iZoneSign == ZONED_SIGN_ANY, zoneStyle);
										// Digits are right-aligned in the field: shorter results
										// are left-padded with the zero digit character (0xF0 in
										// EBCDIC, 0x30 otherwise), longer ones keep their
										// rightmost bytes, e.g. 5 bytes into a 3-byte field keeps
										// bytes 2 to 4.
										if (bcd.length == field.getLength()) {
											str = bcd;
										} else {
											str = new byte[field.getLength()];
											if (bcd.length < str.length) {
												int nPad = str.length-bcd.length;
												Arrays.fill(str, 0, nPad, (byte)(_isEBCDIC? 0xf0 : 0x30));
												System.arraycopy(bcd, 0, str, nPad, bcd.length);
											} else {
												int offset = bcd.length - str.length;
												System.arraycopy(bcd, offset, str, 0, field.getLength());
											}
										}
									} catch (NumberFormatException e) {
										// Error 2073 reports the record index, the field name and
										// the value that BCDUtil could not convert.
										throw new StreamException(2073, Integer.toString(i), field.getName(), strs[j]);
									}
								} else if (field.getType() == FieldType.PACKED_DECIMAL) {
									try {
										// A null value gives an empty array, which the padding
										// below turns into a field of all zero bytes.
										byte bcd[] = (v == null || v.isNull())? new byte[0]
												: BCDUtil.StringToPackedDecimal(v.strValue(),
													field.getFractionLength(),
													_iPackedSign == PACKED_SIGN_ANY,
													_iPackedSignFormat == FixedLengthComponentHelper.PACKED_SIGN_ACEF_BD);
										if (bcd.length == field.getLength()) {
											str = bcd;
										} else {
											str = new byte[field.getLength()];
											// Packed fields are padded on the left with zero
											// bytes, or cut to their rightmost bytes when too
											// long.
											if (bcd.length < str.length) {
												int nPad = str.length-bcd.length;
												Arrays.fill(str, 0, nPad, (byte)(0));
												System.arraycopy(bcd, 0, str, nPad, bcd.length);
											} else {
												int offset = bcd.length - str.length;
												System.arraycopy(bcd, offset, str, 0, field.getLength());
											}
										}
									} catch (NumberFormatException e) {
										throw new StreamException(2073, Integer.toString(i), field.getName(), strs[j]);
									}
								} else if (field.getType() == FieldType.BINARY) {
									// The value's content is cast to a byte array, so a BINARY
									// field must carry binary data.
									str = (byte[]) v.getValue();
								} else {
									str = v.strValue().getBytes(_encoding);
									// Shift-in and shift-out bytes are stripped so the field holds
									// only the codes between them; reading puts them back.
									if (field.getType() == FieldType.STRING_SHIFTCODE_OMITTED) {
										str = removeShiftCode(str);
									} else {
										// nShiftCode widens this field's limit so its shift codes
										// do not take room from its content.
										if (!_countShiftCode) {
											nShiftCode = countShiftCode(str);
										}
									}
								}

								// For example, a 10-byte field with 2 shift bytes and a 15-byte
								// value copies 12 bytes.
								int fieldLen = Math.min(str.length, field.getLength()+nShiftCode);

								// Extra shift bytes placed by earlier fields push this field
								// right, so start positions stay relative to a line without shift
								// codes.
								int spos = field.getStartPos()+nAddedShiftCode;
								if (len < spos+fieldLen) {
									fieldLen = len-spos;
								}
								if (len > spos) {
									if (_delimiter == RD_LINEFEED) {
										int pos = spos;
										for (int k = 0; k < fieldLen; k++) {
											byte c = str[k];
											if (c == '\r' || c == '\n') {
												break;
											}
											line[pos++] = c;
										}
									} else {
										System.arraycopy(str, 0, line, spos, fieldLen);
									}
									// Only fields actually placed add their shift bytes to the
									// offset for later fields.
									nAddedShiftCode += nShiftCode;
								}
							}
						}
						// The whole line is written, trailing padding included.
						os.write(line);
						if (_delimiter == RD_LINEFEED) {
							os.write(crlf);
						}
					}
				}
				byteValue = os.toByteArray();

			} catch (java.io.UnsupportedEncodingException e) {
				// Error 2061 names the encoding that could not be used.
				throw new StreamException(2061, _encoding);
			} catch (IOException e) {
				throw new StreamException(e);
			}
		}
		return byteValue;
	}

	/**
	 * Stores the context for later info() calls, then runs the normal conversion.
	 */
	public Value[] convertBytesToValue(ExecuteContext context, byte data[])
		throws StreamException {
		_context = context;
		return convertByteToValue(data);
	}

	public Value[] convertByteToValue(byte data[]) throws StreamException {
		// The default stays in _encoding, so a later write also uses it; _spaceChar and the shift
		// codes are not set by this path.
		if (_encoding == null) {
			_encoding ="JISAutoDetect";
		}

		// The comparison ignores case, so "UTF-16" and "utf-16" both take the char-based path.
		if (_encoding.equalsIgnoreCase("utf-16")) {
			return convertBytesToValueArrayForUTF16(data);
		} else {
			return convertBytesToValueArray(data);
		}

	}

	public Value[] convertBytesToValueArray(byte data[])
		throws StreamException {
		// Null input gives a null result instead of an error.
		if (data == null) {
			return null;
		}

		Value row[] = null;
		try {
			// Without a field list the whole input becomes one string Value, in either delimiter
			// mode.
			if (getFieldList() == null) {
				if (_delimiter == RD_LINEFEED) {
					row = new Value[1];
					row[0] = new Value(new String(data, _encoding));
					return row;
				} else {
					row = new Value[1];
					row[0] = new Value(new String(data, _encoding));
					return row;
				}
			} else {
				int i, j;
				int fieldCnt = getFieldList().size();
				// Only the first non-empty line is parsed: ByteTokenizer skips leading CR/LF bytes
				// and next() is called once.
				if (_delimiter == RD_LINEFEED) {
					ByteTokenizer bt = new ByteTokenizer(data);
					Result ret = bt.next();
					if (ret != null) {
						int nSkippedShiftCode = 0;
						row = new Value[fieldCnt];
						for (i = 0; i < fieldCnt; i++) {
							FieldFixedString field = (FieldFixedString) getFieldList().get(i);
							int spos = field.getStartPos();
							int len = field.getLength();

							// A field that starts before zero, at or past the line end, or has no
							// length is left null rather than failing.
							if ((spos < 0) || (spos+nSkippedShiftCode >= ret.length) || (len <= 0)) {
								row[i] = null;
								continue;
							}

							// Start positions are relative to the line, so the line's offset in
							// the input is added, and the length is clipped to the line end.
							spos = ret.spos+spos+nSkippedShiftCode;
							if (spos+len > ret.spos+ret.length) {
								len = ret.spos+ret.length - spos;
							}

							// When shift codes do not count, the field is widened by the shift
							// bytes it holds and later fields shift right by the same amount.
							if (!_countShiftCode) {
								if ((field.getType() != FieldType.ZONED_DECIMAL)
										&& (field.getType() != FieldType.PACKED_DECIMAL)
										&& (field.getType() != FieldType.BINARY)) {
									// The last argument is the line end, so shift codes are
									// counted only within the line.
									int ns = countShiftCode(data, spos, spos + len, ret.spos + ret.length);
									len += ns;
									nSkippedShiftCode += ns;
								}
							}

							Value.Type vt = FieldType.toValueType(field.getType());

							if (field.getType() == FieldType.ZONED_DECIMAL) {
								int zoneStyle = _isEBCDIC? 0 : (_iZoneSignFormat == ZONED_SIGN_C_D)? 1 : 2;
								// A zoned field ends at the first space byte; an all-blank field,
								// with len 0, becomes an empty Value of the field's type.
								for (j = 0; j < len; j++) {
									if (data[spos+j] == _spaceChar) {
										len = j;
										break;
									}
								}
								try {
									// An unsigned value is accepted unless the zoned sign policy
									// is ZONED_SIGN_REQUIRED.
									row[i] = (len == 0)? new Value(vt) : new Value(vt,
										BCDUtil.ZonedDecimalToString(data, spos, len, field.getFractionLength(), _iZoneSign != ZONED_SIGN_REQUIRED,
											zoneStyle));
								} catch (NumberFormatException e) {
									throw new StreamException(2073, Integer.toString(i), field.getName(), e);
								} catch (ValueConvertException e) {
									throw new StreamException(2073, Integer.toString(i), field.getName(), e);
								}
							} else if (field.getType() == FieldType.PACKED_DECIMAL) {
								try {
									// An unsigned value is accepted unless the packed sign policy
									// is PACKED_SIGN_REQUIRED.
									row[i] = new Value(vt, BCDUtil.PackedDecimalToString(data, spos, len,
										field.getFractionLength(), _iPackedSign != PACKED_SIGN_REQUIRED,
											_iPackedSignFormat == FixedLengthComponentHelper.PACKED_SIGN_ACEF_BD)
									);
								} catch (NumberFormatException e) {
									throw new StreamException(2073, Integer.toString(i), field.getName(), e);
								} catch (ValueConvertException e) {
									throw new StreamException(2073, Integer.toString(i), field.getName(), e);
								}
							} else if (field.getType() == FieldType.BINARY) {
								byte b[] = new byte[len];
								System.arraycopy(data, spos, b, 0, len);
								row[i] = new Value(b);
							} else if (field.getType() == FieldType.STRING_SHIFTCODE_OMITTED) {
								// The field holds codes without their shift bytes, so the shift-in
								// and shift-out sequences are put around them before decoding;
								// these are non-null only after setEncoding with an EBCDICCharset.
								byte shiftData[] = new byte[len+_shiftIn.length+_shiftOut.length];
								System.arraycopy(_shiftIn, 0, shiftData, 0, _shiftIn.length);
								System.arraycopy(data, spos, shiftData, _shiftIn.length, len);
								System.arraycopy(_shiftOut, 0, shiftData, _shiftIn.length+len, _shiftOut.length);
								String s = new String(shiftData, _encoding);
								try {
									row[i] = new Value(vt, s);
								} catch (ValueConvertException e) {
									throw new StreamException(2073, Integer.toString(i), field.getName(), s);
								}
							} else {
								// Only plain STRING keeps surrounding spaces; other types are
								// trimmed so padding does not reach the value conversion.
								String s = new String(data, spos, len, _encoding);
								if (field.getType() != FieldType.STRING) {
									s = s.trim();
								}
								try {
									row[i] = new Value(vt, s);
								} catch (ValueConvertException e) {
									throw new StreamException(2073, Integer.toString(i), field.getName(), s);
								}
							}
						}
					}
				} else {
					// A zero record length would never advance the loop below, so it is rejected
					// with error 2124.
					if (_recordlength == 0) {
						throw new StreamException(2124);
					}
					// Records are taken every _recordlength bytes plus any extra shift bytes found
					// in the record, and row is rebuilt for each one.
					for (int rowSpos = 0; rowSpos < data.length;) {
						int nSkippedShiftCode = 0;
						row = new Value[fieldCnt];
						for (i = 0; i < fieldCnt; i++) {
							FieldFixedString field = (FieldFixedString) getFieldList().get(i);
							int spos = field.getStartPos();
							int len = field.getLength();

							// A field is left null if it starts before zero, past the input end or
							// past the record end, or has no length.
							if ((spos < 0) || (spos+rowSpos+nSkippedShiftCode >= data.length)
									|| (spos >= _recordlength+nSkippedShiftCode)
									|| (len <= 0)) {
								row[i] = null;
								continue;
							}

							// The record end grows with the shift bytes skipped so far, so the
							// clip uses the widened record.
							if (spos+len > _recordlength+nSkippedShiftCode) {
								len = _recordlength+nSkippedShiftCode - spos;
							}

							spos = spos+rowSpos+nSkippedShiftCode;

							if (!_countShiftCode) {
								if ((field.getType() != FieldType.ZONED_DECIMAL)
										&& (field.getType() != FieldType.PACKED_DECIMAL)
										&& (field.getType() != FieldType.BINARY)) {
									int ns = countShiftCode(data, spos, spos+len, data.length);
									len += ns;
									nSkippedShiftCode += ns;
								}
							}

							// A short last record is clipped to the input end, e.g. 3 bytes left
							// for a 5-byte field gives len 3.
							if (spos+len > data.length) {
								len = data.length - spos;
							}

							Value.Type vt = FieldType.toValueType(field.getType());

							if (field.getType() == FieldType.ZONED_DECIMAL) {
								int zoneStyle = _isEBCDIC? 0 : (_iZoneSignFormat == ZONED_SIGN_C_D)? 1 : 2;
								for (j = 0; j < len; j++) {
									if (data[spos+j] == _spaceChar) {
										len = j;
										break;
									}
								}
								try {
									row[i] = (len == 0)? new Value(vt) : new Value(vt,
										BCDUtil.ZonedDecimalToString(data, spos, len, field.getFractionLength(), _iZoneSign != ZONED_SIGN_REQUIRED,
											zoneStyle));
								} catch (NumberFormatException e) {
									throw new StreamException(2073, Integer.toString(i), field.getName(), e);
								} catch (ValueConvertException e) {
									throw new StreamException(2073, Integer.toString(i), field.getName(), e);
								}
							} else if (field.getType() == FieldType.PACKED_DECIMAL) {
								try {
									row[i] = new Value(vt, BCDUtil.PackedDecimalToString(data, spos, len,
										field.getFractionLength(), _iPackedSign != PACKED_SIGN_REQUIRED,
											_iPackedSignFormat == FixedLengthComponentHelper.PACKED_SIGN_ACEF_BD)
									);
								} catch (NumberFormatException e) {
									throw new StreamException(2073, Integer.toString(i), field.getName(), e);
								} catch (ValueConvertException e) {
									throw new StreamException(2073, Integer.toString(i), field.getName(), e);
								}
							} else if (field.getType() == FieldType.BINARY) {
								byte b[] = new byte[len];
								System.arraycopy(data, spos, b, 0, len);
								row[i] = new Value(b);
							} else if (field.getType() == FieldType.STRING_SHIFTCODE_OMITTED) {
								byte shiftData[] = new byte[len+_shiftIn.length+_shiftOut.length];
								System.arraycopy(_shiftIn, 0, shiftData, 0, _shiftIn.length);
								System.arraycopy(data, spos, shiftData, _shiftIn.length, len);
								System.arraycopy(_shiftOut, 0, shiftData, _shiftIn.length+len, _shiftOut.length);
								String s = new String(shiftData, _encoding);
								try {
									row[i] = new Value(vt, s);
								} catch (ValueConvertException e) {
									throw new StreamException(2073, Integer.toString(i), field.getName(), s);
								}
							} else {
								String s = new String(data, spos, len, _encoding);
								if (field.getType() != FieldType.STRING) {
									s = s.trim();
								}
								try {
									row[i] = new Value(vt, s);
								} catch (ValueConvertException e) {
									throw new StreamException(2073, Integer.toString(i), field.getName(), s);
								}
							}
						}

						// The next record starts after this record's length plus the shift bytes
						// it held.
						rowSpos += _recordlength+nSkippedShiftCode;
					}
				}
				return row;
			}
		} catch (java.io.UnsupportedEncodingException e) {
			throw new StreamException(2061, _encoding);
		}
	}

	private Value[] convertBytesToValueArrayForUTF16(byte data[])
		throws StreamException {

		// The whole input is decoded first so positions below count chars.
		String str = null;
		try {
			str = new String(data, _encoding);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new StreamException(2061, _encoding);
		}

		Value row[] = null;
		getLineFeed();
		try {
			if (getFieldList() == null) {
				if (_delimiter == RD_LINEFEED) {
					// BufferedReader.readLine accepts CR, LF or CRLF endings and drops them from
					// each line.
					BufferedReader reader = new BufferedReader(new StringReader(str));
					String line = reader.readLine();
					while (line != null) {
						row = new Value[1];
						row[0] = new Value(line);
						line = reader.readLine();
					}
					return row;
				} else {
					row = new Value[1];
					row[0] = new Value(str);
					return row;
				}
			} else {
				int i;
				int fieldCnt = getFieldList().size();
				if (_delimiter == RD_LINEFEED) {
					BufferedReader reader = new BufferedReader(new StringReader(str));
					String line = reader.readLine();
					while (line != null) {
						row = new Value[fieldCnt];
						for (i = 0; i < fieldCnt; i++) {
							FieldFixedString field = (FieldFixedString) getFieldList().get(i);
							int spos = field.getStartPos();
							int len = field.getLength();

							// Out-of-range fields are left null, as in the byte-based line-feed
							// path.
							if ((spos < 0) || (spos >= line.length()) || (len <= 0)) {
								row[i] = null;
								continue;
							}

							if (field.getType() == FieldType.BINARY) {
								row[i] = new Value(line.substring(spos, Math.min(spos+len, line.length())).getBytes(_encoding));
							} else {
								String s = line.substring(spos, Math.min(spos+len, line.length()));
								if (field.getType() != FieldType.STRING) {
									s = s.trim();
								}
								try {
									row[i] = new Value(FieldType.toValueType(field.getType()), s);
								} catch (ValueConvertException e) {
									throw new StreamException(2073, Integer.toString(i), field.getName(), s);
								}
							}
						}

						line = reader.readLine();
					}
				} else {
					if (_recordlength == 0) {
						throw new StreamException(2124);
					}
					// Records are cut every _recordlength chars of the decoded text.
					for (int rowSpos = 0; rowSpos < str.length();) {
						int rowEpos = rowSpos+_recordlength;
						row = new Value[fieldCnt];
						for (i = 0; i < fieldCnt; i++) {
							FieldFixedString field = (FieldFixedString) getFieldList().get(i);
							int spos = rowSpos+field.getStartPos();
							int len = field.getLength();

							// Here out-of-range fields become an empty string Value rather than
							// null.
							if ((spos < 0) || (spos >= str.length()) || (spos >= rowEpos) || (len <= 0)) {
								row[i] = new Value(Value.TYPE_STRING);
								continue;
							}

							if (field.getType() == FieldType.BINARY) {
								// The end is the smallest of the field end, the input end and the
								// record end.
								row[i] = new Value(str.substring(spos, Math.min(spos+len, Math.min(str.length(), rowEpos))).getBytes(_encoding));
							} else {
								String s = str.substring(spos, Math.min(spos+len, Math.min(str.length(), rowEpos)));
								if (field.getType() != FieldType.STRING) {
									s = s.trim();
								}
								try {
									row[i] = new Value(FieldType.toValueType(field.getType()), s);
								} catch (ValueConvertException e) {
									throw new StreamException(2073, Integer.toString(i), field.getName(), s);
								}
							}
						}

						rowSpos = rowEpos;
					}
				}
				return row;
			}
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException();
		} catch (IOException e) {
			throw new StreamException(e);
		}
	}

	/**
	 * Sets the record length used with <code>RD_LENGTH</code>
	 */
	public void setRecordLength(int len) {
		// Not checked here; zero is rejected only when reading in RD_LENGTH mode.
		_recordlength = len;
	}

	/**
	 * Gets the record length used with <code>RD_LENGTH</code>
	 */
	public int getRecordLength() {
		return _recordlength;
	}

	/**
	 * Specifies whether the sign is required or not for a packed decimal
	 * constant.
	 *
	 * @param psign
	 *            <code>PACKED_SIGN_REQUIRED</code>,<code>PACKED_SIGN_OPTION</code>
	 *            or <code>PACKED_SIGN_ANY</code>
	 */
	public void setPackedSign(int psign) {
		// Not checked against the constants; an unknown value acts like PACKED_SIGN_OPTION, since
		// reading tests only for REQUIRED and writing only for ANY.
		_iPackedSign = psign;
	}

	/**
	 * Gets whether the sign is required or not for a packed decimal constant.
	 */
	public int getPackedSing() {
		return _iPackedSign;
	}

	public void setPackedSignFormat(int psignfmt) {
		// Any value other than PACKED_SIGN_ACEF_BD acts as the C/D format.
		_iPackedSignFormat = psignfmt;
	}

	/**
	 * Specifies whether the sign is required or not for a zoned decimal
	 * constant.
	 *
	 * @param zsign
	 *            <code>ZONED_SIGN_REQUIRED</code>,<code>ZONED_SIGN_OPTION</code>
	 *            or <code>ZONED_SIGN_ANY</code>
	 */
	public void setZoneSign(int zsign) {
		// Not checked; an unknown value acts like ZONED_SIGN_OPTION, since reading tests only for
		// REQUIRED and writing only for ANY.
		_iZoneSign = zsign;
	}

	/**
	 * Gets whether the sign is required or not for a zoned decimal constant.
	 */
	public int getZoneSign() {
		return _iZoneSign;
	}

	public void setZoneSignFormat(int zsignfmt) {
		// Ignored when the encoding is EBCDIC; otherwise any value other than ZONED_SIGN_C_D
		// selects zone style 2.
		_iZoneSignFormat = zsignfmt;
	}

	public int getZoneSignFormat() {
		return _iZoneSignFormat;
	}

	/**
	 * Sets the line separator appended to each record when writing.
	 * Defaults to <code>LineFeed.AUTO_DETECT</code>.
	 *
	 * @param lf
	 *            the line feed to use
	 */
	public void setLineFeed(LineFeed lf) {
		_linefeed = lf;
	}

	/**
	 * Gets the line separator.
	 */
	public LineFeed getLineFeed() {
		return _linefeed;
	}

	/**
	 * Read/write delimiter. <br>
	 * Default value:<code>RD_LINEFEED</code>
	 *
	 * @param delimiter
	 *            <code>RD_LINEFEED</code>,<code>RD_LENGTH</code>
	 */
	public void setDelimiter(int delimiter) {
		// Every branch tests only for RD_LINEFEED, so any other value takes the fixed-length
		// paths.
		_delimiter = delimiter;
	}

	/**
	 * Gets delimiter.
	 */
	public int getDelimiter() {
		return _delimiter;
	}

	public List getFieldList() {
		return _field_list;
	}

	/**
	 * The reference is stored as given; each element must be a FieldFixedString, since every
	 * conversion casts them.
	 */
	public void setFieldList(List _field_list) {
		this._field_list = _field_list;
	}

	/**
	 * Sets the encoding name first, so an unsupported name still replaces _encoding before the
	 * exception is rethrown.
	 */
	public void setEncoding(String enc) throws UnsupportedEncodingException {
		_encoding = enc;
		try {
			// The first byte of an encoded space, used to pad output lines and to end zoned fields
			// on read.
			byte b[] = " ".getBytes(enc);
			_spaceChar = b[0];
		} catch (UnsupportedEncodingException e) {
			throw e;
		}

		// These two names count as EBCDIC even when the charset lookup below fails.
		_isEBCDIC = "cp500".equalsIgnoreCase(enc)
			|| "ebcdic".equalsIgnoreCase(enc);

		// Shift codes are cleared on each call and set only for an EBCDICCharset; a name that
		// Charset.forName rejects is only printed, leaving them null.
		try {
			_shiftOut = null;
			_shiftIn = null;
			java.nio.charset.Charset cs = java.nio.charset.Charset
					.forName(enc);
			if (cs instanceof EBCDICCharset) {
				_isEBCDIC = true;
				_shiftIn = ((EBCDICCharset) cs).getShiftIn();
				_shiftOut = ((EBCDICCharset) cs).getShiftOut();
			}
		} catch (java.nio.charset.UnsupportedCharsetException e) {
			e.printStackTrace();
		}

	}

	public String getEncoding() {
		return _encoding;
	}

	/**
	 * Needs the record positioned on its first row: that row is read, then next() advances until
	 * it returns false, one Value array per row.
	 */
	private List convertRecrodToList(StreamDataRecord rec)
		throws StreamException {
		if (rec == null || rec.getRecordCount() == 0) {
			return null;
		}

		List list = new ArrayList(rec.getRecordCount());
		Record record = rec.getRecord();
		addValueArray(list, record);
		while (record.next()) {
			addValueArray(list, record);
		}

		return list;
	}

	private void addValueArray(List targ, Record rec) throws StreamException {
		// Takes every field value of the current row in column order.
		Value vals[] = new Value[rec.getFieldCount()];
		for (int col = 0; col < rec.getFieldCount(); col++) {
			vals[col] = rec.getValue(col);
		}
		targ.add(vals);
	}

	private void fillSpace(byte line[], byte spacechar) {
		int len = line.length;
		for (int i = 0; i < len; i++) {
			line[i] = spacechar;
		}
	}

	private byte getSpaceChar(String enc) throws StreamException {
		try {
			byte b[] = " ".getBytes(enc);
			return b[0];
		} catch (java.io.UnsupportedEncodingException e) {
			throw new StreamException(2056, FixedLengthComponentHelper.class.getName(), e.getMessage());
		}
	}

	private int skipShiftCode(byte data[], int pos) {
		return skipShiftCode(data, pos, _shiftIn, _shiftOut);
	}

	/**
	 * Returns the length of a shift-in or shift-out sequence starting at pos, or 0 if neither
	 * matches; shift-in is checked first and later bytes are compared one by one.
	 */
	private int skipShiftCode(byte data[], int pos, byte shiftIn[], byte shiftOut[]) {
		if (pos >= data.length) {
			return 0;
		}
		byte c = data[pos];
		if (shiftIn != null && c == shiftIn[0]) {
			boolean matched = true;
			for (int i = 1; i < shiftIn.length; i++) {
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
			for (int i = 1; i < shiftOut.length; i++) {
				if (data[pos+i] != shiftOut[i]) {
					matched = false;
					break;
				}
			}
			if (matched) {
				return shiftOut.length;
			}
		}
		return 0;
	}

	private int countShiftCode(byte data[]) {
		return countShiftCode(data, 0, data.length, data.length);
	}

	/**
	 * Counts shift bytes from pos up to end, moving end forward by every sequence found so that
	 * the field's content length excludes them; len is a hard limit. E.g. 4 content bytes led by a
	 * 1-byte shift-in move end from pos+4 to pos+5 and give 1.
	 */
	private int countShiftCode(byte data[], int pos, int end, int len) {
		int total = 0;
		while (pos < end && pos < len) {
			int ns = skipShiftCode(data, pos);
			if (ns > 0) {
				total += ns;
				pos += ns;
				end += ns;
			} else {
				pos++;
			}
		}
		// A shift-out right after the content is also counted, so a closing code stays with the
		// field it ends; shift-in is not checked here.
		if (pos == end && pos < len) {
			int ns = skipShiftCode(data, pos, null, _shiftOut);
			if (ns > 0) {
				total += ns;
				pos += ns;
				end += ns;
			}
		}
		return total;
	}

	/**
	 * Returns the input array itself when nothing is removed; otherwise returns a shorter copy
	 * with every shift sequence left out.
	 */
	private byte[] removeShiftCode(byte data[]) {
		int nRemoved = countShiftCode(data);
		if (nRemoved <= 0) {
			return data;
		}

		byte removedData[] = new byte[data.length-nRemoved];
		int i = 0;
		int pos = 0;
		while (pos < data.length) {
			int ns = skipShiftCode(data, pos);
			if (ns > 0) {
				pos += ns;
			} else {
				removedData[i++] = data[pos++];
			}
		}
		return removedData;
	}

	private void info(String msg) {
		if (_context != null) {
			_context.info(msg);
		}
	}

	/**
	 * Mutable start offset and length of a line in the input; ByteTokenizer reuses one instance,
	 * so each next() overwrites the last result.
	 */
	public class Result {
		public int spos;
		public int length;

		public Result set(int spos, int length) {
			this.spos = spos;
			this.length = length;
			return this;
		}
	}

	/**
	 * Splits the input on CR and LF bytes, compared directly whatever the encoding.
	 */
	private class ByteTokenizer {
		private static final byte CR = 0x0d;
		private static final byte LF = 0x0a;
		private int pos = 0;
		private byte data[];
		private Result ret = new Result();

		public ByteTokenizer(byte data[]) {
			this.data = data;
		}

		/**
		 * Skips any CR/LF bytes before the line, then scans to the next CR or LF or the end;
		 * returns null once only line breaks remain. E.g. for CR LF 'a' 'b' LF it returns start 2,
		 * length 2 and leaves pos at 4.
		 */
		public Result next() {
			int spos = pos;
			boolean bStart = false;
			while (pos < data.length) {
				byte b = data[pos];
				if (b == CR || b == LF) {
					if (bStart) {
						break;
					}
				} else {
					if (!bStart) {
						bStart = true;
						spos = pos;
					}
				}
				pos++;
			}
			if (bStart) {
				return ret.set(spos, pos-spos);
			} else {
				return null;
			}
		}
	}

}
