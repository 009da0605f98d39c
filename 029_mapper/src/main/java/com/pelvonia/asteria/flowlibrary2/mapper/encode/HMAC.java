/*
 * Computes a keyed hash. The first input's bytes are the secret key, and the second input is the
 * message, converted to bytes with the Encoding property's charset. The Algorithm property is
 * looked up in a fixed table that maps digest names to javax.crypto Mac names. The result is
 * output as raw bytes or, when OutputType is "String", as lowercase hex. Any failure is rethrown
 * as MapperException.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.encode;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

import java.util.HashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 키값을 이용한 일방향 암호화
 * 복호화시킬 수 없다
 */
public class HMAC extends Function {
	private static final String FUNCTION_NAME = "HMAC";
	private static final String PROPERTY_ENCODING = "Encoding";
	private static final String PROPERTY_ALGORITHM = "Algorithm";
	private static final String PROPERTY_OUTPUT_TYPE = "OutputType";
	/**
	 * Keys must match exactly, including case, and any Algorithm value not listed here maps to
	 * null.
	 */
	private static final HashMap<String, String> _algorithm = new HashMap<String, String>();

	static {
		_algorithm.put("SHA-1", "HmacSHA1");
		_algorithm.put("SHA-256", "HmacSHA256");
		_algorithm.put("SHA-384", "HmacSHA384");
		_algorithm.put("SHA-512", "HmacSHA512");
		_algorithm.put("MD5", "HmacMD5");
	}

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
		return getInputList().size() == 2;
	}

	@Override
	public void execute(ExecuteContext context, Value[] in, Value out)
			throws MapperException {
		try {
			String algoStr = _algorithm.get(getPropertyString(PROPERTY_ALGORITHM));
			String encodeStr = getPropertyString(PROPERTY_ENCODING);

			// A null algorithm from an unmapped name, or an empty key, makes this constructor
			// throw IllegalArgumentException. The catch below wraps that, so the call fails before
			// Mac.getInstance is reached.
			SecretKeySpec keyspec = new SecretKeySpec(in[0].byteValue(), algoStr);

			Mac mac = Mac.getInstance(algoStr);
			mac.init(keyspec);

			byte[] buff = mac.doFinal(in[1].byteValue(encodeStr));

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
	 * Uses the same two-hex-digits-per-byte conversion as the digest output, so a 32-byte
	 * HmacSHA256 result becomes 64 characters.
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
