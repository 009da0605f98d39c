/*
 * Supplies content models with helpers over their context: engine messages, error documents that
 * also set the HTTP status, session creation and removal via SessionManager, stream MIME lookup,
 * base64 and URL coding, and capture of the raw request. The error helpers need the handler's
 * Receiver to return a DOM Document. createSession needs key authenticator 1 to know the user.
 */
package com.pelvonia.asteria.flowservice.rest.servlet;

import com.pelvonia.asteria.flowengine2.resource.EngineInfo;
import com.pelvonia.asteria.flowlibrary2.stream.StreamType;
import com.pelvonia.asteria.flowservice.rest.Const;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.aac.client.AACException;
import com.pelvonia.asteria.session.AsteriaSession;
import com.pelvonia.asteria.session.SessionManager;
import com.pelvonia.asteria.util.mime.Encoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;

public abstract class BaseFlowServiceModel extends AbstractModel {

	public BaseFlowServiceModel(int authType) {
		super(authType);
	}

	/**
	 * Passes up to three args to the EngineInfo.getMessage overload with the same number of
	 * arguments; with no args, only the code is passed.
	 */
	protected String getMessage(int code, String ... args) {
		EngineInfo ei = EngineInfo.getInstance();
		if (args.length == 3) {
			return ei.getMessage(code, args[0], args[1], args[2]);
		} else if (args.length == 2) {
			return ei.getMessage(code, args[0], args[1]);
		} else if (args.length == 1) {
			return ei.getMessage(code, args[0]);
		}
		return ei.getMessage(code);
	}

	protected Document getErrorDocument(Const.ErrorType errType, String message) {
		// The status is set before the error body is built, so it stays set even if the receiver
		// throws.
		getContext().setStatus(errType.status());
		return (Document)getContext().getRestHandler().getReceiver().getErrorObject(errType, message);
	}

	protected Document getErrorDocument(Throwable cause) {
		// Any throwable maps to bad request, and its message (possibly null) becomes the error
		// text.
		Const.ErrorType errType = Const.ErrorType.ERROR_BAD_REQUEST;
		getContext().setStatus(errType.status());
		return (Document)getContext().getRestHandler().getReceiver().getErrorObject(errType, cause.getMessage());
	}

	protected AsteriaSession createSession(ContentsContext context, long lifetime) throws AACException {
		// The user is resolved first, so an AACException from getUser means no session is created.
		User user = getContext().getRestHandler().getKeyAuthenticator(1).getUser(context.getUserName());

		SessionManager sm = SessionManager.getInstance();
		AsteriaSession session = (AsteriaSession) sm.createSession(lifetime);
		session.setUser(user);
		return session;
	}

	protected boolean removeSession(AsteriaSession session) {
		return removeSession(session.getSessionId());
	}

	protected boolean removeSession(String sessionId) {
		SessionManager sm = SessionManager.getInstance();
		// Returns false for an unknown or already-removed id, since the manager then returns null.
		return sm.removeSession(sessionId) != null;
	}

	@SuppressWarnings("unchecked")
	protected Map<String, String> getStreamMimeTypeMap() {
		Object attribute = getContext().getServletContext().getAttribute("stream.mime.type");
		return (Map<String,String>)attribute;
	}

	protected String getStreamMimeType(int streamType) {
		return getStreamMimeType(StreamType.toString(streamType));
	}
	
	protected String getStreamMimeType(String streamType) {
		Map<String, String> map = getStreamMimeTypeMap();
		// Falls back to application/octet-stream when the servlet-context map is absent or has no
		// entry for the type.
		String mt = (map == null) ? "application/octet-stream" : map.get(streamType);
		return (mt == null) ? "application/octet-stream" : mt;
	}

	protected byte[] encodeBytes(byte[] data) throws IOException {
		return Encoder.encode(data, "base64");
	}

	protected String encode(byte[] data) throws IOException {
		// Returns base64 text read in the context's encoding; decode(String, String) reverses it
		// when given the same encoding.
		return encode(data, getContext().getEncoding());
	}
	protected String encode(byte[] data, String encoding) throws IOException {
		return new String(Encoder.encode(data, "base64"), encoding);
	}

	protected byte[] decodeBytes(byte[] data) throws IOException {
		return Encoder.decode(data, "base64");
	}

	protected byte[] decode(String data, String encoding) throws IOException {
		return decodeBytes(data.getBytes(encoding));
	}

	protected String getURLEncode(String value, String encoding) throws IOException {
		return URLEncoder.encode(value, encoding);
	}

	protected String getURLDecode(String value, String encoding) throws IOException {
		return URLDecoder.decode(value, encoding);
	}

	protected byte[] getRequestedBytes() throws IOException {
		return getRequestedBytes("utf-8");
	}

	/**
	 * Each header becomes name, colon-space, value and CRLF; then come two more CRLFs and the
	 * body, copied unchanged. The encoding applies only to header text, so header Host: a with
	 * body xy gives Host: a, three CRLFs, then xy.
	 */
	protected byte[] getRequestedBytes(String encoding) throws IOException {
		HttpServletRequest request = getContext().getRequest();
		InputStream requestStream =	request.getInputStream();
		int len = request.getContentLength();

		// The content length is -1 when unknown; in that case, or for an empty body, the buffer
		// starts at 1024 bytes and grows as needed.
		ByteArrayOutputStream data = new ByteArrayOutputStream(len > 0 ? len : 1024);
		try {
			final byte[] headerSeparator = ": ".getBytes(encoding);
			final byte[] lineFeed = "\r\n".getBytes(encoding);
			Enumeration headers = request.getHeaderNames();
			while(headers.hasMoreElements()) {
				String name = (String)headers.nextElement();
				String value = request.getHeader(name);
				data.write(name.getBytes(encoding));
				data.write(headerSeparator);
				data.write(value.getBytes(encoding));
				data.write(lineFeed);
			}
			data.write("\r\n\r\n".getBytes(encoding));

			byte[] buf = new byte[2048];
			// Reads to the end of the stream, not to the declared length.
			while ((len = requestStream.read(buf)) != -1) {
				data.write(buf, 0, len);
			}

			return data.toByteArray();
		} finally {
			data.close();
		}
	}

}
