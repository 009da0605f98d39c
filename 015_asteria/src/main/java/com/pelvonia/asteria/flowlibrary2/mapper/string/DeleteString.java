/*
 * Deletes Count characters from the first input, starting at a 1-based Offset. The characters are
 * counted by the editor chosen by Mode, which defaults to "String". Offset and Count are read
 * through getPropertyInteger together with input positions 1 and 2.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.string;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

public class DeleteString extends Function
{
	private static final String FUNCTION_NAME = "DeleteString";
	
	private static final String PROPERTY_OFFSET = "Offset";
	private static final String PROPERTY_COUNT  = "Count";
	private static final String PROPERTY_MODE   = "Mode";
	
	@Override
	public String getFunctionName()
	{
		return FUNCTION_NAME;
	}
	
	@Override
	protected void internalInit()
	{
		registProperty(PROPERTY_OFFSET, Value.TYPE_INTEGER, false);
		registProperty(PROPERTY_COUNT, Value.TYPE_INTEGER, false);
		registProperty(PROPERTY_MODE, Value.TYPE_STRING, false, Value.create("String"));
	}
	
	@Override
	public int getMaxInputCount()
	{
		return 3;
	}
	
	public void execute(ExecuteContext ctx, Value[] in, Value out)
		throws MapperException
	{
		String s = in[0].strValue();
		int offset = (int)getPropertyInteger(PROPERTY_OFFSET, in, 1);
		int count = (int)getPropertyInteger(PROPERTY_COUNT, in, 2);
		
		// An Offset of 0 or less, or one past the end, returns the string unchanged. For "abcdef"
		// with Offset 2, the editor gets 1 as the zero-based start.
		if ((offset > 0) && (offset <= s.length()))
		{
			s = UnicodeCharactorEditorFactory.createUnicodeCharactorEditor(
				getPropertyString(PROPERTY_MODE)).delete(s, offset-1, count);
		}
		out.setValue(s);
	}
}
