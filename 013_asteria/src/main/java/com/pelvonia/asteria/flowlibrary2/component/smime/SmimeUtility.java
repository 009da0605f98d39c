/*
 * Static helpers shared by the S/MIME components. They move bytes between flow connectors and
 * imime parts, and turn integer codes into readable names. Input is accepted only from binary or
 * MIME streams, and output is written only through binary or MIME factories; anything else raises
 * ComponentException. The name mappings feed properties, debug output and error message arguments.
 */
package com.pelvonia.asteria.flowlibrary2.component.smime;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.flow.InputConnector;
import com.pelvonia.asteria.flowengine2.flow.OutputConnector;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataBinary;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataMIME;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryBinary;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryMIME;
import com.pelvonia.asteria.security.pkcs.SMIMEUtil;
import com.pelvonia.imime.ByteBuffer;
import com.pelvonia.imime.MIMEException;
import com.pelvonia.imime.Part;
import com.pelvonia.imime.RawContentParser;
import com.pelvonia.imime.RawPart;

public class SmimeUtility {
	/**
	 * Both accepted stream kinds are read the same way through byteValue. The type checks only
	 * serve to reject other streams, for example a text stream ends in "Invalid Input Stream
	 * Type".
	 */
	protected static byte[] getInputStreamByBytes(InputConnector connector)
		throws StreamException, ComponentException {
		byte[] inputData = null;
		StreamDataObject input = connector.getStream();
		if (input instanceof StreamDataBinary) {
			inputData = input.byteValue();
		} else if (input instanceof StreamDataMIME) {
			inputData = input.byteValue();
		} else {
			throw new ComponentException("Invalid Input Stream Type");
		}
		return inputData;
	}

	/**
	 * The bytes are wrapped in a RawPart. A MIMEException from that step reaches the caller, which
	 * can map it with createComponentException.
	 */
	protected static RawPart getInputStreamByPart(InputConnector connector)
		throws MIMEException, StreamException, ComponentException {
		return new RawPart(getInputStreamByBytes(connector));
	}

	/**
	 * The RawPart overload writes the part's raw content bytes as they are. Java picks between the
	 * two overloads by the argument's static type.
	 */
	protected static void setOutputStream(
		OutputConnector connector, RawPart part) throws StreamException, ComponentException {
		StreamFactory factory = connector.getStreamFactory();
		StreamDataObject output;
		if (factory instanceof StreamFactoryBinary) {
			output = ((StreamFactoryBinary)factory).create(part.getRawContent());
		} else if (factory instanceof StreamFactoryMIME) {
			output = ((StreamFactoryMIME)factory).create(part.getRawContent());
		} else {
			throw new ComponentException("Invalid Output Stream Type");
		}
		connector.setStream(output);
	}

	/**
	 * Unlike the RawPart overload, a general Part is first serialized through a RawContentParser
	 * and then copied to a byte array.
	 */
	protected static void setOutputStream(
		OutputConnector connector, Part part) throws StreamException, ComponentException {
		StreamFactory factory = connector.getStreamFactory();
		ByteBuffer buff = part.getContent(new RawContentParser());
		StreamDataObject output;
		if (factory instanceof StreamFactoryBinary) {
			output = ((StreamFactoryBinary)factory).create(buff.toByteArray());
		} else if (factory instanceof StreamFactoryMIME) {
			output = ((StreamFactoryMIME)factory).create(buff.toByteArray());
		} else {
			throw new ComponentException("Invalid Output Stream Type");
		}
		connector.setStream(output);
	}

	protected static String getSmimeType(RawPart part) {
		return getSmimeTypeString(SMIMEUtil.testPart(part));
	}

	/**
	 * Codes 0 to 6 have names; any other value, such as -1 or 7, returns "UNKNOWN".
	 */
	protected static String getSmimeTypeString(int type) {
		switch (type) {
		case 0:
			return "NOT_SMIME";
		case 1:
			return "ENVELOPEDDATA";
		case 2:
			return "SIGNEDDATA";
		case 3:
			return "DETACHED_SIGNATURE";
		case 4:
			return "MULTIPART_SIGNED";
		case 5:
			return "CERTS_ONLY";
		case 6:
			return "PKCS7";
		default:
			return "UNKNOWN";
		}
	}
	
	/**
	 * Builds one readable name from the MIME error code and uses it twice: once in the debug log
	 * through the current component's message for msgId, and once as the argument of the returned
	 * exception. For example, code 8 with msgId "16" yields message code 16 with the argument
	 * "INVALID_MULTIPART".
	 */
	public static ComponentException createComponentException(
		MIMEException e, String msgId, ExecuteContext context) {
		String msg = convertMIMEExceptionMessage(e);
		Component component = context.getCurrentComponent();
		if (context != null) {
			context.debugInfo(
				component.getMessage(msgId, msg), e);
		}
		return new ComponentExceptionByMessageCode(component, msgId, msg);
	}
	
	/**
	 * Covers codes 1 to 10; any other code, including 0, maps to "UNKNOWN".
	 */
	public static String convertMIMEExceptionMessage(MIMEException e) {
		switch (e.getCode()) {
		case 1: return "INVALID_PARAM";
		case 2: return "INVALID_CHARACTER";
		case 3: return "INVALID_DATALENGTH";
		case 4: return "INVALID_CONTENTTYPE";
		case 5: return "INVALID_CONTENTTRANSFERENCODING";
		case 6: return "INVALID_CONTENT";
		case 7: return "INVALID_HEADER";
		case 8: return "INVALID_MULTIPART";
		case 9: return "INVALID_PART";
		case 10: return "INVALID_CHARSET";
		default: return "UNKNOWN";
		}
	}
}
