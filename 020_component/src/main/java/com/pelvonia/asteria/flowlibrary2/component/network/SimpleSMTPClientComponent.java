/*
 * Sends a mail whose body is the Body property or, when UseStream is true, the text of the main
 * input stream. Streams arriving at the "Attachment" sub-connector are added as attachments.
 * getEmailMessage strips CR/LF from every header value, but not from the body, before passing them
 * and the additional headers to buildMessage.
 */
package com.pelvonia.asteria.flowlibrary2.component.network;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.InputConnector;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.elrorio.inet.email.EmailMessage;

public class SimpleSMTPClientComponent extends SimpleMailerClientComponent
{
	public SimpleSMTPClientComponent(){
		super(
				511,
				1,
				511);

		InputConnector subConnector = new InputConnector(
			511,
			false);
		// The attachment connector takes any number of links and accepts containers, with
		// container expansion turned on.
		subConnector.setAcceptLinkCount(InputConnector.LINK_UNBOUNDED);
		subConnector.setAcceptContainer(true);
		subConnector.setExpandContainer(true);

		getComponentEntrance().addSubConnector(
			"Attachment", subConnector);

		registProperty(_bodyProp);
		registProperty(_useStreamProp);
	}

	public String getComponentName() { return COMPONENT_NAME; }

	@Override
	protected EmailMessage getEmailMessage(ExecuteContext context)
		throws FlowException
	{
		
		String body = _bodyProp.strValue();
		// When UseStream is true, the input stream's text replaces the Body property entirely.
		if (_useStreamProp.booleanValue()){
			StreamDataObject input = getInputConnector().getStream();
			body = input.strValue();
		}
		
		// 本文にはcutCRLFForMimeHeaderを適用しない
		EmailMessage msg = buildMessage(
			cutCRLFForMimeHeader(fromProp.strValue()),
			cutCRLFForMimeHeader(toProp.strValue()),
			cutCRLFForMimeHeader(ccProp.strValue()),
			cutCRLFForMimeHeader(bccProp.strValue()),
			cutCRLFForMimeHeader(subjectProp.strValue()),
			body, 
			cutCRLFForMimeHeader(cteProp.strValue()),
			buildAdditionalHeadersList());
		
		
		// All streams gathered on the "Attachment" sub-connector are fetched together and then
		// passed to addAttachment.
		StreamDataObject[] streams =
			getComponentEntrance().getSubConnector("Attachment").getStreamArray();
		// With no attachment streams, null or empty, addAttachment is skipped, which leaves the
		// message as built.
		if (streams != null && streams.length > 0)
			addAttachment(msg, streams);
		
		return msg;
	}
	
	private StringProperty _bodyProp = new StringProperty("Body", false, true);
	private BooleanProperty _useStreamProp = new BooleanProperty("UseStream", false, false, true);
	private static final String COMPONENT_NAME = "SimpleMail";
}
