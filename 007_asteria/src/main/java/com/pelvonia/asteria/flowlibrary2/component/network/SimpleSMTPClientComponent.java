/*
 * Concrete SimpleMail component that builds a plain email from the inherited properties and leaves
 * sending to the base execute. The body comes from the Body property, or from the main input
 * stream's text when UseStream is true. Any streams on the Attachment sub-connector become
 * attachments. A fixed Encoding value, with "auto" as the default, replaces charset detection in
 * every helper that calls getEncodingForString.
 */
package com.pelvonia.asteria.flowlibrary2.component.network;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.InputConnector;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.inet.email.EmailMessage;

public class SimpleSMTPClientComponent extends SimpleMailerClientComponent {

	private static final String COMPONENT_NAME = "SimpleMail";

	private StringProperty _bodyProp = new StringProperty(BODY_PROPERTY, false, true);
	private BooleanProperty _useStreamProp = new BooleanProperty(USE_STREAM_PROPERTY, false, false, true);
	private StringProperty _encodingProp = new StringProperty(ENCODING_PROPERTY, false, true, ENCODING_AUTO);

	private static final String BODY_PROPERTY = "Body";
	private static final String USE_STREAM_PROPERTY = "UseStream";

	private static final String ENCODING_PROPERTY = "Encoding";
	private static final String ENCODING_AUTO = "auto";

	public SimpleSMTPClientComponent() {

		super(1023,
			1,
			1023);

		// set up container for attachment input
		InputConnector sub = new InputConnector(1023, false);
		sub.setAcceptLinkCount(InputConnector.LINK_UNBOUNDED);
		sub.setAcceptContainer(true);
		sub.setExpandContainer(true);

		getComponentEntrance().addSubConnector("Attachment", sub);

		registerProperty(_bodyProp);
		registerProperty(_useStreamProp);
		registerProperty(_encodingProp);
	}

	public String getComponentName() {
		return COMPONENT_NAME;
	}

	public String getLicenseStr() {
		return "plan-coreplus";
	}

	@Override
	protected EmailMessage getEmailMessage(ExecuteContext context)
		throws FlowException {

		String body = _bodyProp.strValue();
		// When UseStream is true the input stream's text replaces the Body property entirely, even
		// when Body is set.
		if (_useStreamProp.booleanValue()) {
			StreamDataObject input;
			input = getInputConnector().getStream();
			body = input.strValue();
		}

		// Only the header fields are stripped of CR and LF; the body keeps its line breaks. Null
		// values pass through, and buildMessage skips a null Cc.
		EmailMessage msg = buildMessage(cutCRLFForMimeHeader(fromProp.strValue()),
				cutCRLFForMimeHeader(toProp.strValue()),
				cutCRLFForMimeHeader(ccProp.strValue()),
				cutCRLFForMimeHeader(bccProp.strValue()),
				cutCRLFForMimeHeader(subjectProp.strValue()),
				body,
				cutCRLFForMimeHeader(cteProp.strValue()),
				buildAdditionalHeadersList()
			);

		StreamDataObject[] streams =
			getComponentEntrance()
				.getSubConnector("Attachment")
				.getStreamArray();

		// With no attachment links, the message is sent with the body alone.
		if (streams != null && streams.length > 0) {
			addAttachment(msg, streams);
		}

		return msg;
	}

	@Override
	protected String getEncodingForString(String value) {

		String encoding = _encodingProp.strValue();
		// An empty value or "auto" in any case falls back to detection. Any other value, for
		// example "ISO-2022-JP", is used for every header, body and filename, and a value of
		// "utf-8" makes buildMessage keep the unconverted strings.
		if (StringUtil.isEmpty(encoding) || encoding.equalsIgnoreCase(ENCODING_AUTO)) {
			return super.getEncodingForString(value);
		}
		else {
			return encoding;
		}
	}
}
