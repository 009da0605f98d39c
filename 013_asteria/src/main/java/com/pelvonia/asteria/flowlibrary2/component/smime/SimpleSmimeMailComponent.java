/*
 * Builds the S/MIME source mail for a single body text with optional attachments. The text comes
 * from the Body property, or from the main input stream when UseStream is on. Attachments arrive
 * on an "Attachment" sub-connector that takes any number of links and expands containers. With no
 * attachment, the result is one text/plain part. Otherwise it is multipart/mixed: the text first,
 * then one base64 part per stream. getCompiler supplies a SmimeMailComponentCompiler for this
 * component.
 */
package com.pelvonia.asteria.flowlibrary2.component.smime;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.ComponentCompiler;
import com.pelvonia.asteria.flowengine2.flow.InputConnector;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.util.uuid.UUID;
import com.pelvonia.imime.ByteBuffer;
import com.pelvonia.imime.MIMEException;
import com.pelvonia.imime.Part;

public class SimpleSmimeMailComponent extends SmimeMailComponentBase {

	private static final String COMPONENT_NAME = "SimpleSMIMEMail";

	private StringProperty _bodyProp = new StringProperty("Body", false, true);
	private BooleanProperty _useStreamProp = new BooleanProperty("UseStream", false, false, true);

	public SimpleSmimeMailComponent() {
		// The main input takes a single link; it is only read when UseStream is true.
		super(511, 1, 511);

		InputConnector sub = new InputConnector(511, false);
		sub.setAcceptLinkCount(InputConnector.LINK_UNBOUNDED);
		sub.setAcceptContainer(true);
		sub.setExpandContainer(true);
		getComponentEntrance().addSubConnector("Attachment", sub);
		
		this.registProperty(_bodyProp);
		this.registProperty(_useStreamProp);
	}

	public String getComponentName() {
		return COMPONENT_NAME;
	}

	protected ComponentCompiler getCompiler() {
		return new SmimeMailComponentCompiler(this);
	}

	protected Part buildOriginalMessage(ExecuteContext context)
			throws FlowException {

		String text = _bodyProp.strValue();
		if (_useStreamProp.booleanValue()) {
			text = getInputConnector().getStream().strValue();
		}
		// text convertion
		text = text.replaceAll("(\r\n)|(\n)|(\r)", "\r\n");

		StreamDataObject[] streams = getComponentEntrance().getSubConnector(
				"Attachment").getStreamArray();

		// case 1 : don't have any attachment file
		if (streams == null || streams.length <= 0) {
			Part part = createPart();
			setContentTypeField(part, "text", "plain", getEncodingForString(text));
			setContentTransferEncodingField(part, cteProp.strValue());
			return buildSimpleMessage(part, text);
		}

		// case 2 : have one or more attachment files
		Part part = createPart();

		// A new UUID string is used as the multipart boundary for every message.
		setMultipartContentTypeField(part, "multipart", "mixed", new UUID()
				.toString(), null, null);

		// buildSimpleMessage is called with a null body here, because the content is supplied by
		// the parts appended afterwards.
		part = buildSimpleMessage(part, null);

		Part mailbody = createPart();

		setContentTypeField(mailbody, "text", "plain", getEncodingForString(text));
		setContentTransferEncodingField(mailbody,
				cutCRLFForMimeHeader(cteProp.strValue()));
		mailbody.setBodyText(text);
		part.appendPart(mailbody);

		int i = 0;
		attachmentCount = 0;
		while (i < streams.length) {

			try {
				Part attachment = createPart();
				attachment
						.setOptions(attachment.getOptions() | 0x10);
				// getContentInfo supplies the media type, subtype and optional file name; the
				// Content-Disposition header is set only when a file name is present.
				ContentInfo info = getContentInfo(streams[i]);
				setContentTypeField(attachment, info.mediaType, info.subType,
						null);
				if (info.filename != null)
					setContentDispositionFieldForAttachment(attachment,
							info.filename);
				setContentTransferEncodingField(attachment, "base64");
				attachment.setBody(new ByteBuffer(streams[i].byteValue()));
				part.appendPart(attachment);
			} catch (MIMEException e) {
				// MIME failures are turned into a component exception with message code "9", while
				// stream read failures are wrapped directly.
				throw SmimeUtility.createComponentException(e, "9", context);
			} catch (StreamException e) {
				throw new ComponentException(e);
			}
			i++;
		}
		return part;
	}
}
