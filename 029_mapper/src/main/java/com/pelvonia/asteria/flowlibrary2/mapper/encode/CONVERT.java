/*
 * Re-encodes the first input. Binary input is decoded to text with the input charset, and string
 * input is used as it is. The text is then either passed through unchanged or encoded to bytes
 * with the output charset. Both charset names default to us-ascii when empty, and any charset or
 * conversion error is rethrown as MapperException.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.encode;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

/**
 * 인코딩 변환
 */
public class CONVERT extends Function {
	private static final String FUNCTION_NAME = "CONVERT";
	private static final String PROPERTY_INPUT = "Input";
	private static final String PROPERTY_OUTPUT = "Output";

	@Override
	public String getFunctionName() {
		return FUNCTION_NAME;
	}

	@Override
	protected void internalInit() {
		registProperty(PROPERTY_INPUT, Value.TYPE_STRING, false);
		registProperty(PROPERTY_OUTPUT, Value.TYPE_STRING, false);
	}

	@Override
	public boolean checkInputCount() {
		int cnt = getInputList().size();
		// One data input is required, and up to two more are allowed; the charset lookups below
		// pass indexes 1 and 2 to getPropertyString along with the inputs.
		return 0 < cnt && cnt <= 3;
	}

	@Override
	public void execute(ExecuteContext context, Value[] in, Value out)
			throws MapperException {
		String inencode = getPropertyString(PROPERTY_INPUT, in, 1);
		if (inencode == null || inencode.length() == 0) {
			inencode = "us-ascii";
		} else if (inencode.equals("(AutoDetect)")) {
			inencode = "JISAutoDetect";
		}

		String outencode = getPropertyString(PROPERTY_OUTPUT, in, 2);
		if (outencode == null || outencode.length() == 0) {
			outencode = "us-ascii";
		}

		try {
			String ins = null;
			if (in[0].getType() == Value.TYPE_BINARY) {
				ins = new String(in[0].byteValue(), inencode);
			} else {
				ins = in[0].strValue();
			}

			// The "(String)" marker skips byte conversion, so the output stays text instead of
			// binary.
			if (outencode.equals("(String)")) {
				out.setValue(ins);
			} else {
				byte[] b = ins.getBytes(outencode);
				out.setValue(b);
			}
		} catch (Exception e) {
			throw new MapperException(e);
		}
	}
}
