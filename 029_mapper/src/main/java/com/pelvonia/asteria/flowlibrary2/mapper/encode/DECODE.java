/*
 * Decodes the single input's bytes with the JavaMail transfer decoding named by the required
 * Algorithm property, and outputs the decoded bytes. The bytes reach MimeUtility.decode through an
 * in-memory stream, and the decoded stream is drained in 512-byte chunks into a buffer.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.encode;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.imime.ByteBuffer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.mail.internet.MimeUtility;

/**
 * 디코딩
 */
public class DECODE extends Function {
	private static final String FUNCTION_NAME = "DECODE";
	private static final String PROPERTY_ALGORITHM = "Algorithm";

	@Override
	public String getFunctionName() {
		return FUNCTION_NAME;
	}

	@Override
	protected void internalInit() {
		registProperty(PROPERTY_ALGORITHM, Value.TYPE_STRING, true);
	}

	@Override
	public boolean checkInputCount() {
		return getInputList().size() == 1;
	}

	@Override
	public void execute(ExecuteContext context, Value[] in, Value out)
			throws MapperException {
		InputStream is = null;

		try {
			String algoStr = getPropertyString(PROPERTY_ALGORITHM);
			byte[] data = in[0].byteValue();
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			is = MimeUtility.decode(bis, algoStr);

			byte[] buff = new byte[512];
			// The buffer is constructed with the encoded input's length.
			ByteBuffer bbuff = new ByteBuffer(data.length);
			int readsize = is.read(buff);
			// read returns -1 only at end of stream, which ends the loop; a read of zero bytes
			// appends nothing.
			while (readsize >= 0) {
				bbuff.append(buff, 0, readsize);
				readsize = is.read(buff);
			}
			out.setValue(bbuff.toByteArray());
		} catch (Exception e) {
			throw new MapperException(e);
		} finally {
			// Errors while closing are swallowed so they cannot replace the MapperException thrown
			// above.
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
				;
			}
		}
	}
}
