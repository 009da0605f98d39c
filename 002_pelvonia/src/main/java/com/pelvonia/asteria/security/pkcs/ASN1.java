/*
 * Static helpers for ASN.1 encoding and display, plus the base type whose subclasses produce their
 * own bytes through getEncoded. Encoding works in two passes: callers first add up 2 header bytes,
 * getLengthOfLENGTH and content sizes to allocate a buffer, then fill it. writeHeader returns the
 * next free position, so tags, lengths and contents can be chained into one array. The OID helpers
 * convert between dotted strings and base-128 component bytes, and the hex helpers print bytes in
 * rows of 16 under a four-digit hex offset.
 */
package com.pelvonia.asteria.security.pkcs;

import java.io.PrintStream;

public abstract class ASN1 {
public static final int TYPE__DONT_CARE = 0;
public static final int TYPE_BOOLEAN = 1;
public static final int TYPE_INTEGER = 2;
public static final int TYPE_BIT_STRING = 3;
public static final int TYPE_OCTET_STRING = 4;
public static final int TYPE_NULL = 5;
public static final int TYPE_OID = 6;
public static final int TYPE_SEQUENCE = 16;
public static final int TYPE_SET = 17;
public static final int TYPE_PRINTABLESTRING = 19;
public static final int TYPE_T61STRING = 20;
public static final int TYPE_IA5STRING = 22;
public static final int TYPE_UTCTIME = 23;
/**
 * Indexed by the low five bits of an identifier, so its 32 entries cover tag numbers 0 to 31,
 * which getTypeName relies on.
 */
static final String[] TYPE_NAMES = {
	"UNDEFINED", "BOOLEAN", "INTEGER", "BIT STRING"
	, "OCTET STRING", "NULL", "OID", "ObjectDescriptor"
	, "EXTERNAL", "REAL", "ENUMERATED", "*UNKNOWN*"
	, "*UNKNOWN*", "*UNKNOWN*", "*UNKNOWN*", "*UNKNOWN*"
	, "SEQUENCE", "SET", "NumericString", "PrintableString"
	, "T61String", "VideoString", "IA5String", "UTCTime"
	, "GeneralizedTime", "GraphicString", "VisibleString", "GeneralString"
	, "CharacterString", "*UNKNOWN*", "*UNKNOWN*", "*UNKNOWN*"
}; 

public static final String ID_COMMONUNIT_NAME = "2.5.4.3";
public static final String ID_COUNTRY_NAME = "2.5.4.6";
public static final String ID_ORGANIZATION_NAME = "2.5.4.10";
public static final String ID_DATA = "1.2.840.113549.1.7.1";
public static final String ID_SIGNED_DATA = "1.2.840.113549.1.7.2";
public static final String ID_ENVELOPED_DATA = "1.2.840.113549.1.7.3";

static final byte[] NULL_SEQ = {0x30, 0x00};	
static final byte[] NULL_SET = {0x31, 0x00};	
static final byte[] NULL_ECONTENT = {
			0x30, 0x0b, 0x06, 0x09, 0x2a, (byte)0x86
			, 0x48, (byte)0x86, (byte)0xf7, 0x0d, 0x01
			, 0x07, 0x01
	};

static final byte[] ASN1_OID_SIGNEDDATA = {
		0x06, 0x09, 0x2a, (byte)0x86
		, 0x48, (byte)0x86, (byte)0xf7, 0x0d
		, 0x01, 0x07, 0x02
};

static final byte[] ASN1_OID_ENVELOPEDDATA = {
		0x06, 0x09, 0x2a, (byte)0x86
		, 0x48, (byte)0x86, (byte)0xf7, 0x0d
		, 0x01, 0x07, 0x03
};

static final byte[] OID_DATA = {
		0x2A ,(byte) 0x86, 0x48 ,(byte) 0x86 ,(byte) 0xF7
		, 0x0D, 0x01, 0x07, 0x01
};

/**
 * INTEGER 타입 인코딩시 길이를 반환한다.
 * @param i	값
 * @return	20412 -> 2, 127 -> 1, 128 -> 2
 */
public static int getLengthOfINTEGER(int i) {
	// A negative value is mapped to -i-1, which needs the same number of bytes; for example -129
	// becomes 128, which needs one byte plus a sign byte, so the result is 2.
	if(i < 0)
		i = (-i) - 1;	// 1's complement
	
	int len = 1;
	// Counts base-256 digits: for 20412 one division leaves 79, so len is 2, and no sign byte is
	// added since 79 is at most 0x7f.
	while((i / 0x100) != 0) {
		len++;
		i /= 0x100;
	}
	
	// MSB가 1인경우에는 Signed bit로 처리되어서
	// 추가로 1바이트가 필요함.
	if(i > 0x7f) {	
		len++;
	}
	
	return len;
}

/**
 * INTEGER 값을 인코딩하여 반환한다.
 * @param i	값
 * @return	204 -> {0x02, 0x02, 0x00, 0xCC}<br>
 * 			128 -> {0x02, 0x02, 0x00, 0x80}<br>
 * 			127 -> {0x02, 0x01, 0x7F}
 */
public static byte[] getEncodedINTEGER(int i) {
	int len = getLengthOfINTEGER(i);
	byte[] data = new byte[len + 2];
	
	data[0] = 0x02;	// INTEGER TAG
	data[1] = (byte)len;
	// Writes the len low-order bytes of i big-endian; for 204, len is 2, so idx 1 writes 0x00 and
	// idx 0 writes 0xCC.
	for(int j = 2, idx = len - 1; idx >= 0; idx--) {
		data[j++] = (byte)(i >>> (idx * 8));
	}
	
	return data;
}


/**
 * LENGTH bytes 길이를 구한다.
 * @param length	값
 * @return	length가 127 이하이면 0, ~255 --> 1, ~65535 --> 2, ~16777215 --> 3...
 */
public static int getLengthOfLENGTH(int length) {
	// Counts only the extra length bytes after the 0x80+n prefix byte; a result of 0 means the
	// length fits in the single length byte.
	if(length < 0x80)
		return 0;
	if(length < 0x100)
		return 1;
	if(length < 0x10000)
		return 2;
	if(length < 0x1000000)
		return 3;
	
	return 4;
}


/**
 * Writes ASN.1 encoded data start tag and length.
 * @param identifier	tag identifier<br>
 * 			e.g.) ASN1.writeHeader(0x30, 4000, data, 0);
 * @param length	encoded data length
 * @param data		byte array buffer
 * @param pos		data 버퍼 위치
 * @return	tag와 length를 쓴 다음의 data 버퍼 위치
 */
public static int writeHeader(int identifier, int length, byte[] data, int pos) {
	data[pos++] = (byte)identifier;
	
	if(length < 0x80) {				// use single byte for length. 
		data[pos++] = (byte)length;
	}
	else {
		int width = getLengthOfLENGTH(length);
		
		// Long form: 0x80 plus the byte count, then the length big-endian; 4000 gives width 2 and
		// bytes 0x82 0x0F 0xA0.
		data[pos++] = (byte)(0x80 + width);
		for(int i = width - 1; i >= 0; i--)
			data[pos++] = (byte)(length >>> (i * 8));
	}

	return pos;
}

public static String getTypeName(int identifier) {
	// Context-specific identifiers print as their bracketed number, so 0xA0 gives [0]; every other
	// identifier is looked up by its low five bits only.
	if( (identifier & 0xC0) == 0x80 ) {	// Context-Specific
		return "[" +(identifier & 0x1f) + "]" ;
	}
	
	return TYPE_NAMES[identifier & 0x1f];
}

public static String getObjectIdentifier(byte[] oidData) {
	int val = oidData[0];
	// The first byte packs the first two components as 40 times the first plus the second, so 85
	// gives 2.5.
	String oid = (val/40) + "." + (val % 40);
	
	val = 0;
	// Later components are base-128 digits; a byte with the high bit clear ends a component, so
	// 0x86 0x48 gives 6*128+72 = 840.
	for(int i = 1; i < oidData.length; i++) {
		val <<= 7;
		val += oidData[i] & 0x7f;
		if(oidData[i] >= 0) {
			oid += "." + val;
			val = 0;
		}
	}
			
	return oid;
}

/**
 * OBJECT IDENTIFIER를 인코딩 한다.
 * @param oid	String representation of OID
 * @return	byte array of DER encoded OID
 */
public static byte[] getEncodedOID(String oid) {
	// A null string, a non-numeric component or fewer than three components throws inside the try,
	// so the result is an empty array rather than an exception.
	try {
		int strLen = oid.length();
		byte[] data = new byte[strLen];
		int idx = oid.indexOf('.', 0);
		int val = Integer.parseInt(oid.substring(0, idx));
		idx++;
		int idx1 = oid.indexOf('.', idx);
		int val1 = Integer.parseInt(oid.substring(idx, idx1));
		int i = 0;
		// The first two components share one byte: 1.2 gives 1*40+2 = 42.
		data[i++] = (byte)(val * 40 + val1);
		
		do {
			idx1++;	// skip '.'
			idx = idx1;

			idx1 = oid.indexOf('.', idx);
			if(idx1 < 0)
				idx1 = strLen;
			
			val = Integer.parseInt(oid.substring(idx, idx1));

			boolean z = false;
			// Emits seven-bit groups from bit 28 down, skipping leading zero groups and setting
			// 0x80 on all but the last, so 840 gives 0x86 0x48.
			for(int j = 28; j >= 0; j -= 7) {
				byte b = (byte)((val >>> j) & 0x7f);
				// the last group is always written so that a 0 component is kept
				if(z == false && (b != 0 || j == 0))
					z = true;
				
				if(z) {
					if(j > 0)
						b |= 0x80;
					data[i++] = b;
				}
			}
		} while(idx1 < strLen);
	
		// data was sized by the string length as scratch space; only the i bytes written are
		// returned.
		byte[] enc = new byte[i];
		System.arraycopy(data, 0, enc, 0, i);	
		
		return enc;		
	} catch (Exception e) {
		return new byte[0];
	}
}

public static void printHex(PrintStream out, byte[] bytes) {
	for(int i = 0; i < bytes.length; i++) {
		if((i % 16) == 0) {
			if(i > 0)
				out.println();
			
			String str = Integer.toHexString(i);
			// The cases fall through, so one digit gets three zeros, two digits get two and three
			// digits get one, which makes every offset four hex digits.
			switch(str.length()) {
			case 1 :
				out.print("0");
			case 2 :
				out.print("0");
			case 3 :
				out.print("0");
			}
		
			out.print(str + "  ");
		}
		
		// Maps the signed byte to 0..255 and pads single hex digits with a zero.
		int val = bytes[i] < 0 ? 0x100 + bytes[i] : bytes[i];
		String str = Integer.toHexString(val);
		out.print((str.length() > 1 ? str : "0" + str) + " ");
	}
	out.println();
}

public static String toHexString(String indent, byte[] bytes, boolean lineHeader) {
	// A null array gives an empty string; with lineHeader false, all bytes go on one line without
	// offsets or indent.
	if(bytes == null)
		return "";

	StringBuffer hexStr = new StringBuffer();
	for(int i = 0; i < bytes.length; i++) {
		if(lineHeader && (i % 16) == 0) {
			if(i > 0)
				hexStr.append('\n');
			hexStr.append(indent);
			String str = Integer.toHexString(i);
		
			switch(str.length()) {
			case 1 :
				hexStr.append("000");
				break;
			case 2 :
				hexStr.append("00");
				break;
			case 3 :
				hexStr.append('0');
				break;
			}
		
			hexStr.append(str).append(":  ");
		}
		
		int val = bytes[i] < 0 ? 0x100 + bytes[i] : bytes[i];
		String str = Integer.toHexString(val);
		if(val < 0x10)
			hexStr.append('0');
		hexStr.append(str).append(' ');
	}
	
	return hexStr.toString();
}

public abstract byte[] getEncoded();

public String toString() {
	return toString("");
}
/**
 * Subclasses override this to indent multi-line output, and toString() passes an empty indent.
 */
public String toString(String indent) {
	return super.toString();
}
}
