/*
 * Base class for byte-oriented mapper functions. internalInit registers the optional Encoding and
 * OutputType string properties. Subclasses call it before adding their own properties, read their
 * main input with getBinaryInput and hand the finished bytes to setResult. Both conversions use
 * the same Encoding, defaulting to utf-8 when it is absent or empty, so text going in and text
 * coming out pass through one charset.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.binary;

import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

import java.io.UnsupportedEncodingException;

/**
 * バイナリを扱う関数の親となる抽象クラスです。<br>
 */
public abstract class BinaryFunction extends Function
{
	private static final String PROPERTY_ENCODING = "Encoding";
	private static final String PROPERTY_OUTPUT_TYPE = "OutputType";

	protected void internalInit()
	{
		registProperty(PROPERTY_ENCODING, Value.TYPE_STRING, false);
		registProperty(PROPERTY_OUTPUT_TYPE, Value.TYPE_STRING, false);
	}
	
	protected byte[] getBinaryInput(Value input) throws MapperException
	{	
		byte[] ret = null;

		if(input.getType() == Value.TYPE_BINARY)
		{
			ret = input.byteValue();
		}
		else
		{
			// Any non-binary value is encoded from its toString form; an unknown charset name
			// surfaces as a MapperException wrapping the UnsupportedEncodingException.
			String strIn = input.toString();
			try
			{
				String enc = getPropertyString(PROPERTY_ENCODING);
				if(enc == null || enc.length() == 0)
					enc = "utf-8";
				ret = strIn.getBytes(enc);
			}
			catch(UnsupportedEncodingException e)
			{
				throw new MapperException(e);
			}
		}
		if(ret == null)
			throw new MapperException(2301, input);
		
		return ret;
	}
	
	protected void setResult(byte[] data, Value output) throws MapperException
	{
		String outtype = getPropertyString(PROPERTY_OUTPUT_TYPE);
		// Only an absent, empty or exactly "Binary" OutputType keeps the bytes; any other string,
		// for example "String", decodes them into text.
		if(outtype == null || outtype.length() == 0 || outtype.equals("Binary"))
			output.setValue(data);
		else
		{
			try
			{
				String enc = getPropertyString(PROPERTY_ENCODING);
				String ret = null;
				if(enc == null || enc.length() == 0)
					enc = "utf-8";
				ret = new String(data, enc);
				output.setValue(ret);
			}
			catch(UnsupportedEncodingException e)
			{
				throw new MapperException(e);
			}
		}
	}

}
