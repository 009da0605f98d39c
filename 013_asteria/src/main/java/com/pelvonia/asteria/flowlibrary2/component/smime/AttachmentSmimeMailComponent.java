/*
 * Builds a multipart/mixed mail for S/MIME processing. The text part comes from the Body property,
 * followed by one base64 attachment per input stream, in stream order. The outer part gets a fresh
 * UUID as its boundary and is completed by buildSimpleMessage before any child part is appended.
 * Each attachment's content type and optional file name come from getContentInfo. A MIME error
 * maps to message code "9" through SmimeUtility, and a stream error is rewrapped as a
 * ComponentException.
 */
package com.pelvonia.asteria.flowlibrary2.component.smime;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.InputConnector;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.util.uuid.UUID;
import com.pelvonia.imime.ByteBuffer;
import com.pelvonia.imime.MIMEException;
import com.pelvonia.imime.Part;

public class AttachmentSmimeMailComponent extends SmimeMailComponentBase {
	private static final String COMPONENT_NAME = "AttachmentSMIMEMail";

	private static final String PROP_BODY = "Body";

	private StringProperty bodyProp = new StringProperty(PROP_BODY);

	public AttachmentSmimeMailComponent() {
		super(511,
				InputConnector.LINK_UNBOUNDED, 
				511);
		// The input accepts any number of links, and containers are expanded, so getStreamArray
		// can return several streams.
		getInputConnector().setExpandContainer(true);
		this.registProperty(bodyProp);
	}

	public java.lang.String getComponentName() {
		return COMPONENT_NAME;
	}

	/*
	 * Builds a multipart/mixed message with the body text and every input stream as an attachment.
	 */
	protected Part buildOriginalMessage(ExecuteContext context)
			throws FlowException {

		Part part = createPart();

		setMultipartContentTypeField(part, "multipart", "mixed", new UUID()
				.toString(), null, null);

		part = buildSimpleMessage(part, null);

		Part mailbody = createPart();

		// The body part's charset is chosen from the body text itself, and its transfer encoding
		// comes from the shared cte property after cutCRLFForMimeHeader is applied.
		setContentTypeField(mailbody, "text", "plain", getEncodingForString(bodyProp.strValue()));
		setContentTransferEncodingField(mailbody,
				cutCRLFForMimeHeader(cteProp.strValue()));
		mailbody.setBodyText(bodyProp.strValue());

		part.appendPart(mailbody);

		StreamDataObject[] streams;
		try {
			streams = getInputConnector().getStreamArray();
		} catch (StreamException e) {
			throw new ComponentException(e);
		}

		int i = 0;
		// attachmentCount is a base-class field and is reset here before the attachment loop.
		attachmentCount = 0;
		while (i < streams.length) {

			try {
				Part attachment = createPart();
				attachment
						.setOptions(attachment.getOptions() | 0x10);
				ContentInfo info = getContentInfo(streams[i]);
				setContentTypeField(attachment, info.mediaType, info.subType,
						null);
				// The Content-Disposition header is added only when the stream supplies a file
				// name; otherwise the part carries just a content type.
				if (info.filename != null)
					setContentDispositionFieldForAttachment(attachment,
							info.filename);
				setContentTransferEncodingField(attachment, "base64");
				attachment.setBody(new ByteBuffer(streams[i].byteValue()));
				part.appendPart(attachment);
			} catch (MIMEException e) {
				throw SmimeUtility.createComponentException(e, "9", context);
			} catch (StreamException e) {
				throw new ComponentException(e);
			}
			i++;

		}

		return part;

	}

}
