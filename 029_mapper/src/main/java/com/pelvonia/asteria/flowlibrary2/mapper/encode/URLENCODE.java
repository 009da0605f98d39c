/*
 * Percent-encodes the string input after converting it to bytes with the Encoding charset, which
 * is us-ascii when empty. Letters, digits and "-_.*" are copied as they are. Spaces become '+' or
 * "%20" depending on SpaceAsPlus, which defaults to true. Every other byte becomes '%' followed by
 * two uppercase hex digits. An unsupported charset gives a null output.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.encode;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

import java.io.UnsupportedEncodingException;

/**
 * URL/x-www-form-encoded 인코딩
 */
public class URLENCODE extends Function {
	private static final String FUNCTION_NAME = "URLENCODE";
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
		String encoding = getPropertyString(PROPERTY_ENCODING);
		if (encoding == null || encoding.length() == 0) {
			encoding = "us-ascii";
		}
		boolean bSpace = getPropertyBoolean(PROPERTY_SPACE);

		try {
			StringBuilder buff = new StringBuilder(64);
			byte[] b = in[0].strValue().getBytes(encoding);
			for (int i = 0; i < b.length; i++) {
				byte bc = b[i];
				// Bytes above 0x7F are negative in Java, so they never fall inside these ranges
				// and always reach the escaping branch.
				if ((bc >= '0' && bc <= '9') || (bc >= 'A' && bc <= 'Z')
						|| (bc >= 'a' && bc <= 'z') || bc == '-' || bc == '_'
						|| bc == '.' || bc == '*') {
					buff.append((char) bc);
				} else if (bc == ' ') {
					if (bSpace) {
						buff.append('+');
					} else {
						buff.append("%20");
					}
				} else {
					buff.append('%');
					// Masking before the shift avoids sign extension. For example, byte 0xE3 gives
					// h=14 and l=3, which produces "%E3".
					int h = (bc & 0xf0) >> 4;
					int l = bc & 0x0f;
					buff.append(new Character((char) (h > 9 ? 'A' + h - 10
							: '0' + h)));
					buff.append(new Character((char) (l > 9 ? 'A' + l - 10
							: '0' + l)));
				}
			}
			out.setValue(buff.toString());
		} catch (UnsupportedEncodingException e) {
			out.setValue((String) null);
		}
	}
}
