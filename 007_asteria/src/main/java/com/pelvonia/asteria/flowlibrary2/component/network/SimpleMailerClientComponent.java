/*
 * Adds the common addressing, subject, transfer-encoding and AdditionalHeaders properties on top
 * of MailerClientComponent, leaving the body and stream input to subclasses.
 * buildAdditionalHeadersList turns the AdditionalHeaders entries into MIME headers for
 * buildMessage. addAttachment turns each stream into a base64 attachment whose type and file name
 * come first from the stream's class, then from its FilePath and MIMEType stream properties.
 * attachmentCount is per-instance state reset on every addAttachment call, so generated names
 * restart at 1 for each message. The compiler's postCompile step reports header names that are not
 * ASCII.
 */
package com.pelvonia.asteria.flowlibrary2.component.network;

import com.pelvonia.asteria.flowengine2.flow.ComponentCompiler;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.property.SimpleCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataCSV;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataFixedString;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataHTML;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataJSON;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataMIME;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataParameterList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataRecord;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataText;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataXML;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.util.file.EncodingUtil;
import com.pelvonia.asteria.util.inet.email.EmailMessage;
import com.pelvonia.asteria.util.inet.email.mime.Attachment;
import com.pelvonia.asteria.util.inet.email.mime.AttributeEncodingPolicy;
import com.pelvonia.asteria.util.inet.email.mime.MimeException;
import com.pelvonia.asteria.util.inet.email.mime.MimeHeader;
import com.pelvonia.asteria.util.inet.email.mime.MimeHeaderAttr;
import com.pelvonia.asteria.value.Value;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class SimpleMailerClientComponent
	extends MailerClientComponent {

	protected StringProperty fromProp = new StringProperty(FROM_PROPERTY, true, true);
	protected StringProperty toProp = new StringProperty(TO_PROPERTY, true, true);
	protected StringProperty ccProp = new StringProperty(CC_PROPERTY);
	protected StringProperty bccProp = new StringProperty(BCC_PROPERTY);
	protected StringProperty subjectProp = new StringProperty(SUBJECT_PROPERTY);
	/**
	 * Defaults to "quoted-printable", so buildMessage adds that header unless the property is
	 * cleared.
	 */
	protected StringProperty cteProp = new StringProperty(CTE_PROPERTY, false, false, "quoted-printable");
	
	protected SimpleCategoryProperty additionalHeadersProp =
		new SimpleCategoryProperty(ADDITIONAL_HEADERS_PROPERTY);

	private int attachmentCount;

	private static final String FROM_PROPERTY = "From";
	private static final String TO_PROPERTY = "To";
	private static final String CC_PROPERTY = "Cc";
	private static final String BCC_PROPERTY = "Bcc";
	private static final String SUBJECT_PROPERTY = "Subject";
	private static final String CTE_PROPERTY = "ContentTransferEncoding";
	private static final String ADDITIONAL_HEADERS_PROPERTY = "AdditionalHeaders";

	private static final int INVALID_ADDITIONAL_HEADER = 1;

	private static final String FILENAME_BASE = "Asteria-attached";
	private static final String MIME_TYPE_PROPERTY = "MIMEType";

	public SimpleMailerClientComponent(
		int inputTypes,
		int numberOfInputStreams,
		int outputTypes) {

		super(
			inputTypes,
			numberOfInputStreams,
			outputTypes,
			false);

		registerProperty(fromProp);
		registerProperty(toProp);
		registerProperty(ccProp);
		registerProperty(bccProp);
		registerProperty(subjectProp);
		registerProperty(cteProp);
		registerProperty(additionalHeadersProp);
	}

	protected List<MimeHeader> buildAdditionalHeadersList() {
		// Null tells buildMessage to add no extra headers.
		if (additionalHeadersProp.size() == 0) {
			return null;
		}

		List<MimeHeader> list = new ArrayList<MimeHeader>();
		Iterator<String> it = additionalHeadersProp.keySet().iterator();
		while (it.hasNext()) {
			String name = it.next();
			String value = additionalHeadersProp.getValue(name).strValue();
			// Empty values are skipped, and a header that fails to build is printed and dropped
			// rather than failing the whole message.
			if (value != null && value.length() > 0) {
				try {
					MimeHeader header = new MimeHeader(name, value, getEncodingForString(value));
					header.setFolding(false);
					list.add(header);
				} catch (MimeException e) {
					e.printStackTrace();
				}
			}	
		}
		return list;
	}

	protected ComponentCompiler getCompiler() {
		return new MyCompiler();
	}

	protected void addAttachment(EmailMessage msg, StreamDataObject[] streams)
		throws ComponentException, StreamException {

		// Reset here so the first generated name in each message is, for example,
		// "Asteria-attached1.csv".
		attachmentCount = 0;

		for (int i = 0; i < streams.length; i++) {

			try {
				Attachment att = new Attachment(streams[i].byteValue());
				att.setContentEncoding("base64");

				ContentInfo info = getContentInfo(streams[i]);
				att.setContentType(info.contentType);

				// MIME message streams get no generated name, so they carry no Content-Disposition
				// header unless FilePath supplies a name.
				if (info.filename != null) {
					// Renders "Content-Disposition: attachment; filename=..." with all attributes,
					// and folds the line only when the global policy is RFC2231.
					MimeHeader disposition = new MimeHeader("Content-Disposition", "attachment") {
						private static final long serialVersionUID = 8593058991451919121L;
						public String toString() {
							StringBuilder ret = new StringBuilder(_name);
							ret.append(": ");
							ret.append(_value);
							for (MimeHeaderAttr mha : _attrs.values()) {
								ret.append("; ");
								ret.append(mha.toString());
							}
							if (MimeHeader.getAttributeEncodingPolicy() == AttributeEncodingPolicy.RFC2231) {
								return fold(ret.toString());
							}
							else {
								return ret.toString();
							}
						}
					};
					disposition.addAttribute(new MimeHeaderAttr("filename", info.filename, getEncodingForString(info.filename)));
					att.addReplaceHeader(disposition);
				}

				msg.addAttachment(att);

			} catch (MimeException e) {
				ComponentException ex = new ComponentException(e);
				throw ex;
			}
		}
	}

	private static class ContentInfo {

		public String contentType;
		public String filename;

		public ContentInfo(String filename, String mimeType) {
			this.filename = filename;
			this.contentType = mimeType;
		}
	}

	private String getNextFilenameBase() {
		// Pre-increment, so the first call after the reset returns "Asteria-attached1".
		return FILENAME_BASE + Integer.toString(++attachmentCount);
	}

	private ContentInfo getContentInfo(StreamDataObject stream) {

		String fileName = null;
		String mimeType = null;

		// The first matching branch wins, so for a stream that is an instance of several of these
		// classes, the order of the checks decides its type.
		if (stream instanceof StreamDataMIME) {

			mimeType = "message/rfc822";

		} else if (stream instanceof StreamDataCSV) {

			fileName = getNextFilenameBase() + ".csv";
			mimeType = "text/plain";

		} else if (stream instanceof StreamDataFixedString) {

			fileName = getNextFilenameBase() + ".txt";
			mimeType = "text/plain";

		} else if (stream instanceof StreamDataHTML) {

			fileName = getNextFilenameBase() + ".html";
			mimeType = "text/html";

		} else if (stream instanceof StreamDataXML) {

			fileName = getNextFilenameBase() + ".xml";
			mimeType = "text/xml";

		} else if (stream instanceof StreamDataJSON) {

			fileName = getNextFilenameBase() + ".json";
			mimeType = "application/json";

		} else if (stream instanceof StreamDataText) {

			fileName = getNextFilenameBase() + ".txt";
			mimeType = "text/plain";

		} else if (stream instanceof StreamDataParameterList) {

			fileName = getNextFilenameBase() + ".xml";
			mimeType = "text/xml";

		} else if (stream instanceof StreamDataRecord) {

			fileName = getNextFilenameBase() + ".xml";
			mimeType = "text/xml";

		} else {
			fileName = getNextFilenameBase() + ".bin";
			mimeType = "application/octet-stream";
		}

		Value prop;
		// FilePath overrides the generated name with the last path element, for example
		// "/data/out/report.csv" gives "report.csv". The counter has already advanced for this
		// stream even so.
		prop = stream.getStreamProperty("FilePath");
		if (prop != null) {
			File file = new File(prop.strValue());			
			fileName = file.getName();
		}

		// An explicit MIMEType stream property replaces the type picked from the stream class.
		prop = stream.getStreamProperty(MIME_TYPE_PROPERTY);
		if (prop != null) {
			mimeType = prop.strValue();
		}

		return new ContentInfo(fileName, mimeType);
	}

	private class MyCompiler extends ComponentCompiler {

		public MyCompiler() {
			super(SimpleMailerClientComponent.this);
		}

		protected void postCompile() {

			// Each non-ASCII header name is reported separately with the INVALID_ADDITIONAL_HEADER
			// code and the name itself.
			Iterator<String> it = additionalHeadersProp.keySet().iterator();
			while (it.hasNext()) {
				String name = it.next();
				if (!EncodingUtil.isAscii(name))
					onComponentError(INVALID_ADDITIONAL_HEADER, name);
			}
		}
	}

}
