/*
 * Splits a path string with java.io.File into its last name element and the part before that
 * element. The main output is the name when Get is "Name", and the leading directory part for any
 * other value. Sub-value 0 always receives the name.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.string;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.flowlibrary2.mapper.MultiOutputFunction;
import com.pelvonia.asteria.value.Value;

import java.io.File;

public class FILENAME extends MultiOutputFunction
{
	private static final String FUNCTION_NAME = "FILENAME";
	
	private static final String PROPERTY_GET = "Get";
	private static final String VALUE_NAME = "Name";
	
	@Override
	public String getFunctionName()
	{
		return FUNCTION_NAME;
	}
	
	public FILENAME(){
		// Reserves one extra output, which receives the file name.
		setSubValueCount(1);
	}
	
	@Override
	protected void internalInit()
	{
		registProperty(PROPERTY_GET, Value.TYPE_STRING, true);
	}
	
	@Override
	public boolean checkInputCount()
	{
		return getInputList().size() == 1;
	}
	
	public void execute(ExecuteContext ctx, Value[] in, Value out)
		throws MapperException
	{
		String s = in[0].strValue();
		String fileProp = getPropertyString(PROPERTY_GET);
		File f = new File(s);
		if(fileProp.equals(VALUE_NAME)){
			s = f.getName();
		}else{
			String filename = f.getName();
			// A bare name such as "a.txt" has no directory part, so the result is an empty string.
			// For "/tmp/a.txt", the output is "/tmp/".
			if(filename.length() >= s.length()){
				s = "";
			}else{
				s = s.substring(0, s.lastIndexOf(filename));
			}
		}
		out.setValue(s);
		getSubValue(0).setValue(f.getName());
	}
}
