/*
 * Represents stream kinds as int bit flags, one bit per kind, so kinds can be combined with | and
 * tested with &. toString writes the names of the set bits, and strToType parses a single name
 * back to its flag.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

public class StreamType {
	
	/**
	 * Private constructor; only the static flags and methods are meant to be used.
	 */
	private StreamType() {}
	
	
	/**
	 * Zero has no bits set, so toString(UNKNOWN) returns an empty string.
	 */
	public final static int UNKNOWN = 0x0000;
	
	/**
	 * 型が型：線形バイナリ型のストリームを示します。
	 */
	public final static int BINARY = 0x0001;
	
	/**
	 * 型が型：線形テキスト型のストリームを示します。
	 */
	public final static int TEXT = 0x0002;
	
	/**
	 * 内容が純HTMLのストリームを示します。
	 */
	public final static int HTML = 0x0004;
	
	/**
	 * 型が型：パラメータリスト型のストリームを示します。
	 */
	public final static int PARAMETER_LIST = 0x0008;
	
	/**
	 * 型が型：レコード型のストリームを示します。
	 */
	public final static int RECORDS = 0x0010;

	/**
	 * 型が型：CSV型を示します。
	 */
	public final static int CSV = 0x0020;
	
	/**
	 * 型が型：固定長テキデスト型を示します。
	 */
	public final static int FIXED_STRING = 0x0040;
	
	/**
	 * MIME型を示します。
	 */
	public final static int MIME = 0x0080;
	
	/**
	 * XMLドキュメントを示します。
	 */
	public final static int XML = 0x0100;
	
	/**
	 * JSONを示します。
	 */
	public final static int JSON = 0x0200;
	
	/**
	 * すべての型を示します。
	 */
	public final static int ALL = BINARY | TEXT | HTML | PARAMETER_LIST | RECORDS | CSV | FIXED_STRING | MIME | XML | JSON; 

	
	
	/**
	 * 型を文字列表現に変換します。
	 */
	public static String toString(int type) {
		// Tests each flag in a fixed order and appends its name, and flag adds '|' before each
		// name after the first; bits outside ALL are ignored. For example, TEXT | CSV is 0x0022,
		// which gives "TEXT|CSV".
		StringBuffer buf = new StringBuffer(100);
		
		boolean flag = false;

		if ((type & BINARY) == BINARY) {
			buf.append("BINARY");
			flag = true;
		}
		
		if ((type & TEXT) == TEXT) {
			if (flag) buf.append('|');
			buf.append("TEXT");
			flag = true;
		}
		
		if ((type & HTML) == HTML) {
			if (flag) buf.append('|');
			buf.append("HTML");
			flag = true;
		}
		
		if ((type & PARAMETER_LIST) == PARAMETER_LIST) {
			if (flag) buf.append('|');
			buf.append("ParameterList");
			flag = true;
		}
	
		if ((type & RECORDS) == RECORDS) {
			if (flag) buf.append('|');
			buf.append("Records");
			flag = true;
		}

		if ((type & CSV) == CSV) {
			if (flag) buf.append('|');
			buf.append("CSV");
			flag = true;
		}
		
		if ((type & FIXED_STRING) == FIXED_STRING) {
			if (flag) buf.append('|');
			buf.append("FixedLength");
			flag = true;
		}

		if ((type & MIME) == MIME) {
			if (flag) buf.append('|');
			buf.append("MIME");
			flag = true;
		}

		if ((type & XML) == XML) {
			if (flag) buf.append('|');
			buf.append("XML");
			flag = true;
		}

		if ((type & JSON) == JSON) {
			if (flag) buf.append('|');
			buf.append("JSON");
			flag = true;
		}
		
		return buf.toString();
	}
	
	
	/**
	 * Matches one name ignoring case. Record and Records both give RECORDS, and FixedString and
	 * FixedLength give FIXED_STRING, so each name that toString writes parses back. A joined
	 * string like "TEXT|CSV" matches nothing and yields UNKNOWN, and a null str throws
	 * NullPointerException.
	 */
	public static int strToType(String str) {
		if (str.equalsIgnoreCase("BINARY"))
			return BINARY;
		if (str.equalsIgnoreCase("TEXT"))
			return TEXT;
		if (str.equalsIgnoreCase("HTML"))
			return HTML;
		if (str.equalsIgnoreCase("ParameterList"))
			return PARAMETER_LIST;
		if (str.equalsIgnoreCase("Record"))
			return RECORDS;
		if (str.equalsIgnoreCase("Records"))
			return RECORDS;
		if (str.equalsIgnoreCase("CSV"))
			return CSV;
		if (str.equalsIgnoreCase("FixedString"))
			return FIXED_STRING;
		if (str.equalsIgnoreCase("FixedLength"))
			return FIXED_STRING;
		if (str.equalsIgnoreCase("MIME"))
			return MIME;
		if (str.equalsIgnoreCase("XML"))
			return XML;
		if (str.equalsIgnoreCase("JSON"))
			return JSON;
		return UNKNOWN; 
	}
	

}
