/*
 * Extracts a substring by a 1-based Offset and a Count, counted as bytes in an encoding (Mode
 * "Binary"), through SurrogateUtil, or as UTF-16 chars. A negative Count takes everything to the
 * end. Offsets past the end, or a zero Count, give "".
 */
package com.pelvonia.asteria.flowlibrary2.mapper.string;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.util.text.SurrogateUtil;
import com.pelvonia.asteria.value.Value;

import java.io.UnsupportedEncodingException;

public class MID extends Function {


	private static final String FUNCTION_NAME = "MID";


	private static final String PROPERTY_OFFSET   = "Offset";
	private static final String PROPERTY_COUNT    = "Count";
	private static final String PROPERTY_MODE     = "Mode";
	private static final String PROPERTY_ENCODING = "Encoding";

	public String getFunctionName() {
		return FUNCTION_NAME;
	}


	protected void internalInit() {
		registProperty(PROPERTY_OFFSET,Value.TYPE_INTEGER, false);
		registProperty(PROPERTY_COUNT,Value.TYPE_INTEGER, false);
		registProperty(PROPERTY_MODE,Value.TYPE_STRING, true);
		registProperty(PROPERTY_ENCODING,Value.TYPE_STRING, true);
	}



	public boolean checkInputCount() {
		int cnt = getInputList().size();
		return (0 < cnt && cnt <= 3);
	}



	public void execute(ExecuteContext context, Value[] in, Value out) throws MapperException {

		//Offset is 1-based; a negative Count means up to the end
		int offset = (int)getPropertyInteger(PROPERTY_OFFSET,in,1);
		int len = (int)getPropertyInteger(PROPERTY_COUNT,in,2);
		// Offset must be at least 1; Count is not checked here because a negative Count has a
		// meaning.
		if(offset <= 0){
			throw new MapperException(2102,PROPERTY_OFFSET, Integer.toString(offset));
		}
		
		String str = in[0].strValue();
		
		if ("Binary".equals(getPropertyString(PROPERTY_MODE))) {
			// Binary mode works with zero-based byte offsets.
			offset--;
			String enc = getPropertyString(PROPERTY_ENCODING);
			try {
				byte[] data = str.getBytes(enc);
				if (len < 0 && offset >= data.length) {
					str = "";
				} else if (len < 0) {
					// If the offset falls inside a multibyte character, the decoded tail is not a
					// suffix of the original, so the offset moves forward until it is.
					String str2 = new String(data,offset,data.length - offset,enc);
					while (!str.endsWith(str2) && offset <= data.length) {
						offset++;
						str2 = new String(data,offset,data.length - offset,enc);
					}
					str = str2;
				} else if (len == 0 || offset >= data.length) {
					str = "";
				} else {
					// The first offset bytes are decoded, and the prefix is extended until it is a
					// true prefix, so a character split at the start is skipped as a whole. The
					// rest is then re-encoded so Count is measured from the new start.
					if (offset > 0) {
						String str2 = new String(data,0,offset,enc);
						while (!str.startsWith(str2) && offset < data.length){
							offset++;
							str2 = new String(data,0,offset,enc);
						}
						if (str.startsWith(str2)) {
							str = str.substring(str2.length());
							data = str.getBytes(enc);
						} else {
							str = "";
						}
					}
					// Cuts to Count bytes and drops characters until the result is a prefix, as in
					// LEFT.
					if (str.length() > 0 && data.length > len) {
						// Example: ASCII "abcde" with Offset 2 and Count 2 gives offset 1, prefix
						// "a", str "bcde", then "bc".
						String str2 = new String(data,0,len,enc);
						while (!str.startsWith(str2) && len > 0) {
							len--;
							str2 = new String(data,0,len,enc);
						}
						str = str2;
					}
				}
			} catch (UnsupportedEncodingException e) {
				throw new MapperException(e);
			}
		} else if (Setting.SURROGATE_SUPPORT) {
			str = SurrogateUtil.mid(str,offset - 1,len);
		} else {
			// Character mode. Example: "abcdef" with Offset 2 and Count 3 gives substring(1, 4) =
			// "bcd".
			if (len < 0 && offset > str.length()) {
				str = "";
			} else if (len < 0) {
				str = str.substring(offset - 1);
			} else if (len == 0 || offset > str.length()) {
				str = "";
			} else {
				// A Count that runs past the end is clamped to the end of the string.
				if (offset + len - 1 > str.length()) {
					str = str.substring(offset - 1);
				} else {
					str = str.substring(offset - 1,offset + len - 1);
				}
			}
		}
		out.setValue(str);
	}
}
