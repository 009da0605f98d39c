/*
 * Hashes the single input with a java.security.MessageDigest chosen by the Algorithm property,
 * after converting the input to bytes with the Encoding property's charset. The digest is output
 * as raw bytes, or as a lowercase hex string when OutputType is "String". Any failure, including
 * an algorithm name the JDK does not know, is rethrown as MapperException.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.encode;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

import java.security.MessageDigest;

/**
 * 일방향 암호화
 * 복호화시킬 수 없다
 */
public class DIGEST extends Function {
	private static final String FUNCTION_NAME = "DIGEST";
	private static final String PROPERTY_ENCODING = "Encoding";
	private static final String PROPERTY_ALGORITHM = "Algorithm";
	private static final String PROPERTY_OUTPUT_TYPE = "OutputType";

	@Override
	public String getFunctionName() {
		return FUNCTION_NAME;
	}

	@Override
	protected void internalInit() {
		registProperty(PROPERTY_ENCODING, Value.TYPE_STRING, true);
		registProperty(PROPERTY_ALGORITHM, Value.TYPE_STRING, true);
		registProperty(PROPERTY_OUTPUT_TYPE, Value.TYPE_STRING, true);
	}

	@Override
	public boolean checkInputCount() {
		return getInputList().size() == 1;
	}

	@Override
	public void execute(ExecuteContext context, Value[] in, Value out)
			throws MapperException {
		try {
			String algoStr = getPropertyString(PROPERTY_ALGORITHM);
			String encodeStr = getPropertyString(PROPERTY_ENCODING);

			// "SHA-1" is rewritten to "SHA", which the JDK also accepts as a name for the same
			// algorithm.
			if (algoStr.equals("SHA-1")) {
				algoStr = "SHA";
			}

			MessageDigest digest = MessageDigest.getInstance(algoStr);
			byte[] buff = digest.digest(in[0].byteValue(encodeStr));

			String outtype = getPropertyString(PROPERTY_OUTPUT_TYPE);
			if (outtype.equals("String")) {
				out.setValue(stringify(buff));
			} else {
				out.setValue(buff);
			}
		} catch (Exception e) {
			throw new MapperException(e);
		}
	}

	/**
	 * Writes each byte as two lowercase hex digits, high nibble first. For example, 0x3F gives h=3
	 * and l=15, which produces "3f". Masking with 0xf0 before the shift keeps negative bytes from
	 * sign-extending, so h always stays within 0 to 15.
	 */
	private static String stringify(byte[] buf) {
		StringBuilder sb = new StringBuilder(2 * buf.length);
		for (int i = 0; i < buf.length; i++) {
			int h = (buf[i] & 0xf0) >> 4;
			int l = buf[i] & 0x0f;
			sb.append(new Character((char) (h > 9 ? 'a' + h - 10 : '0' + h)));
			sb.append(new Character((char) (l > 9 ? 'a' + l - 10 : '0' + l)));
		}
		return sb.toString();
	}
}
