/*
 * Parses and writes back a header field whose value is a single atom. parse reads the field's
 * first raw value and accepts only an empty value or exactly one atom, with comments skipped. It
 * stores the atom in _strValue, decoded if requested. A quoted string, a special, an error or a
 * second atom makes it return false. unparse writes _strValue back, either encoded in the part's
 * header charset or as plain ASCII.
 */
package com.pelvonia.imime;

import java.io.UnsupportedEncodingException;

public class SimpleParser extends FieldParser {

	private final static short S_BEGIN   = 1;
	private final static short S_ATOM    = 2;
	private final static short S_END     = 3;
	
	private int _nFlags;
	private boolean _bDecode;
	private String _strValue;

	public SimpleParser(boolean bRecognizeComment, boolean bTSpecial, boolean bDecode) {
		_nFlags = 0;
		_bDecode = bDecode;
		_strValue = ""; 

		if (bRecognizeComment)
			_nFlags |= Tokenizer.F_RECOGNIZECOMMENT;
		// With tspecials, "text/plain" splits into "text", "/" and "plain", so parse fails.
		// Otherwise '.' and '\\' are the extra specials and "text/plain" is one atom.
		if (bTSpecial)
			_nFlags |= Tokenizer.F_TSPECIAL;
		else
			_nFlags |= Tokenizer.F_SPECIAL;
	}
	
	public SimpleParser(String strValue, boolean bEncode) {
		_strValue = strValue;
		_bDecode = bEncode;
		_nFlags = 0; 
	}
	
	@Override
	public boolean parse(Part part, String strName, BooleanHolder bExist) {
		ByteBuffer strValue = part.getRawField(strName, 0, bExist);
		// An absent field is not an error and leaves the stored value unchanged.
		if (!bExist.b)
			return true;

		Tokenizer t = new Tokenizer(strValue, _nFlags);
		short state = S_BEGIN;

		ByteBuffer strToken = new ByteBuffer();
		while (state != S_END) {
			short token = t.getToken(strToken);
			if (token == Tokenizer.T_COMMENT)
				continue;
			if (state == S_BEGIN) {
				if (token == Tokenizer.T_ATOM) {
					try {
						_strValue = _bDecode ?
							decode(strToken) : strToken.toString("UTF8");
					} catch (UnsupportedEncodingException e) {
						// not occure
					}
					state = S_ATOM;
				} else if(token == Tokenizer.T_END)
					state = S_END;
				else
					return false;
			} else if (state == S_ATOM) {
				if(token == Tokenizer.T_END)
					state = S_END;
				else
					return false;
			}
		}
		return true;
	}

	@Override
	public boolean unparse(Part part, ByteBuffer strValue) {
		if (_bDecode)
			strValue.replace(encode(_strValue, part.getHeaderCharset()));
		else {
			if (!isAscii(_strValue))
				return false;
			try {
				strValue.replace(_strValue, "UTF8");
			} catch (UnsupportedEncodingException e) {
				// not occure
			}
		}
		return true;
	}

	public String getValue() {
		return _strValue;
	}
}
