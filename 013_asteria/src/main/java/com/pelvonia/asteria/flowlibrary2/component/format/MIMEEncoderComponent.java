/*
 * Builds one MIME part from the connected input streams and outputs it as a StreamDataMIME.
 * execute picks the HTTP or mail flavour from MIMEType, validates ContentType as type/subtype, and
 * fills in charset and transfer-encoding defaults. It then chooses the shape from the inputs: a
 * single non-MIME stream becomes the part's body, and anything else becomes child parts built by
 * MIMEConverter, each with an attachment filename. Headers from the MIMEHeader category are set
 * after all generated headers.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.InputConnector;
import com.pelvonia.asteria.flowengine2.resource.ExecuteInfo;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.SimpleCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.MIMEConverter;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataMIME;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataText;
import com.pelvonia.asteria.flowlibrary2.stream.StreamUtil;
import com.pelvonia.asteria.util.uuid.UUID;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.imime.ByteBuffer;
import com.pelvonia.imime.ContentDispositionParser;
import com.pelvonia.imime.ContentTypeParser;
import com.pelvonia.imime.MIMEException;
import com.pelvonia.imime.Part;
import com.pelvonia.imime.SimpleParser;
import com.pelvonia.imime.UnstructuredParser;

import java.io.File;
import java.util.Iterator;

public class MIMEEncoderComponent extends SimpleComponent {
	
	public static final String COMPONENT_NAME = "MIMEEncode";
	
	private static final String CONVERT_CRLF = "1";
	private static final String INVALID_CONTENT_TYPE = "2";
	
	public String getComponentName() {
		return COMPONENT_NAME;
	}
	
	public String getLicenseStr() {
		return "plan-standard";
	}
	
	/**
	 * Display values of the MIMEType enumeration: HTTP_STR selects the HTTP type, and any other
	 * value, i.e. SMTP_STR, selects the mail type.
	 */
	private static final String HTTP_STR = "(default)";
	private static final String SMTP_STR = "MAIL";
	
	private EnumProperty _mimeType = new EnumProperty("MIMEType", true, false, HTTP_STR);
	
	private StringProperty _contentType = new StringProperty("ContentType", true, true);
	private StringProperty _charSet = new StringProperty("ContentTypeCharset", false, true);
	private StringProperty _contentTransferEncoding = new StringProperty("ContentTransferEncoding", false, true);
	private StringProperty _filename = new StringProperty("Filename", false, true);
	
	private SimpleCategoryProperty _headers = new SimpleCategoryProperty("MIMEHeader");
	
	public MIMEEncoderComponent() {
		
		getInputConnector().setAcceptLinkCount(InputConnector.LINK_UNBOUNDED);
		getInputConnector().setAcceptType(511);
		getInputConnector().setAcceptContainer(true);
		getInputConnector().setExpandContainer(true);
		
		getOutputConnector().setAcceptType(128);
		
		_mimeType.addEnumeration(HTTP_STR);
		_mimeType.addEnumeration(SMTP_STR);
		registProperty(_mimeType);
		
		registProperty(_contentType);
		registProperty(_charSet);
		registProperty(_contentTransferEncoding);
		registProperty(_filename);
		
		registProperty(_headers);
	}
	
	/**
	 * @see com.pelvonia.asteria.flowlibrary2.component.SimpleComponent#execute(ExecuteContext)
	 */
	public boolean execute(ExecuteContext context) throws FlowException {
		StreamDataMIME.Type type = (_mimeType.strValue().equals(HTTP_STR)
									? StreamDataMIME.TYPE_HTTP
									: StreamDataMIME.TYPE_MIME);
		
		// ContentType is split at its first slash, so "text/plain" gives "text" and "plain".
		// Values such as "text", "text/" or "/plain" are rejected.
		int idx = _contentType.strValue().indexOf('/');
		if (idx == -1) {
			throw new ComponentException(getMessage(INVALID_CONTENT_TYPE, _contentType.strValue()));
		}
		String mediaType = _contentType.strValue().substring(0, idx);
		String subType = _contentType.strValue().substring(idx + 1);
		
		if (mediaType.length() == 0 || subType.length() == 0) {
			throw new ComponentException(getMessage(INVALID_CONTENT_TYPE, _contentType.strValue()));
		}
		
		String charset = null;
		// An unset charset or "(none)" gets a default only for text media types or xml subtypes
		// (e.g. application/xml), taken from the HTTP or mail default. Other types get no charset,
		// and an explicit value is used as given.
		if (_charSet.isNull() || _charSet.strValue().equals("(none)")) {
			if (mediaType.equalsIgnoreCase("text")
					|| subType.equalsIgnoreCase("xml")) {
				if (type == StreamDataMIME.TYPE_HTTP) {
					charset = MIMEConverter.HTTP_CHARSET_DEFAULT;
				}
				else {
					charset = MIMEConverter.MIME_CHARSET_DEFAULT;
				}
			}
		}
		else {
			charset = _charSet.strValue();
		}
		
		String contentTransferEncoding = null;
		// Only mail output gets a transfer encoding, defaulting to "7bit". For HTTP it stays null,
		// so no such header is written.
		if (type == StreamDataMIME.TYPE_MIME) {
			if (_contentTransferEncoding.isNull() || _contentTransferEncoding.strValue().equals("(none)")) {
				contentTransferEncoding = "7bit";
			}
			else {
				contentTransferEncoding = _contentTransferEncoding.strValue();
			}
		}
		if (context.isDebugEnabled()) {
			context.debug(_mimeType.getName() + ": " + type.toString());
			context.debug(_contentType.getName() + ": " + mediaType + '/' + subType);
			context.debug(_charSet.getName() + ": " + charset);
			context.debug(_contentTransferEncoding.getName() + ": " + contentTransferEncoding);
		}
		
		//SinglePart かどうか
		StreamDataObject[] streams = getInputConnector().getStreamArray();
		// The output is single-part only when there is exactly one input and it is not of type
		// 128, the same code the output connector accepts.
		boolean bSinglePart = (streams.length == 1 && !(streams[0].getType() == 128));
		
		// The media type must match the shape. One text input with multipart/mixed is rejected,
		// and so are two inputs with text/plain.
		if (bSinglePart == mediaType.equalsIgnoreCase("multipart")) {
			throw new ComponentException(getMessage(INVALID_CONTENT_TYPE, _contentType.strValue()));
		}
		int option = 94;
		if (type == StreamDataMIME.TYPE_HTTP) {
			option |= 0x20;
		}
		try {
			Part part = new Part(option);
			ContentTypeParser contentType = new ContentTypeParser(mediaType, subType);
			// Only multipart output gets a boundary, a fresh UUID on every execution.
			if (!bSinglePart) contentType.setParameter("boundary", new UUID().toString());
			if (charset != null) {
				contentType.setParameter("charset", charset);
				part.setHeaderCharset(charset);
			}
			else {
				// Without a charset, the header charset falls back to utf-8 for HTTP and
				// iso-2022-jp for mail. Each child part repeats this rule.
				part.setHeaderCharset(type == StreamDataMIME.TYPE_HTTP ?
						"utf-8" : "iso-2022-jp");
			}
			part.setField("Content-Type", contentType);
			
			// Transfer encoding and Content-Disposition go on the top part only when it is
			// single-part. In the multipart case each child carries its own disposition.
			if (bSinglePart) {
				if (contentTransferEncoding != null) {
					part.setField("Content-Transfer-Encoding",
							new UnstructuredParser(contentTransferEncoding));
				}
				if (!_filename.isNull()) {
					String param = "attachment";
					ContentDispositionParser contentDisposition = new ContentDispositionParser(param);
					contentDisposition.setParameter("filename", _filename.strValue());
					part.setField("Content-Disposition", contentDisposition);
				}
			}
			
			if (bSinglePart) {
				StreamDataObject stream = streams[0];
				if (stream instanceof StreamDataText) {
					//SinglePart
					((StreamDataText)stream).getLineFeed();
					String str = stream.strValue();
					// HTTPの場合CRLFのまま出力
					if (type == StreamDataMIME.TYPE_MIME && mediaType.equals("text")) {
						// Mail text with media type exactly "text" (a case-sensitive match, unlike
						// the earlier checks) has its line breaks normalised. A change in length
						// is taken as the sign that a conversion happened, and only then is a
						// debug note logged.
						int len = str.length();
						str = MIMEConverter.convertCRLF(str);
						if (len != str.length()) context.debugInfo(getMessage(CONVERT_CRLF));
					}
					
					part.setBodyText(str);
				}
				else {
					//SinglePart
					part.setBody(new com.pelvonia.imime.ByteBuffer(stream.byteValue()));
				}
			}
			else {
				//MultiPart
				MIMEConverter converter = new MIMEConverter(type);
				
				// すべての StreamType について同じファイル名で連番を打つ
				int fileIndex = 0;
				for (int i = 0; i < streams.length; i++) {
					Part child = converter.toPart(streams[i]);
					if (charset != null) {
						child.setHeaderCharset(charset);
					}
					else {
						child.setHeaderCharset(type == StreamDataMIME.TYPE_HTTP ?
								"utf-8" : "iso-2022-jp");
					}
					// Non-MIME children get attachment names: a stream's own name is cut to its
					// last path component, while unnamed streams are numbered in order. For
					// unnamed, named "a/b.txt", unnamed, this gives Asteria-Stream1+ext, b.txt,
					// Asteria-Stream2+ext.
					if (streams[i].getType() != 128) {
						String filename = streams[i].getFileName();
						if (filename == null) {
							filename = "Asteria-Stream" + (++fileIndex) + StreamUtil.getFileExtension(streams[i].getType());
						}
						else {
							filename = new File(filename).getName();
						}
						
						String param = "attachment";
						ContentDispositionParser contentDisposition = new ContentDispositionParser(param);
						contentDisposition.setParameter("filename", filename);
						child.setField("Content-Disposition", contentDisposition);
					}
					part.appendPart(child);
				}
				
			}
			//手動設定
			Iterator it = _headers.keySet().iterator();
			// Headers in the category whose value is null are skipped. The others are set verbatim
			// through SimpleParser after the generated fields.
			while (it.hasNext()) {
				String key = (String)it.next();
				Value v = _headers.getValue(key);
				if (!v.isNull()) {
					part.setField(key, new SimpleParser(v.strValue(), true));
				}
			}
			setOutputStream(new StreamDataMIME(part, type));
			return true;
		}
		catch (MIMEException e) {
			// MIME errors map to message 8000 plus the exception code, as in the decoder.
			e.printStackTrace();
			throw new ComponentException(
					ExecuteInfo.getInstance().getMessage(8000 + e.getCode()));
		}
	}
}
