/*
 * Decodes percent-escaped text. The string input is scanned into a byte array, each escape becomes
 * the byte it names, and the bytes are then decoded with the Encoding charset. Bad hex digits, a
 * truncated escape or an unsupported charset produce a null string output instead of an exception.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.encode;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

import java.io.UnsupportedEncodingException;

/**
 * URL/x-www-form-encoded 디코딩
 */
public class URLDECODE extends Function {
	private static final String FUNCTION_NAME = "URLDECODE";
	private static final String PROPERTY_ENCODING = "Encoding";
	private static final String PROPERTY_SPACE = "SpaceAsPlus";

	@Override
	public String getFunctionName() {
		return FUNCTION_NAME;
	}

	@Override
	protected void internalInit() {
		registProperty(PROPERTY_ENCODING, Value.TYPE_STRING, true);
		registProperty(PROPERTY_SPACE, Value.TYPE_BOOLEAN, false, new Value(true));
	}

	@Override
	public boolean checkInputCount() {
		return getInputList().size() == 1;
	}

	@Override
	public void execute(ExecuteContext context, Value[] in, Value out)
			throws MapperException {
		// Although the Encoding property is registered as required, an empty value still falls
		// back to us-ascii, and "(AutoDetect)" becomes the JDK decoder name JISAutoDetect.
		String encoding = getPropertyString(PROPERTY_ENCODING);
		if (encoding == null || encoding.length() == 0) {
			encoding = "us-ascii";
		} else if (encoding.equals("(AutoDetect)")) {
			encoding = "JISAutoDetect";
		}

		boolean bSpace = getPropertyBoolean(PROPERTY_SPACE);

		try {
			String s = in[0].strValue();
			// Each character yields at most one byte, so the input length is enough room; pos
			// counts the bytes actually written.
			byte[] buff = new byte[s.length()];
			int pos = 0;

			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				switch (c) {
				case '+':
					if (bSpace) {
						buff[pos++] = (byte) 0x20;
					} else {
						buff[pos++] = (byte) c;
					}
					break;
				case '%':
					// The two characters after '%' are parsed as hex, so "%2F" gives 0x2F. The i
					// += 2 plus the loop's own increment then moves past all three characters.
					buff[pos++] = (byte) Integer.parseInt(s.substring(i + 1,
							i + 3), 16);
					i += 2;
					break;
				default:
					buff[pos++] = (byte) c;
				}
			}

			out.setValue(new String(buff, 0, pos, encoding));
		} catch (NumberFormatException e) {
			out.setValue((String) null);
		} catch (StringIndexOutOfBoundsException e) {
			// '%' の後に 2 文字がない不完全なエスケープ
			out.setValue((String) null);
		} catch (UnsupportedEncodingException e) {
			out.setValue((String) null);
		}
	}
}
