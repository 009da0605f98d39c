/*
 * Returns the length of the first input as a number. In "Binary" mode this is the byte count after
 * encoding with Encoding; otherwise it is the count returned by the character editor chosen by
 * Mode. Exactly one input is accepted.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.string;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

import java.io.UnsupportedEncodingException;

public class LEN extends Function
{
	private static final String FUNCTION_NAME = "LEN";
	
	private static final String PROPERTY_MODE  = "Mode";
	private static final String PROPERTY_ENCODING = "Encoding";

	@Override
	public String getFunctionName()
	{
		return FUNCTION_NAME;
	}
	
	@Override
	protected void internalInit()
	{
		registProperty(PROPERTY_MODE, Value.TYPE_STRING, true);
		registProperty(PROPERTY_ENCODING , Value.TYPE_STRING, true);
	}
	
	@Override
	public int getMinInputCount()
	{
		return 1;
	}
	
	@Override
	public int getMaxInputCount()
	{
		return 1;
	}
	
	public void execute(ExecuteContext ctx, Value[] in, Value out)
		throws MapperException
	{
		String s = in[0].strValue();
		if("Binary".equals(getPropertyString(PROPERTY_MODE))){
			String enc = getPropertyString(PROPERTY_ENCODING);
			try {
				// Each character counts as the number of bytes the encoding gives it, so "abc" in
				// UTF-8 yields 3.
				byte[] data = s.getBytes(enc);
				out.setValue(data.length);
			} catch (UnsupportedEncodingException e) {
				// An unknown encoding name fails the mapping rather than falling back to a
				// default.
				throw new MapperException(e);
			}
		}else{
			out.setValue(UnicodeCharactorEditorFactory.createUnicodeCharactorEditor(
					getPropertyString(PROPERTY_MODE)).length(s));
		}
	}
}
