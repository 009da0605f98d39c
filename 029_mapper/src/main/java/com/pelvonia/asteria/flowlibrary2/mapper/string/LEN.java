/*
 * Gives the length of the single input: its byte count in an encoding when Mode is "Binary", the
 * count from SurrogateUtil when surrogate support is on, or otherwise the number of UTF-16 chars.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.string;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.util.text.SurrogateUtil;
import com.pelvonia.asteria.value.Value;

import java.io.UnsupportedEncodingException;

public class LEN extends Function {



	private static final String FUNCTION_NAME = "LEN";


	private static final String PROPERTY_MODE     = "Mode";
	private static final String PROPERTY_ENCODING = "Encoding";

	public String getFunctionName() {
		return FUNCTION_NAME;
	}


	protected void internalInit() {
		registProperty(PROPERTY_MODE, Value.TYPE_STRING, true);//Binary/Character(Default)
		registProperty(PROPERTY_ENCODING, Value.TYPE_STRING, true);
	}



	public int getMinInputCount() {

		return 1;
	}


	public int getMaxInputCount() {

		return 1;
	}



	public void execute(ExecuteContext context, Value[] in, Value out) throws MapperException {

		String s = in[0].strValue();
		
		if ("Binary".equals(getPropertyString(PROPERTY_MODE))) {
			String enc = getPropertyString(PROPERTY_ENCODING);
			try {
				// Example: "aé" encoded as UTF-8 is 3 bytes, so the result is 3, while the char
				// count is 2.
				byte[] data = s.getBytes(enc);
				out.setValue(data.length);
			} catch (UnsupportedEncodingException e) {
				// An unknown encoding name fails the mapping.
				throw new MapperException(e);
			}
		} else if (Setting.SURROGATE_SUPPORT) {
			out.setValue(SurrogateUtil.length(s));
		} else {
			// A character outside the BMP counts as two here.
			out.setValue(s.length());
		}
	}
}
