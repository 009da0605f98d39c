/*
 * Builds the SMTP variant of the mailer component, creating the outgoing message from the bytes of
 * the MIME input stream.
 */
package com.pelvonia.asteria.flowlibrary2.component.network;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataMIME;
import com.pelvonia.asteria.util.inet.email.EmailMessage;
import com.pelvonia.asteria.util.inet.email.mime.MimeException;

public class SMTPClientComponent extends MailerClientComponent {
	private static final String COMPONENT_NAME = "SMTP";
	
	public SMTPClientComponent() {
		super(128, 1, 128, true);
	}

	@Override
	protected EmailMessage getEmailMessage(ExecuteContext context) throws FlowException {
		// The input stream is cast to StreamDataMIME, and the execute context is not used.
		StreamDataMIME input = (StreamDataMIME)getInputConnector().getStream();

		try {
			return new EmailMessage(input.byteValue());
		} catch (MimeException e) {
			// A MIME parse failure comes back as a ComponentException, so callers only need to
			// handle FlowException.
			throw new ComponentException(e);
		}
	}

	public String getComponentName() {
		return COMPONENT_NAME;
	}
}
