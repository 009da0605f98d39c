/*
 * Encodes the single input into text with the transfer encoding named by Algorithm, after
 * converting the input to bytes with the Encoding property's charset. The name "base64" uses
 * java.util.Base64. There, RemoveLinefeed (default false) picks either the plain encoder with no
 * line breaks or the MIME encoder that inserts them. Any other name goes through JavaMail's
 * MimeUtility.encode into an in-memory stream.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.encode;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Base64;

import javax.mail.internet.MimeUtility;

/**
 * 인코딩
 */
public class ENCODE extends Function {
	private static final String FUNCTION_NAME = "ENCODE";
	private static final String PROPERTY_ENCODING = "Encoding";
	private static final String PROPERTY_ALGORITHM = "Algorithm";
	private static final String PROPERTY_REMOVE_LINEFEED = "RemoveLinefeed";
	private static final String PROPERTY_ALGORITHM_VALUE_BASE64 = "base64";

	@Override
	public String getFunctionName() {
		return FUNCTION_NAME;
	}

	@Override
	protected void internalInit() {
		registProperty(PROPERTY_ENCODING, Value.TYPE_STRING, true);
		registProperty(PROPERTY_ALGORITHM, Value.TYPE_STRING, true);
		registProperty(PROPERTY_REMOVE_LINEFEED, Value.TYPE_BOOLEAN, false, Value.create(Boolean.valueOf(false)));
	}

	@Override
	public boolean checkInputCount() {
		return getInputList().size() == 1;
	}

	@Override
	public void execute(ExecuteContext context, Value[] in, Value out)
			throws MapperException {
		OutputStream os = null;

		try {
			String algoStr = getPropertyString(PROPERTY_ALGORITHM);
			String encodeStr = getPropertyString(PROPERTY_ENCODING);
			
			// The match is case-sensitive, so "BASE64" or "Base64" takes the MimeUtility branch
			// instead.
			if (PROPERTY_ALGORITHM_VALUE_BASE64.equals(algoStr)) {

				if (getPropertyBoolean(PROPERTY_REMOVE_LINEFEED)) {
					out.setValue(Base64.getEncoder().encodeToString(in[0].byteValue(encodeStr)));
				} else {
					out.setValue(Base64.getMimeEncoder().encodeToString(in[0].byteValue(encodeStr)));
				}
			} else {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				os = MimeUtility.encode(bos, algoStr);

				os.write(in[0].byteValue(encodeStr));
				// Closing the encoder before reading bos flushes any output it still holds. os is
				// then set to null so the finally block does not close it a second time.
				os.close();
				os = null;
	
				// bos.toString() turns the collected bytes into text using the platform default
				// charset.
				out.setValue(bos.toString());
			}
		} catch (Exception e) {
			throw new MapperException(e);
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {
				}
				;
			}
		}
	}
}
