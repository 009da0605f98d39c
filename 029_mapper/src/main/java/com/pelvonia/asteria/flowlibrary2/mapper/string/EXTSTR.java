/*
 * Returns the part of the first input that lies left or right of a search string, taken from the
 * Search property or the second input. SearchDir picks the first or last occurrence, and GetDir
 * picks the side. The search string itself is never part of the result.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.string;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

public class EXTSTR extends Function {



	private static final String FUNCTION_NAME = "EXTSTR";


	private static final String PROPERTY_SEARCH     = "Search";

	private static final String PROPERTY_SEARCH_DIR = "SearchDir";

	private static final String PROPERTY_GET_DIR    = "GetDir";


	private static final String VALUE_LEFT             = "Left";
	private static final String VALUE_RIGHT            = "Right";
	
	
	public String getFunctionName() {
		return FUNCTION_NAME;
	}
	
	
	protected void internalInit() {
		registProperty(PROPERTY_SEARCH,Value.TYPE_STRING, false);
		registProperty(PROPERTY_SEARCH_DIR,Value.TYPE_STRING, true);
		registProperty(PROPERTY_GET_DIR,Value.TYPE_STRING, true);
	}
	
	
	
	public boolean checkInputCount() {

		int cnt = getInputList().size();

		return (0 < cnt && cnt <= 2);
	}
	
	
	
	public void execute(ExecuteContext context, Value[] in, Value out) throws MapperException {
		
		String s = in[0].toString();
		
		// Search comes from the property or from the second input, if one is given.
		String searchStr = getPropertyString(PROPERTY_SEARCH, in, 1);
		// An empty search string is rejected, since it would match at every position.
		if(searchStr == null || searchStr.length() == 0){
			throw new MapperException(2102,PROPERTY_SEARCH, searchStr);
		}
		
		String searchDirStr = getPropertyString(PROPERTY_SEARCH_DIR);
		int searchDir = 0;
		// The first occurrence is used unless SearchDir is exactly "Right".
		if(VALUE_RIGHT.equals(searchDirStr)) searchDir = 1;
		
		String getDirStr = getPropertyString(PROPERTY_GET_DIR);
		int getDir = 1;
		// The text after the match is returned unless GetDir is exactly "Left".
		if(getDirStr.equals(VALUE_LEFT)) getDir = 0;
		
		int index = 0;
		
		if(searchDir == 0){
			index = s.indexOf(searchStr);
		}else{
			index = s.lastIndexOf(searchStr);
		}
		
		// Example: s = "a.b.c", Search ".", SearchDir Right gives index 3; GetDir Left gives "a.b"
		// and Right gives "c". No match yields "".
		if(index < 0){
			out.setValue("");
		}else{
			if(getDir == 0){
				out.setValue(s.substring(0,index));
			}else{
				out.setValue(s.substring(index + searchStr.length()));
			}
		}
	}
	
	
}
