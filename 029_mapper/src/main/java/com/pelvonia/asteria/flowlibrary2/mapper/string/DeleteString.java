/*
 * Removes Count characters starting at the 1-based Offset of the first input. Offset and Count may
 * come from the second and third inputs. An Offset of zero or less leaves the string unchanged.
 * With surrogate support enabled, SurrogateUtil performs the deletion. Otherwise plain char
 * indexes are used.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.string;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.util.text.SurrogateUtil;
import com.pelvonia.asteria.value.Value;

/**
 * 文字列中の位置と長さを指定して部分的に削除する関数<br>
 */
public class DeleteString extends Function
{
    private static final String FUNCTION_NAME = "DeleteString";

	private static final String PROPERTY_OFFSET = "Offset";
	private static final String PROPERTY_COUNT = "Count";

    public String getFunctionName() 
    {
        return FUNCTION_NAME;
    }

    protected void internalInit()
    {
		registProperty(PROPERTY_OFFSET, Value.TYPE_INTEGER, false);
		registProperty(PROPERTY_COUNT, Value.TYPE_INTEGER, false);
    }

	public int getMaxInputCount()
	{
		return 3;
	}

    public void execute(ExecuteContext context, final Value[] in, final Value out)
        throws MapperException
    {
		String s = in[0].strValue();
        int offset = (int)getPropertyInteger(PROPERTY_OFFSET, in, 1);
		int count = (int)getPropertyInteger(PROPERTY_COUNT, in, 2);

		if(offset > 0)
		{
			if(Setting.SURROGATE_SUPPORT)
			{
				s = SurrogateUtil.delete(s, offset - 1, count);
			}
			else
			{
				// An Offset past the end leaves the string unchanged. For abcdef with Offset 2 and
				// Count 3, the kept parts are a and ef, giving aef.
				if(offset <= s.length())
				{
					--offset;
					StringBuilder buf = new StringBuilder(s.length());
					buf.append(s.substring(0, offset));
					offset += count;
					// When the deleted range reaches the end of the string, nothing after it is
					// appended.
					if(offset < s.length())
						buf.append(s.substring(offset));
					s = buf.toString();
				} //end if
			} //end if
		} //end if

        out.setValue(s);
    }
}
