/*
 * Inserts the Insert text into the first input at a 1-based Offset, using the character editor
 * chosen by Mode, which defaults to "String". Offset and Insert are read together with input
 * positions 1 and 2.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.string;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

public class InsertString extends Function
{
	private static final String FUNCTION_NAME = "InsertString";
	
	private static final String PROPERTY_OFFSET = "Offset";
	private static final String PROPERTY_INSERT = "Insert";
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
		registProperty(PROPERTY_INSERT, Value.TYPE_STRING, false);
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
		String ins = getPropertyString(PROPERTY_INSERT, in, 2);
		
		// An Offset of 0 or less leaves the string unchanged.
		if (offset > 0)
		{
			// An Offset past the end appends rather than calling the editor. For example, "abc"
			// with Offset 5 and "X" gives "abcX".
			if (offset > s.length())
			{
				s += ins;
			} else {
				s = UnicodeCharactorEditorFactory.createUnicodeCharactorEditor(
					getPropertyString(PROPERTY_MODE)).insert(s, offset-1, ins);
			}
		}
		out.setValue(s);
	}
}
