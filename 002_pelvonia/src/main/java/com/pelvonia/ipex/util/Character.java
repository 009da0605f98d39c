package com.pelvonia.ipex.util;

/**
 * XML에서 사용되는 Character를 위한 클래스로, XML SPEC에 나오는 Character
 * Rule에 의거해 구현하였다. 
 */
public class Character
{
	// 문자안에 internal로 관리하는 char type은 basechar,ideographic,
	// combining,digit,extender등이 있다. 문자 타입을 기본 크기 0x100의 
	// 블록으로 나누어 최초 참조시 각 문자의 타입을 지정하고, 그 이후부터는 
	// 메모리에 저장된 타입을 사용한다.

	/**
	 * BaseChar를 나타낸다.
	 */
	public static final byte BASECHAR        = 0x01;

	/**
	 * IdeographicChar를 나타낸다.
	 */
	public static final byte IDEOGRAPHICCHAR = 0x02;

	/**
	 * Combining Char를 나타낸다.
	 */
	public static final byte COMBININGCHAR   = 0x04;

	/**
	 * Digit Char를 나타낸다.
	 */
	public static final byte DIGITCHAR       = 0x08;

	/**
	 * extender를 나타낸다.
	 */
	public static final byte EXTENDER        = 0x10;

	/**
	 * Char를 나타낸다.
	 */
	public static final byte CHAR            = 0x20;

	/**
	 * Set on every entry of a computed block, so a stored entry is never zero. No public type
	 * shares this bit, so isCharType never matches on it.
	 */
	private static final byte CHECKED         = (byte)0x80;

	/**
	 * One lazily built table of 0x100 type bytes per high byte, 256 slots in all. A null slot
	 * means that block has not been computed yet.
	 */
	private static byte[][] s_pCharType = new byte[256][];

	/**
	 * All members are static, so there are no instances.
	 */
	private Character()
	{
	}

	/**
	 * True for any code unit allowed by the XML Char rule. Every letter, digit, combining char and
	 * extender also sets CHAR, so all of them pass.
	 */
	public static boolean isChar(char c)
	{
		return isCharType(c,CHAR);
	}

	/**
	 * Only these four count. Form feed 0x0C and other Unicode spaces return false.
	 */
	public static boolean isWhitespace(char c)
	{
		// Whitespace Rule에 따라, tab, new Line, carriage return, 
		// space 문자를 포함한다.

		return c == ' ' ||
			   c == '\t' ||
			   c == 0x0D ||
			   c == 0x0A;
	}

	/**
	 * True for either character on its own. This does not test for a CR LF pair.
	 */
	public static boolean isCRLF(char c)
	{
		return c == 0x0A || c == 0x0D;
	}

	public static boolean isBaseChar(char c)
	{
		return isCharType(c,BASECHAR);
	}

	public static boolean isIdeographicChar(char c)
	{
		return isCharType(c,IDEOGRAPHICCHAR);
	}

	public static boolean isDigit(char c)
	{
		return isCharType(c,DIGITCHAR);
	}
	
	/**
	 * Digits, combining chars and extenders are not letters here, although isNameChar accepts
	 * them.
	 */
	public static boolean isLetter(char c)
	{
		// Letter ::= BaseChar | Ideographic

		return isBaseChar(c) || isIdeographicChar(c);
	}

	public static boolean isCombining(char c)
	{
		return isCharType(c,COMBININGCHAR);
	}

	public static boolean isExtender(char c)
	{
		return isCharType(c,EXTENDER);
	}

	/**
	 * '.', '-', '_' and ':' carry no type bit, so they are tested directly.
	 */
	public static boolean isNameChar(char c)
	{
		// NameChar ::= Letter | Digit | '.' | '-' | '_' | ':' |
		//			    Combining Char | Extender

		return isLetter(c) ||
			   isDigit(c) ||
			   c == '.' ||
			   c == '-' ||
			   c == '_' ||
			   c == ':' ||
			   isCombining(c) ||
			   isExtender(c);
	}

	/**
	 * Uses the default locale, so the result can differ by locale; under a Turkish locale, for
	 * example, 'i' does not map to 'I'.
	 */
	public static String toUpper(String str)
	{
		return str.toUpperCase();
	}

	public static String toLower(String str)
	{
		return str.toLowerCase();
	}

	/**
	 * Returns "" for an empty or all-whitespace string and throws NullPointerException for null.
	 * For example, " a b\n" gives "a b"; whitespace inside the string is kept.
	 */
	public static String trimWhitespace(String str)
	{
		// 앞뒤의 whitespace 문자를 떼어 버린 string을 반환한다.

		// 처음이 whitespace인지 점검.
		int nBegin = 0;

		for (; nBegin<str.length() && isWhitespace(str.charAt(nBegin));nBegin++);
	
		// 모든 문자가 whitespace에 해당할 경우 empty string 반환.
		if (nBegin == str.length()) return "";

		// 마지막에 whitespace인지 점검.
		int nEnd = str.length()-1;

		// This loop needs no lower bound. str.charAt(nBegin) is not whitespace, so nEnd stops at
		// nBegin at the latest.
		for (; isWhitespace(str.charAt(nEnd));nEnd--);

		// Whitespace가 아닌 실제 문자가 시작되는 위치, 끝나는 위치를 반환한다.
		return str.substring(nBegin,nEnd+1);
	}

	// 입력된 문자가 해당 character type에 속하는지 반환해 주는 method.
	private static boolean isCharType(char c,byte type)
	{
		// 이 내부에서는 16비트-UNI code만 다룬다.

		if (c >= 0x10000)
			return ((type == CHAR) ? (isCharInternal(c)) : (false));

		// The high byte picks the block and the low byte picks the entry. For 0x0E31 that is block
		// 0x0E, entry 0x31.
		int n = (c & 0xFF00) >> 8;

		// 아래의 memory db table이 할당되지 않았으면 먼저 이를 채우도록. 
		if (s_pCharType[n] == null)
			prepareCharType(n);

		// 비교 비트를 통해 해당 문자의 character type을 찾는다.
		return ((s_pCharType[n][c&0xFF] & type) != 0);
	}

	/**
	 * Synchronized and checked again, so a block is computed only once even when several callers
	 * miss it at the same time. The table is filled completely before it is stored in its slot.
	 */
	private static synchronized void prepareCharType(int n)
	{
		if (s_pCharType[n] != null)
			return;

		// For example, n = 0x30 fills the entries for 0x3000 through 0x30FF.
		byte[] table = new byte[0x100];

		// 블록의 기준 문자 계산.
		char c = (char)(n << 8);

		// 블록 안의 각 문자 타입을 계산한다.
		for (int m=0;m<0x100;m++)
			table[m] = (byte)(getCharType((char)(c+m)) | CHECKED);

		// 한 블록 계산이 끝났다. 이를 table에 기록해 놓는다.
		s_pCharType[n] = table;
	}

	/**
	 * Only the first matching category in this order is recorded, and each category also sets
	 * CHAR. A code unit outside every Char range gets 0, for example 0x0000, 0xD800 or 0xFFFE.
	 */
	private static byte getCharType(char c)
	{
		byte cType = 0x00;

		if (isBaseCharInternal(c))
			cType |= (BASECHAR | CHAR);
		else if (isIdeographicCharInternal(c))
			cType |= (IDEOGRAPHICCHAR | CHAR);
		else if (isCombiningCharInternal(c))
			cType |= (COMBININGCHAR | CHAR);
		else if (isDigitCharInternal(c))
			cType |= (DIGITCHAR | CHAR);
		else if (isExtenderCharInternal(c))
			cType |= (EXTENDER | CHAR);
		else if (isCharInternal(c))
			cType |= CHAR;

		// CHECKED is never set here; prepareCharType adds it when the entry is stored.
		return cType;
	}

	/**
	 * A char never exceeds 0xFFFF, so the supplementary range in the rule has no branch here.
	 * Surrogate units 0xD800 to 0xDFFF and 0xFFFE to 0xFFFF return false. ' ' is covered both by
	 * isWhitespace and by the range.
	 */
	private static boolean isCharInternal(char c)
	{
		// Char ::= #x9 | #xA | #xD | [#x20-#xD7FF] | [#xE000-#xFFFD] | 
		//	   [#x10000 - #x10FFFF]

		return isWhitespace(c) ||
			   (' ' <= c && c <= 0xD7FF) ||
			   (0xE000 <= c && c <= 0xFFFD);
	}

	/**
	 * All ranges are inclusive. This runs only while a block table is built, so each character
	 * goes through this chain at most once, not on every lookup. It is tested first in
	 * getCharType, so a match here wins over every later list.
	 */
	private static boolean isBaseCharInternal(char ch)
	{
		// BaseChar ::= [0x0041-0x005A] | [0x0061-0x007A] | 
		//              [0x00C0-0x00D6] | [0x00D8-0x00F6] | [0x00F8-0x00FF] | 
		//              [0x0100-0x0131] | [0x0134-0x013E] | [0x0141-0x0148] | 
		//			    [0x014A-0x017E] | [0x0180-0x01C3] | [0x01CD-0x01F0] | 
		//              [0x01F4-0x01F5] | [0x01FA-0x0217] | [0x0250-0x02A8] | 
		//			    [0x02BB-0x02C1] | 0x0386 | [0x0388-0x038A] | 0x038C | 
		//			    [0x038E-0x03A1] | [0x03A3-0x03CE] | [0x03D0-0x03D6] | 
		//              0x03DA | 0x03DC | 0x03DE | 0x03E0 | [0x03E2-0x03F3] | 
		//              [0x0401-0x040C] | [0x040E-0x044F] | [0x0451-0x045C] | 
		//              [0x045E-0x0481] | [0x0490-0x04C4] | [0x04C7-0x04C8] | 
		//              [0x04CB-0x04CC] | [0x04D0-0x04EB] | [0x04EE-0x04F5] | 
		//              [0x04F8-0x04F9] | [0x0531-0x0556] | 0x0559 | 
		//              [0x0561-0x0586] | [0x05D0-0x05EA] | [0x05F0-0x05F2] | 
		//              [0x0621-0x063A] | [0x0641-0x064A] | [0x0671-0x06B7] | 
		//              [0x06BA-0x06BE] | [0x06C0-0x06CE] | [0x06D0-0x06D3] | 
		//              0x06D5 | [0x06E5-0x06E6] | [0x0905-0x0939] | 
		//			    0x093D | [0x0958-0x0961] | [0x0985-0x098C] | 
		//			    [0x098F-0x0990] | [0x0993-0x09A8] | [0x09AA-0x09B0] | 
		//              0x09B2 | [0x09B6-0x09B9] | [0x09DC-0x09DD] | 
		//              [0x09DF-0x09E1] | [0x09F0-0x09F1] | [0x0A05-0x0A0A] | 
		//              [0x0A0F-0x0A10] | [0x0A13-0x0A28] | [0x0A2A-0x0A30] | 
		//              [0x0A32-0x0A33] | [0x0A35-0x0A36] | [0x0A38-0x0A39] | 
		//			    [0x0A59-0x0A5C] | 0x0A5E | [0x0A72-0x0A74] | 
		//              [0x0A85-0x0A8B] | 0x0A8D | [0x0A8F-0x0A91] | 
		//              [0x0A93-0x0AA8] | [0x0AAA-0x0AB0] | [0x0AB2-0x0AB3] | 
		//			    [0x0AB5-0x0AB9] | 0x0ABD | 0x0AE0 | [0x0B05-0x0B0C] | 
		//			    [0x0B0F-0x0B10] | [0x0B13-0x0B28] | [0x0B2A-0x0B30] | 
		//			    [0x0B32-0x0B33] | [0x0B36-0x0B39] | 0x0B3D | 
		//              [0x0B5C-0x0B5D] | [0x0B5F-0x0B61] | [0x0B85-0x0B8A] | 
		//			    [0x0B8E-0x0B90] | [0x0B92-0x0B95] | [0x0B99-0x0B9A] | 
		//			    0x0B9C | [0x0B9E-0x0B9F] | [0x0BA3-0x0BA4] | 
		//              [0x0BA8-0x0BAA] | [0x0BAE-0x0BB5] | [0x0BB7-0x0BB9] | 
		//			    [0x0C05-0x0C0C] | [0x0C0E-0x0C10] | [0x0C12-0x0C28] | 
		//			    [0x0C2A-0x0C33] | [0x0C35-0x0C39] | [0x0C60-0x0C61] | 
		//			    [0x0C85-0x0C8C] | [0x0C8E-0x0C90] | [0x0C92-0x0CA8] | 
		//              [0x0CAA-0x0CB3] | [0x0CB5-0x0CB9] | 0x0CDE | 
		//			    [0x0CE0-0x0CE1] | [0x0D05-0x0D0C] | [0x0D0E-0x0D10] | 
		//			    [0x0D12-0x0D28] | [0x0D2A-0x0D39] | [0x0D60-0x0D61] | 
		//              [0x0E01-0x0E2E] | 0x0E30 | [0x0E32-0x0E33] | 
		//			    [0x0E40-0x0E45] | [0x0E81-0x0E82] | 0x0E84 | 
		//              [0x0E87-0x0E88] | 0x0E8A | 0x0E8D | [0x0E94-0x0E97] | 
		//              [0x0E99-0x0E9F] | [0x0EA1-0x0EA3] | 0x0EA5 | 0x0EA7 | 
		//              [0x0EAA-0x0EAB] | [0x0EAD-0x0EAE] | 0x0EB0 | 
		//              [0x0EB2-0x0EB3] | 0x0EBD | [0x0EC0-0x0EC4] | 
		//              [0x0F40-0x0F47] | [0x0F49-0x0F69] | [0x10A0-0x10C5] | 
		//			    [0x10D0-0x10F6] | 0x1100 | [0x1102-0x1103] | 
		//			    [0x1105-0x1107] | 0x1109 | [0x110B-0x110C] | 
		//              [0x110E-0x1112] | 0x113C | 0x113E | 0x1140 | 0x114C | 
		//			    0x114E | 0x1150 | [0x1154-0x1155] | 0x1159 | 
		//			    [0x115F-0x1161] | 0x1163 | 0x1165 | 0x1167 | 0x1169 | 
		//			    [0x116D-0x116E] | [0x1172-0x1173] | 0x1175 | 0x119E | 
		//			    0x11A8 | 0x11AB | [0x11AE-0x11AF] | [0x11B7-0x11B8] | 
		//			    0x11BA | [0x11BC-0x11C2] | 0x11EB | 0x11F0 | 0x11F9 | 
		//			    [0x1E00-0x1E9B] | [0x1EA0-0x1EF9] | [0x1F00-0x1F15] | 
		//			    [0x1F18-0x1F1D] | [0x1F20-0x1F45] | [0x1F48-0x1F4D] | 
		//			    [0x1F50-0x1F57] | 0x1F59 | 0x1F5B | 0x1F5D | 
		//			    [0x1F5F-0x1F7D] | [0x1F80-0x1FB4] | [0x1FB6-0x1FBC] | 
		//			    0x1FBE | [0x1FC2-0x1FC4] | [0x1FC6-0x1FCC] | 
		//              [0x1FD0-0x1FD3] | [0x1FD6-0x1FDB] | [0x1FE0-0x1FEC] | 
		//			    [0x1FF2-0x1FF4] | [0x1FF6-0x1FFC] | 0x2126 | 
		//			    [0x212A-0x212B] | 0x212E | [0x2180-0x2182] | 
		//			    [0x3041-0x3094] | [0x30A1-0x30FA] | [0x3105-0x312C] | 
		//			    [0xAC00-0xD7A3]

		return ('A' <= ch && ch <= 'Z') ||
			   ('a' <= ch && ch <= 'z') ||
			   ('\u00C0' <= ch && ch <= '\u00D6') ||
			   ('\u00D8' <= ch && ch <= '\u00F6') ||
			   ('\u00F8' <= ch && ch <= '\u00FF') ||
			   ('\u0100' <= ch && ch <= '\u0131') ||
			   ('\u0134' <= ch && ch <= '\u013E') ||
			   ('\u0141' <= ch && ch <= '\u0148') ||
			   ('\u014A' <= ch && ch <= '\u017E') ||
			   ('\u0180' <= ch && ch <= '\u01C3') ||
			   ('\u01CD' <= ch && ch <= '\u01F0') ||
			   ('\u01F4' <= ch && ch <= '\u01F5') ||
			   ('\u01FA' <= ch && ch <= '\u0217') ||
			   ('\u0250' <= ch && ch <= '\u02A8') ||
			   ('\u02BB' <= ch && ch <= '\u02C1') ||
			   ch == '\u0386' ||
			   ('\u0388' <= ch && ch <= '\u038A') ||
			   ch == '\u038C' ||
			   ('\u038E' <= ch && ch <= '\u03A1') ||
			   ('\u03A3' <= ch && ch <= '\u03CE') ||
			   ('\u03D0' <= ch && ch <= '\u03D6') ||
			   ch == '\u03DA' ||
			   ch == '\u03DC' ||
			   ch == '\u03DE' ||
			   ch == '\u03E0' ||
			   ('\u03E2' <= ch && ch <= '\u03F3') ||
			   ('\u0401' <= ch && ch <= '\u040C') ||
			   ('\u040E' <= ch && ch <= '\u044F') ||
			   ('\u0451' <= ch && ch <= '\u045C') ||
			   ('\u045E' <= ch && ch <= '\u0481') ||
			   ('\u0490' <= ch && ch <= '\u04C4') ||
			   ('\u04C7' <= ch && ch <= '\u04C8') ||
			   ('\u04CB' <= ch && ch <= '\u04CC') ||
			   ('\u04D0' <= ch && ch <= '\u04EB') ||
			   ('\u04EE' <= ch && ch <= '\u04F5') ||
			   ('\u04F8' <= ch && ch <= '\u04F9') ||
			   ('\u0531' <= ch && ch <= '\u0556') ||
			   ch == '\u0559' ||
			   ('\u0561' <= ch && ch <= '\u0586') ||
			   ('\u05D0' <= ch && ch <= '\u05EA') ||
			   ('\u05F0' <= ch && ch <= '\u05F2') ||
			   ('\u0621' <= ch && ch <= '\u063A') ||
			   ('\u0641' <= ch && ch <= '\u064A') ||
			   ('\u0671' <= ch && ch <= '\u06B7') ||
			   ('\u06BA' <= ch && ch <= '\u06BE') ||
			   ('\u06C0' <= ch && ch <= '\u06CE') ||
			   ('\u06D0' <= ch && ch <= '\u06D3') ||
			   ch == '\u06D5' ||
			   ('\u06E5' <= ch && ch <= '\u06E6') ||
			   ('\u0905' <= ch && ch <= '\u0939') ||
			   ch == '\u093D' ||
			   ('\u0958' <= ch && ch <= '\u0961') ||
			   ('\u0985' <= ch && ch <= '\u098C') ||
			   ('\u098F' <= ch && ch <= '\u0990') ||
			   ('\u0993' <= ch && ch <= '\u09A8') ||
			   ('\u09AA' <= ch && ch <= '\u09B0') ||
			   ch == '\u09B2' ||
			   ('\u09B6' <= ch && ch <= '\u09B9') ||
			   ('\u09DC' <= ch && ch <= '\u09DD') ||
			   ('\u09DF' <= ch && ch <= '\u09E1') ||
			   ('\u09F0' <= ch && ch <= '\u09F1') ||
			   ('\u0A05' <= ch && ch <= '\u0A0A') ||
			   ('\u0A0F' <= ch && ch <= '\u0A10') ||
			   ('\u0A13' <= ch && ch <= '\u0A28') ||
			   ('\u0A2A' <= ch && ch <= '\u0A30') ||
			   ('\u0A32' <= ch && ch <= '\u0A33') ||
			   ('\u0A35' <= ch && ch <= '\u0A36') ||
			   ('\u0A38' <= ch && ch <= '\u0A39') ||
			   ('\u0A59' <= ch && ch <= '\u0A5C') ||
			   ch == '\u0A5E' ||
			   ('\u0A72' <= ch && ch <= '\u0A74') ||
			   ('\u0A85' <= ch && ch <= '\u0A8B') ||
			   ch == '\u0A8D' ||
			   ('\u0A8F' <= ch && ch <= '\u0A91') ||
			   ('\u0A93' <= ch && ch <= '\u0AA8') ||
			   ('\u0AAA' <= ch && ch <= '\u0AB0') ||
			   ('\u0AB2' <= ch && ch <= '\u0AB3') ||
			   ('\u0AB5' <= ch && ch <= '\u0AB9') ||
			   ch == '\u0ABD' ||
			   ch == '\u0AE0' ||
			   ('\u0B05' <= ch && ch <= '\u0B0C') ||
			   ('\u0B0F' <= ch && ch <= '\u0B10') ||
			   ('\u0B13' <= ch && ch <= '\u0B28') ||
			   ('\u0B2A' <= ch && ch <= '\u0B30') ||
			   ('\u0B32' <= ch && ch <= '\u0B33') ||
			   ('\u0B36' <= ch && ch <= '\u0B39') ||
			   ch == '\u0B3D' ||
			   ('\u0B5C' <= ch && ch <= '\u0B5D') ||
			   ('\u0B5F' <= ch && ch <= '\u0B61') ||
			   ('\u0B85' <= ch && ch <= '\u0B8A') ||
			   ('\u0B8E' <= ch && ch <= '\u0B90') ||
			   ('\u0B92' <= ch && ch <= '\u0B95') ||
			   ('\u0B99' <= ch && ch <= '\u0B9A') ||
			   ch == '\u0B9C' ||
			   ('\u0B9E' <= ch && ch <= '\u0B9F') ||
			   ('\u0BA3' <= ch && ch <= '\u0BA4') ||
			   ('\u0BA8' <= ch && ch <= '\u0BAA') ||
			   ('\u0BAE' <= ch && ch <= '\u0BB5') ||
			   ('\u0BB7' <= ch && ch <= '\u0BB9') ||
			   ('\u0C05' <= ch && ch <= '\u0C0C') ||
			   ('\u0C0E' <= ch && ch <= '\u0C10') ||
			   ('\u0C12' <= ch && ch <= '\u0C28') ||
			   ('\u0C2A' <= ch && ch <= '\u0C33') ||
			   ('\u0C35' <= ch && ch <= '\u0C39') ||
			   ('\u0C60' <= ch && ch <= '\u0C61') ||
			   ('\u0C85' <= ch && ch <= '\u0C8C') ||
			   ('\u0C8E' <= ch && ch <= '\u0C90') ||
			   ('\u0C92' <= ch && ch <= '\u0CA8') ||
			   ('\u0CAA' <= ch && ch <= '\u0CB3') ||
			   ('\u0CB5' <= ch && ch <= '\u0CB9') ||
			   ch == '\u0CDE' ||
			   ('\u0CE0' <= ch && ch <= '\u0CE1') ||
			   ('\u0D05' <= ch && ch <= '\u0D0C') ||
			   ('\u0D0E' <= ch && ch <= '\u0D10') ||
			   ('\u0D12' <= ch && ch <= '\u0D28') ||
			   ('\u0D2A' <= ch && ch <= '\u0D39') ||
			   ('\u0D60' <= ch && ch <= '\u0D61') ||
			   ('\u0E01' <= ch && ch <= '\u0E2E') ||
			   ch == '\u0E30' ||
			   ('\u0E32' <= ch && ch <= '\u0E33') ||
			   ('\u0E40' <= ch && ch <= '\u0E45') ||
			   ('\u0E81' <= ch && ch <= '\u0E82') ||
			   ch == '\u0E84' ||
			   ('\u0E87' <= ch && ch <= '\u0E88') ||
			   ch == '\u0E8A' ||
			   ch == '\u0E8D' ||
			   ('\u0E94' <= ch && ch <= '\u0E97') ||
			   ('\u0E99' <= ch && ch <= '\u0E9F') ||
			   ('\u0EA1' <= ch && ch <= '\u0EA3') ||
			   ch == '\u0EA5' ||
			   ch == '\u0EA7' ||
			   ('\u0EAA' <= ch && ch <= '\u0EAB') ||
			   ('\u0EAD' <= ch && ch <= '\u0EAE') ||
			   ch == '\u0EB0' ||
			   ('\u0EB2' <= ch && ch <= '\u0EB3') ||
			   ch == '\u0EBD' ||
			   ('\u0EC0' <= ch && ch <= '\u0EC4') ||
			   ('\u0F40' <= ch && ch <= '\u0F47') ||
			   ('\u0F49' <= ch && ch <= '\u0F69') ||
			   ('\u10A0' <= ch && ch <= '\u10C5') ||
			   ('\u10D0' <= ch && ch <= '\u10F6') ||
			   ch == '\u1100' ||
			   ('\u1102' <= ch && ch <= '\u1103') ||
			   ('\u1105' <= ch && ch <= '\u1107') ||
			   ch == '\u1109' ||
			   ('\u110B' <= ch && ch <= '\u110C') ||
			   ('\u110E' <= ch && ch <= '\u1112') ||
			   ch == '\u113C' ||
			   ch == '\u113E' ||
			   ch == '\u1140' ||
			   ch == '\u114C' ||
			   ch == '\u114E' ||
			   ch == '\u1150' ||
			   ('\u1154' <= ch && ch <= '\u1155') ||
			   ch == '\u1159' ||
			   ('\u115F' <= ch && ch <= '\u1161') ||
			   ch == '\u1163' ||
			   ch == '\u1165' ||
			   ch == '\u1167' ||
			   ch == '\u1169' ||
			   ('\u116D' <= ch && ch <= '\u116E') ||
			   ('\u1172' <= ch && ch <= '\u1173') ||
			   ch == '\u1175' ||
			   ch == '\u119E' ||
			   ch == '\u11A8' ||
			   ch == '\u11AB' ||
			   ('\u11AE' <= ch && ch <= '\u11AF') ||
			   ('\u11B7' <= ch && ch <= '\u11B8') ||
			   ch == '\u11BA' ||
			   ('\u11BC' <= ch && ch <= '\u11C2') ||
			   ch == '\u11EB' ||
			   ch == '\u11F0' ||
			   ch == '\u11F9' ||
			   ('\u1E00' <= ch && ch <= '\u1E9B') ||
			   ('\u1EA0' <= ch && ch <= '\u1EF9') ||
			   ('\u1F00' <= ch && ch <= '\u1F15') ||
			   ('\u1F18' <= ch && ch <= '\u1F1D') ||
			   ('\u1F20' <= ch && ch <= '\u1F45') ||
			   ('\u1F48' <= ch && ch <= '\u1F4D') ||
			   ('\u1F50' <= ch && ch <= '\u1F57') ||
			   ch == '\u1F59' ||
			   ch == '\u1F5B' ||
			   ch == '\u1F5D' ||
			   ('\u1F5F' <= ch && ch <= '\u1F7D') ||
			   ('\u1F80' <= ch && ch <= '\u1FB4') ||
			   ('\u1FB6' <= ch && ch <= '\u1FBC') ||
			   ch == '\u1FBE' ||
			   ('\u1FC2' <= ch && ch <= '\u1FC4') ||
			   ('\u1FC6' <= ch && ch <= '\u1FCC') ||
			   ('\u1FD0' <= ch && ch <= '\u1FD3') ||
			   ('\u1FD6' <= ch && ch <= '\u1FDB') ||
			   ('\u1FE0' <= ch && ch <= '\u1FEC') ||
			   ('\u1FF2' <= ch && ch <= '\u1FF4') ||
			   ('\u1FF6' <= ch && ch <= '\u1FFC') ||
			   ch == '\u2126' ||
			   ('\u212A' <= ch && ch <= '\u212B') ||
			   ch == '\u212E' ||
			   ('\u2180' <= ch && ch <= '\u2182') ||
			   ('\u3041' <= ch && ch <= '\u3094') ||
			   ('\u30A1' <= ch && ch <= '\u30FA') ||
			   ('\u3105' <= ch && ch <= '\u312C') ||
			   ('\uAC00' <= ch && ch <= '\uD7A3');
	}

	/**
	 * Tested after BaseChar in getCharType. A code unit that matched an earlier list keeps that
	 * earlier type and never reaches this one.
	 */
	private static boolean isIdeographicCharInternal(char ch)
	{
		//Ideographic ::= [0x4E00-0x9FA5] | 0x3007 | [0x3021-0x3029]

		return ('\u4E00' <= ch && ch <= '\u9FA5') ||
			   (ch == '\u3007') ||
			   ('\u3021' <= ch && ch <= '\u3029');
	}

	/**
	 * Tested third in getCharType, after BaseChar and Ideographic. A match sets COMBININGCHAR,
	 * which counts for isNameChar but not for isLetter.
	 */
	private static boolean isCombiningCharInternal(char ch)
	{
		//CombiningChar ::= [0x0300-0x0345] | [0x0360-0x0361] |
		//                  [0x0483-0x0486] | [0x0591-0x05A1] |
		//			        [0x05A3-0x05B9] | [0x05BB-0x05BD] | 
		//			        0x05BF | [0x05C1-0x05C2] | 0x05C4 | 
		//			        [0x064B-0x0652] | 0x0670 | [0x06D6-0x06E4] | 
		//              	[0x06E7-0x06E8] | [0x06EA-0x06ED] | 
		//			        [0x0901-0x0903] | 0x093C | [0x093E-0x094D] | 
		//			        [0x0951-0x0954] | [0x0962-0x0963] | 
		//			        [0x0981-0x0983] | 0x09BC | 0x09BE | 0x09BF | 
		//			        [0x09C0-0x09C4] | [0x09C7-0x09C8] | 
		//			        [0x09CB-0x09CD] | 0x09D7 | [0x09E2-0x09E3] | 
		//              	0x0A02 | 0x0A3C | 0x0A3E | 0x0A3F | 
		//			        [0x0A40-0x0A42] | [0x0A47-0x0A48] | 
		//			        [0x0A4B-0x0A4D] | [0x0A70-0x0A71] | 
		//			        [0x0A81-0x0A83] | 0x0ABC | [0x0ABE-0x0AC5] | 
		//              	[0x0AC7-0x0AC9] | [0x0ACB-0x0ACD] | 
		//			        [0x0B01-0x0B03] | 0x0B3C | [0x0B3E-0x0B43] | 
		//			        [0x0B47-0x0B48] | [0x0B4B-0x0B4D] | 
		//			        [0x0B56-0x0B57] | [0x0B82-0x0B83] | 
		//			        [0x0BBE-0x0BC2] | [0x0BC6-0x0BC8] | 
		//			        [0x0BCA-0x0BCD] | 0x0BD7 | [0x0C01-0x0C03] | 
		//			        [0x0C3E-0x0C44] | [0x0C46-0x0C48] | 
		//			        [0x0C4A-0x0C4D] | [0x0C55-0x0C56] | 
		//			        [0x0C82-0x0C83] | [0x0CBE-0x0CC4] | 
		//              	[0x0CC6-0x0CC8] | [0x0CCA-0x0CCD] | 
		//			        [0x0CD5-0x0CD6] | [0x0D02-0x0D03] | 
		//			        [0x0D3E-0x0D43] | [0x0D46-0x0D48] | 
		//			        [0x0D4A-0x0D4D] | 0x0D57 | 0x0E31 | 
		//			        [0x0E34-0x0E3A] | [0x0E47-0x0E4E] | 0x0EB1 | 
		//			        [0x0EB4-0x0EB9] | [0x0EBB-0x0EBC] | 
		//			        [0x0EC8-0x0ECD] | [0x0F18-0x0F19] | 0x0F35 | 
		//			        0x0F37 | 0x0F39 | 0x0F3E | 0x0F3F | 
		//			        [0x0F71-0x0F84] | [0x0F86-0x0F8B] | 
		//              	[0x0F90-0x0F95] | 0x0F97 | [0x0F99-0x0FAD] | 
		//              	[0x0FB1-0x0FB7] | 0x0FB9 | [0x20D0-0x20DC] | 
		//              	0x20E1 | [0x302A-0x302F] | 0x3099 | 0x309A

		return ('\u0300' <= ch && ch <= '\u0345') ||	
			   ('\u0360' <= ch && ch <= '\u0361') ||
			   ('\u0483' <= ch && ch <= '\u0486') ||
			   ('\u0591' <= ch && ch <= '\u05A1') ||
			   ('\u05A3' <= ch && ch <= '\u05B9') ||
			   ('\u05BB' <= ch && ch <= '\u05BD') ||
			   ch == '\u05BF' ||
			   ('\u05C1' <= ch && ch <= '\u05C2') ||
			   ch == '\u05C4' ||
			   ('\u064B' <= ch && ch <= '\u0652') ||
			   ch == '\u0670' ||
			   ('\u06D6' <= ch && ch <= '\u06E4') ||
			   ('\u06E7' <= ch && ch <= '\u06E8') ||
			   ('\u06EA' <= ch && ch <= '\u06ED') ||
			   ('\u0901' <= ch && ch <= '\u0903') ||
			   ch == '\u093C' ||
			   ('\u093E' <= ch && ch <= '\u094D') ||
			   ('\u0951' <= ch && ch <= '\u0954') ||
			   ('\u0962' <= ch && ch <= '\u0963') ||
			   ('\u0981' <= ch && ch <= '\u0983') ||
			   ch == '\u09BC' ||
			   ch == '\u09BE' ||
			   ch == '\u09BF' ||
			   ('\u09C0' <= ch && ch <= '\u09C4') ||
			   ('\u09C7' <= ch && ch <= '\u09C8') ||
			   ('\u09CB' <= ch && ch <= '\u09CD') ||
			   ch == '\u09D7' ||
			   ('\u09E2' <= ch && ch <= '\u09E3') ||
			   ch == '\u0A02' ||
			   ch == '\u0A3C' ||
			   ch == '\u0A3E' ||
			   ch == '\u0A3F' ||
			   ('\u0A40' <= ch && ch <= '\u0A42') ||
			   ('\u0A47' <= ch && ch <= '\u0A48') ||
			   ('\u0A4B' <= ch && ch <= '\u0A4D') ||
			   ('\u0A70' <= ch && ch <= '\u0A71') ||
			   ('\u0A81' <= ch && ch <= '\u0A83') ||
			   ch == '\u0ABC' ||
			   ('\u0ABE' <= ch && ch <= '\u0AC5') ||
			   ('\u0AC7' <= ch && ch <= '\u0AC9') ||
			   ('\u0ACB' <= ch && ch <= '\u0ACD') ||
			   ('\u0B01' <= ch && ch <= '\u0B03') ||
			   ch == '\u0B3C' ||
			   ('\u0B3E' <= ch && ch <= '\u0B43') ||
			   ('\u0B47' <= ch && ch <= '\u0B48') ||
			   ('\u0B4B' <= ch && ch <= '\u0B4D') ||
			   ('\u0B56' <= ch && ch <= '\u0B57') ||
			   ('\u0B82' <= ch && ch <= '\u0B83') ||
			   ('\u0BBE' <= ch && ch <= '\u0BC2') ||
			   ('\u0BC6' <= ch && ch <= '\u0BC8') ||
			   ('\u0BCA' <= ch && ch <= '\u0BCD') ||
			   ch == '\u0BD7' ||
			   ('\u0C01' <= ch && ch <= '\u0C03') ||
			   ('\u0C3E' <= ch && ch <= '\u0C44') ||
			   ('\u0C46' <= ch && ch <= '\u0C48') ||
			   ('\u0C4A' <= ch && ch <= '\u0C4D') ||
			   ('\u0C55' <= ch && ch <= '\u0C56') ||
			   ('\u0C82' <= ch && ch <= '\u0C83') ||
			   ('\u0CBE' <= ch && ch <= '\u0CC4') ||
			   ('\u0CC6' <= ch && ch <= '\u0CC8') ||
			   ('\u0CCA' <= ch && ch <= '\u0CCD') ||
			   ('\u0CD5' <= ch && ch <= '\u0CD6') ||
			   ('\u0D02' <= ch && ch <= '\u0D03') ||
			   ('\u0D3E' <= ch && ch <= '\u0D43') ||
			   ('\u0D46' <= ch && ch <= '\u0D48') ||
			   ('\u0D4A' <= ch && ch <= '\u0D4D') ||
			   ch == '\u0D57' ||
			   ch == '\u0E31' ||
			   ('\u0E34' <= ch && ch <= '\u0E3A') ||
			   ('\u0E47' <= ch && ch <= '\u0E4E') ||
			   ch == '\u0EB1' ||
			   ('\u0EB4' <= ch && ch <= '\u0EB9') ||
			   ('\u0EBB' <= ch && ch <= '\u0EBC') ||
			   ('\u0EC8' <= ch && ch <= '\u0ECD') ||
			   ('\u0F18' <= ch && ch <= '\u0F19') ||
			   ch == '\u0F35' ||
			   ch == '\u0F37' ||
			   ch == '\u0F39' ||
			   ch == '\u0F3E' ||
			   ch == '\u0F3F' ||
			   ('\u0F71' <= ch && ch <= '\u0F84') ||
			   ('\u0F86' <= ch && ch <= '\u0F8B') ||
			   ('\u0F90' <= ch && ch <= '\u0F95') ||
			   ch == '\u0F97' || 
			   ('\u0F99' <= ch && ch <= '\u0FAD') ||
			   ('\u0FB1' <= ch && ch <= '\u0FB7') ||
			   ch == '\u0FB9' ||
			   ('\u20D0' <= ch && ch <= '\u20DC') ||
			   ch == '\u20E1' ||
			   ('\u302A' <= ch && ch <= '\u302F') ||
			   ch == '\u3099' ||
			   ch == '\u309A';
	}

	/**
	 * Besides '0' to '9', digits of other scripts such as 0x0660 to 0x0669 also get DIGITCHAR.
	 * isDigit is therefore wider than ASCII digits.
	 */
	private static boolean isDigitCharInternal(char ch)
	{
		//Digit ::= [0x0030-0x0039] | [0x0660-0x0669] | [0x06F0-0x06F9] | 
        //          [0x0966-0x096F] | [0x09E6-0x09EF] | [0x0A66-0x0A6F] | 
        //		    [0x0AE6-0x0AEF] | [0x0B66-0x0B6F] | [0x0BE7-0x0BEF] | 
        //		    [0x0C66-0x0C6F] | [0x0CE6-0x0CEF] | [0x0D66-0x0D6F] | 
        //			[0x0E50-0x0E59] | [0x0ED0-0x0ED9] | [0x0F20-0x0F29]

		return ('0' <= ch && ch <= '9') ||
			   ('\u0660' <= ch && ch <= '\u0669') ||
			   ('\u06F0' <= ch && ch <= '\u06F9') ||
			   ('\u0966' <= ch && ch <= '\u096F') ||
			   ('\u09E6' <= ch && ch <= '\u09EF') ||
			   ('\u0A66' <= ch && ch <= '\u0A6F') ||
			   ('\u0AE6' <= ch && ch <= '\u0AEF') ||
			   ('\u0B66' <= ch && ch <= '\u0B6F') ||
			   ('\u0BE7' <= ch && ch <= '\u0BEF') ||
			   ('\u0C66' <= ch && ch <= '\u0C6F') ||
			   ('\u0CE6' <= ch && ch <= '\u0CEF') ||
			   ('\u0D66' <= ch && ch <= '\u0D6F') ||
			   ('\u0E50' <= ch && ch <= '\u0E59') ||
			   ('\u0ED0' <= ch && ch <= '\u0ED9') ||
			   ('\u0F20' <= ch && ch <= '\u0F29');
	}

	/**
	 * Tested last among the categories. Extenders are name characters but not letters, so
	 * isNameChar accepts them and isLetter does not.
	 */
	private static boolean isExtenderCharInternal(char ch)
	{
		//Extender ::= 0x00B7 | 0x02D0 | 0x02D1 | 0x0387 | 0x0640 | 0x0E46 | 
        //			   0x0EC6 | 0x3005 | [0x3031-0x3035] | [0x309D-0x309E] | 
        //			   [0x30FC-0x30FE]

		return (ch == '\u00B7') ||
			   (ch == '\u02D0') ||
			   (ch == '\u02D1') ||
			   (ch == '\u0387') ||
			   (ch == '\u0640') ||
			   (ch == '\u0E46') ||
			   (ch == '\u0EC6') ||
			   (ch == '\u3005') ||
			   ('\u3031' <= ch && ch <= '\u3035') ||
			   ('\u309D' <= ch && ch <= '\u309E') ||
			   ('\u30FC' <= ch && ch <= '\u30FE');
	}
}
