/*
 * Splits a path from the first input with java.io.File. The main output gets either the file name
 * or the directory part, chosen by the Get property. A sub value always gets the file name.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.string;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.flowlibrary2.mapper.MultiOutputFunction;
import com.pelvonia.asteria.value.Value;

import java.io.File;

public class FILENAME extends MultiOutputFunction {

	private static final String FUNCTION_NAME = "FILENAME";

	private static final String PROPERTY_GET  = "Get";

	private static final String VALUE_NAME      = "Name";
	private static final String VALUE_DIRECTORY = "Directory";
	private static final String VALUE_BOTH      = "Both";

	public String getFunctionName() {
		return FUNCTION_NAME;
	}



	/**
	 * The sub value holds the file name.
	 */
	public FILENAME() {
		// Reserves the one sub value that execute fills.
		setSubValueCount(1);	
	}

	protected void internalInit() {
		registProperty(PROPERTY_GET,Value.TYPE_STRING, true);
	}



	public boolean checkInputCount(){
		return getInputList().size() == 1;
	}


	public void execute(ExecuteContext context, Value[] in, Value out) throws MapperException{
		String s  = in[0].strValue();
		String fileProp = getPropertyString(PROPERTY_GET);

		File f = new File(s);

		// Any Get value other than "Name", including "Directory" and "Both", takes the directory
		// branch.
		if(fileProp.equals(VALUE_NAME)){
			s = f.getName();
		}else{
			String filename = f.getName();
			// Example: "/tmp/a.txt" has the name "a.txt" and gives "/tmp/" with the trailing
			// separator kept; a bare "a.txt" gives "".
			if(filename.length() >= s.length()){
				s = "";
			}else{
				s = s.substring(0,s.lastIndexOf(filename));
			}
		}

		out.setValue(s);
		getSubValue(0).setValue(f.getName());
	}

}
