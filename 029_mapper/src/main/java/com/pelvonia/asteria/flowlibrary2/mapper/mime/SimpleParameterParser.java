/*
 * Parses a header field by keeping the text before the first semicolon as a main value and leaving
 * the rest to the inherited parameter handling. parse fills _value from the raw field and then
 * calls parseParameter on the same tokenizer. unparse writes _value back, quoted or encoded in the
 * part's header charset, before the parameters. MIMEParameterParser reads the results through
 * getValue and getParameter.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.mime;

import com.pelvonia.imime.BooleanHolder;
import com.pelvonia.imime.ByteBuffer;
import com.pelvonia.imime.ParameterFieldParser;
import com.pelvonia.imime.Part;
import com.pelvonia.imime.Tokenizer;

import java.io.UnsupportedEncodingException;

class SimpleParameterParser extends ParameterFieldParser
{
	private String _value = "";

	public SimpleParameterParser()
	{
		super(true);
	}

	public SimpleParameterParser(String value)
	{
		super(true);
		_value  = value;
	}

	public boolean parse(Part part, String strName, BooleanHolder bExist)
	{
		ByteBuffer strValue = part.getRawField(strName, 0, bExist);
		// A missing field counts as success, and _value keeps its constructed value.
		if(!bExist.b)
			return true;

		Tokenizer t = new Tokenizer(strValue, 513);

		ByteBuffer strToken = new ByteBuffer(strValue.length());

		try
		{
			// Collect the tokens before the first ';' as the main value
			ByteBuffer strFirst = new ByteBuffer(strValue.length());
			while(true)
			{
				int token = t.getToken(strToken);
				if(token == 5) continue;
				if(token == 0) break;
				if(token == -1) return false;
				if((token == 1) && (strToken.toString("UTF8").compareTo(";") == 0)) break;

				strFirst.append(strToken);
			}

			// Only a non-empty first segment replaces _value. A field that starts with a semicolon
			// keeps the earlier value.
			if(strFirst.length() > 0) _value = decode(strFirst, true, null);
		}
		catch(UnsupportedEncodingException e)
		{
		}

		// The tokenizer is passed on already positioned just after the semicolon, so parameter
		// parsing starts from there.
		return parseParameter(part, t, 2);
	}

	public boolean unparse(Part part, ByteBuffer strValue)
	{
		try
		{
			if(isAscii(_value))
				strValue.append(getAtomOrQString(_value, false), "UTF8");
			else
				strValue.append(encode(_value, part.getHeaderCharset(), "", true));
		}
		catch(UnsupportedEncodingException e)
		{
		}

		return unparseParameter(part, strValue);
	}

	public String getValue()
	{
		return _value;
	}
}
