/*
 * Inserts one string into another at a 1-based offset. The offset and the inserted text come from
 * properties or from the second and third inputs. Offsets past the end append the text, and
 * offsets of zero or less leave the string unchanged.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.string;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.util.text.SurrogateUtil;
import com.pelvonia.asteria.value.Value;

public class InsertString extends Function {
	
	private static final String FUNCTION_NAME = "InsertString";
	
	private static final String PROPERTY_OFFSET = "Offset";
	private static final String PROPERTY_INSERT = "Insert";
	
	public String getFunctionName() {
		return FUNCTION_NAME;
	}
	
	protected void internalInit() {
		registProperty(PROPERTY_OFFSET,Value.TYPE_INTEGER, false);
		registProperty(PROPERTY_INSERT,Value.TYPE_STRING, false);
	}
	
	
	/**
	 * Up to three inputs: the source, an optional offset and an optional insert string.
	 */
	public int getMaxInputCount() {
		
		return 3;
	}

	public void execute(ExecuteContext context, Value[] in, Value out) throws MapperException {
		
		String s = in[0].strValue();
		//1-based insert position
		int offset = (int)getPropertyInteger(PROPERTY_OFFSET,in,1);
		String ins = getPropertyString(PROPERTY_INSERT,in,2);
		
		// An offset of zero or less leaves the string unchanged.
		if (offset > 0) {
			if (Setting.SURROGATE_SUPPORT) {
				// Delegates with a zero-based offset when surrogate pairs must be handled.
				s = SurrogateUtil.insert(s,offset - 1, ins);
			} else {
				// An offset past the end appends the text instead of failing in substring.
				if (offset > s.length()) {
					s = s + ins;
				} else {
					// Example: s = "abcd", offset 3, ins "XY" gives "ab" + "XY" + "cd" = "abXYcd".
					StringBuilder buf = new StringBuilder(s.length() + ins.length());
					buf.append(s.substring(0, offset - 1));
					buf.append(ins);
					buf.append(s.substring(offset - 1));
					s = buf.toString();
				}
			}
		}
		out.setValue(s);
		
	}
	
}
