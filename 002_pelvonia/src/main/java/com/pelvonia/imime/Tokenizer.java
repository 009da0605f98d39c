/*
 * Splits a header field value into tokens one at a time. Each getToken call skips spaces and tabs
 * from the cursor _it and copies the next token's text into the caller's buffer. The token is a
 * comment, domain literal, quoted string, single special byte or atom; T_END marks the end of data
 * and T_ERROR marks malformed input. The flag bits decide whether '(' and '[' open comments and
 * domain literals, and which extra bytes split atoms.
 */
package com.pelvonia.imime;

public class Tokenizer {
	public final static short T_SPECIAL =     1;
	public final static short T_ATOM =        2;
	public final static short T_QSTRING =     3;
	public final static short T_DOMAIN =      4;
	public final static short T_COMMENT =     5;
	public final static short T_END =         0;
	public final static short T_ERROR =      -1;

	public final static short F_RECOGNIZECOMMENT =  1;
	public final static short F_RECOGNIZEDOMAIN =   2;
	public final static short F_SPECIAL =         256;
	public final static short F_TSPECIAL =        512;
	public final static short F_ESPECIAL =       1024;
	public final static short F_APPEND_BACK_SLASH =4096;
	
	protected ByteBuffer _str;
	protected int _it;
	protected int _nFlags;

	public Tokenizer(ByteBuffer str, int nFlags) {
		_str = new ByteBuffer(str);
		_it = 0; 
		_nFlags = nFlags; 
	}

	public short getToken(ByteBuffer strToken) {
		strToken.setLength(0);

		while (true) {
			while ((_it != _str.length()) && isSpace((char) _str.charAt(_it)))
				_it++;
			
			if (_it == _str.length())
				return T_END;

			// Comments nest and keep their parentheses: "(a(b)c) x" yields "(a(b)c)". A backslash
			// is dropped, and the byte after it is copied without changing the depth.
			if (((_nFlags & F_RECOGNIZECOMMENT) != 0) && (_str.charAt(_it) == '(')) {
				
				int nComment = 1;

				addCharToString(strToken, _str.charAt(_it));
				_it++;
				while ((_it != _str.length()) && (nComment != 0)) {
					if (_str.charAt(_it) == '(')
						nComment++;
					else if (_str.charAt(_it) == ')')
						nComment--;
					else if (_str.charAt(_it) == '\\') {
						_it++;
						if (_it == _str.length())
							return T_ERROR;
					}

					addCharToString(strToken, _str.charAt(_it));
					_it++;
				}
				// The last byte consumed must be ')', so data that ends inside a comment on any
				// other byte gives T_ERROR.
				if (_str.charAt(_it - 1) != ')')
					return T_ERROR;
				return T_COMMENT;
			} else if (((_nFlags & F_RECOGNIZEDOMAIN) != 0) && (_str.charAt(_it) == '[')) {
				addCharToString(strToken, _str.charAt(_it));
				_it++;
				while ((_it != _str.length()) && (_str.charAt(_it) != ']')) {
					if (_str.charAt(_it) == '[')
						return T_ERROR;

					if (_str.charAt(_it) == '\\') {
						_it++;
						if (_it == _str.length())
							return T_ERROR;
					}

					addCharToString(strToken, _str.charAt(_it));
					_it++;
				}
				if (_it == _str.length())
					return T_ERROR;

				addCharToString(strToken, _str.charAt(_it));
				_it++;
				return T_DOMAIN;
			} else if (_str.charAt(_it) == '"') {
				_it++;
				while ((_it != _str.length()) && (_str.charAt(_it) != '"')) {
					if (_str.charAt(_it) == '\\' && ((_nFlags & F_APPEND_BACK_SLASH) == 0)) {
						_it++;
						if (_it == _str.length())
							return T_ERROR;
					}
					addCharToString(strToken, _str.charAt(_it));
					_it++;
				}
				if (_it == _str.length())
					return T_ERROR;
				_it++;
				return T_QSTRING;
			} else if (isSpecial((char) _str.charAt(_it), _nFlags)) {
				addCharToString(strToken, _str.charAt(_it));
				_it++;
				return T_SPECIAL;
			}
			
			// A CR, LF or other control byte at the start of a token is an error. The atom loop
			// below stops before such a byte, so the error comes on the next call.
			if (isCtl((char) _str.charAt(_it))) {
				return T_ERROR;
			}
			
			// Bytes above 0x7F are negative and sign-extend to chars from 0xFF80 up, so they count
			// as atom bytes, not control bytes.
			while ((_it != _str.length()) && 
				   !isSpecial((char) _str.charAt(_it), _nFlags) && !isCtl((char) _str.charAt(_it)) && !isSpace((char) _str.charAt(_it))) {
				addCharToString(strToken, _str.charAt(_it));
				_it++;
			}
			
			return T_ATOM;
		}
	}
	
	public static boolean isCtl(char c) {
		return ((int) c <= 31) || ((int) c == 127);
	}

	public static boolean isSpace(char c) {
		return (c == ' ' || c == '\t');
	}

	public static boolean isSpecial(char c, int nFlags) {
		return (c == '(' || c == ')' || c == '<' || c == '>' || c == '@' || 
			    c == ','  || c == ';'  || c == ':' || c == '"' || c == '[' || c == ']')
			    ||
			   (((nFlags & F_SPECIAL) != 0)  && (c == '.' || c == '\\'))
			    ||
			   (((nFlags & F_TSPECIAL) != 0) && (c == '/' || c == '?' || c == '=' || c == '\\'))
			    ||
			   (((nFlags & F_ESPECIAL) != 0) && (c == '/' || c == '?' || c == '.' || c == '='));
	}
	
	private static void addCharToString(ByteBuffer str, byte c) {
		 if (str.length() + 10 > str.capacity()) 
			 str.ensureCapacity(str.length() * 2);
		 str.append(c);
	}
}
