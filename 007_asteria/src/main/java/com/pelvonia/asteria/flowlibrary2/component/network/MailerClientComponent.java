/*
 * Base for flow components that send one email over an SMTP connection taken from the execution
 * context. Subclasses supply the message through getEmailMessage, usually built with buildMessage.
 * execute then sends it using envelope addresses that the MailFrom and RcptTo properties can
 * override, closes the connection unless KeepConnection is true, and passes the input stream on to
 * the output. A single static MailConfiguration is shared by all instances; each constructor
 * re-checks it and copies its policy into the process-wide MimeHeader setting. generateMessageId
 * builds a Message-Id from a UUID and the sender's domain.
 */
package com.pelvonia.asteria.flowlibrary2.component.network;

import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.connection.SMTPConnection;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.ConnectionProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.MIMEConverter;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataContainer;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.usutils.MIMEHeaderUtility;
import com.pelvonia.asteria.util.file.EncodingUtil;
import com.pelvonia.asteria.util.inet.email.EmailMessage;
import com.pelvonia.asteria.util.inet.email.mime.MimeException;
import com.pelvonia.asteria.util.inet.email.mime.MimeHeader;
import com.pelvonia.asteria.util.inet.email.smtp.Smtp;
import com.pelvonia.asteria.util.inet.email.smtp.SmtpException;
import com.pelvonia.asteria.util.uuid.UUID;
import com.pelvonia.imime.AddressListParser;
import com.pelvonia.imime.AddressParser;
import com.pelvonia.imime.ByteBuffer;
import com.pelvonia.imime.MIMEContentParser;
import com.pelvonia.imime.MIMEException;
import com.pelvonia.imime.Part;

import java.io.UnsupportedEncodingException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Iterator;
import java.util.List;

abstract class MailerClientComponent extends SimpleComponent {

	protected StringProperty mailFromProp;
	protected StringProperty rcptToProp;
	protected ConnectionProperty connectionProp;

	private BooleanProperty keepConnectionProp;

	private static final String CONNECTION_PROPERTY = "Connection";
	private static final String KEEP_CONNECTION_PROPERTY = "KeepConnection";
	private static final String MAIL_FROM_PROPERTY = "MailFrom";
	private static final String RCPT_TO_PROPERTY = "RcptTo";
	
	// Mime header values cannot have carriage return or linefeed
	// This helper function removes any occurrences of these
	public static String cutCRLFForMimeHeader(String value) {		
		// Null and empty values come back unchanged; for example "Hello\r\nWorld" becomes
		// "HelloWorld".
		if (value == null || value.length()==0)
			return value;
		String newValue = value.replaceAll("\r", "");
		newValue = newValue.replaceAll("\n", "");
		return newValue;
	}

	public MailerClientComponent(
		int inputTypes,
		int numberOfInputStreams,
		int outputTypes,
		boolean envelopeAddressingRequired) {

		// The static config is initialised when the class loads, so it exists before any
		// constructor runs. Because the policy is set on MimeHeader globally, a reload here
		// changes the encoding for every mail component, not only this one.
		config.check();
		MimeHeader.setAttributeEncodingPolicy(config.getPolicy());

		getInputConnector().setAcceptType(inputTypes);
		getInputConnector().setAcceptLinkCount(numberOfInputStreams);
		getOutputConnector().setAcceptType(outputTypes);

		mailFromProp =
			new StringProperty(MAIL_FROM_PROPERTY, envelopeAddressingRequired);
		rcptToProp =
			new StringProperty(RCPT_TO_PROPERTY, envelopeAddressingRequired);
		connectionProp =
			new ConnectionProperty("SMTPConnection", CONNECTION_PROPERTY);

		keepConnectionProp =
			new BooleanProperty(KEEP_CONNECTION_PROPERTY, false, true, true);

		registerProperty(mailFromProp);
		registerProperty(rcptToProp);
		registerProperty(connectionProp);
		registerProperty(keepConnectionProp);
	}

	protected abstract EmailMessage getEmailMessage(ExecuteContext context)
		throws FlowException;

	// converts ';' separated address lists to ',' separated ones
	private String getAddressList(String addr) {
		// Converts every semicolon, including any inside display names; for example "a@x;b@y"
		// becomes "a@x,b@y".
		return addr.replace(';', ',');
	}

	public boolean execute(ExecuteContext context) throws FlowException {
		SMTPConnection con =
			(SMTPConnection) context.getConnection(connectionProp);
		Smtp client;
		try {
			client = con.getSMTPClient();
		} catch (ConnectionException e) {
			throw new FlowException(e);
		}

		// The message is built only after an SMTP client was obtained, so a connection failure
		// never calls getEmailMessage.
		EmailMessage msg = getEmailMessage(context);
		try {
			String mailFrom = msg.getFrom();
			String rcptTo = msg.getTo();

			// A non-empty MailFrom or RcptTo replaces only the envelope address; the From and To
			// headers inside the message stay as built.
			if (mailFromProp.strValue() != null
				&& mailFromProp.strValue().length() > 0) {
				mailFrom = mailFromProp.strValue();
			}

			if (rcptToProp.strValue() != null
				&& rcptToProp.strValue().length() > 0) {
				rcptTo = rcptToProp.strValue();
			}
			// The semicolon conversion runs after the override, so addresses from either the
			// property or the message header can use ';'.
			rcptTo = getAddressList(rcptTo);
			// Message bytes are decoded as UTF-8 purely for the log line; any failure is replaced
			// by a fixed note, so debug output never aborts the send.
			if (context.isDebugInfoEnabled()) {
				try {
					context.debugInfo(
						"Sending mail: MAIL FROM=\""
							+ mailFrom
							+ "\", RCPT TO=\""
							+ rcptTo
							+ "\", DATA=\""
							+ new String(msg.getMessage(), "utf-8"));
				} catch (Exception e) {
					context.debugInfo(
						"Exception trying to get the message for debug printing");
				}

			}
			client.send(msg, mailFrom, rcptTo);

		} catch (SmtpException e) {
			try {
				// On SMTP failure the connection is closed here, and the finally block may close
				// it again when KeepConnection is false. Close errors are only logged, so the
				// original SmtpException is what surfaces, wrapped in
				// InetFactoryComponentException.
				con.close();
			} catch (ConnectionException e2) {
				context.debugInfo("Error occured when closing the connection. "+e2.getMessage());
				context.debugInfo(e2);
			}
			throw new InetFactoryComponentException(e);
		} finally {
			try {
				if (!keepConnectionProp.booleanValue()) {
					con.close();
				}
			} catch (ConnectionException e) {
				context.debugInfo("Error occured when closing the connection. "+e.getMessage());
				context.debugInfo(e);
			}
		}

		// Reached only after a successful send. With one input that is a container, the output
		// becomes the container's first stream; otherwise it becomes the first input stream as is.
		StreamDataObject[] inputArray = getInputConnector().getStreamArray();
		if (inputArray.length == 1) {
			if (inputArray[0] instanceof StreamDataContainer) {
				StreamDataContainer container =
					(StreamDataContainer) inputArray[0];
				getOutputConnector().setStream(container.getStream(0));
			} else {
				getOutputConnector().setStream(inputArray[0]);
			}
		} else {
			getOutputConnector().setStream(inputArray[0]);
		}

		return true;
	}

	protected String getEncodingForString(String value) {
		// Detects a MIME charset for the text, falling back to MIMEConverter's default;
		// SimpleSMTPClientComponent overrides this to honour a fixed encoding.
		return MIMEHeaderUtility.getMIMECharset(value, MIMEConverter.MIME_CHARSET_DEFAULT);
	}

	protected EmailMessage buildMessage(
		String from,
		String to,
		String cc,
		String bcc,
		String subject,
		String body,
		String contentTransferEncoding,
		List<MimeHeader> additionalHeaders) throws ComponentException {

		// Each text field is resolved from CP932 to SJIS, and the converted form is used to choose
		// the charset. If that charset is utf-8, the original unconverted string is what goes into
		// the message.
		String convFrom = EncodingUtil.resolveCP932toSJIS(from);
		String convTo = EncodingUtil.resolveCP932toSJIS(to);
		String convCc = null;
		if (cc != null) {
			convCc = EncodingUtil.resolveCP932toSJIS(cc);
		}
		String convSubject = EncodingUtil.resolveCP932toSJIS(subject);
		String convBody = EncodingUtil.resolveCP932toSJIS(body);

		try {

			String encoding = null;
			EmailMessage msg = new EmailMessage();

			MimeHeader messageId =
				new MimeHeader("Message-Id", generateMessageId(convFrom));
			messageId.setFolding(false);
			msg.addReplaceHeader(messageId);

			// A Content-Transfer-Encoding header is added only for a non-empty value; otherwise
			// EmailMessage keeps its own default.
			if (contentTransferEncoding != null && contentTransferEncoding.length() > 0) {
				msg.addReplaceHeader(new MimeHeader("Content-Transfer-Encoding", contentTransferEncoding));
			}

			encoding = getEncodingForString(convFrom);
			// For example, if detection returns "UTF-8" (compared case-insensitively), the
			// caller's original from is kept; for any other charset the SJIS-resolved copy is
			// used.
			from = isUtf8(encoding) ? from : convFrom;
			msg.setFrom(from, encoding);

			encoding = getEncodingForString(convTo);
			to = isUtf8(encoding) ? to : convTo;
			msg.setTo(getAddressList(to), encoding);

			if (convCc != null && convCc.length() > 0) {
				encoding = getEncodingForString(convCc);
				cc = isUtf8(encoding) ? cc : convCc;
				msg.setCc(getAddressList(cc), encoding);
			}
			// Bcc is neither CP932-resolved nor given a charset; only the separators are
			// converted.
			if (bcc != null && bcc.length() > 0) {
				msg.setBcc(getAddressList(bcc));
			}

			encoding = getEncodingForString(convSubject);
			subject = isUtf8(encoding) ? subject : convSubject;
			msg.setSubject(subject, encoding);
			encoding = getEncodingForString(convBody);
			body = isUtf8(encoding) ? body: convBody;
			String newBody = MIMEConverter.convertCRLF(body);
			msg.setBody(
				newBody,
				encoding);

			// Extra headers are added after every standard header, and in list order.
			if (additionalHeaders != null) {
				Iterator<MimeHeader> iter = additionalHeaders.iterator();
				while (iter.hasNext()) {
					MimeHeader header = iter.next();
					msg.addReplaceHeader(header);
				}
			}

			return msg;

		} catch (MimeException | UnsupportedCharsetException e) {
			// Charset and MIME errors both reach the caller as ComponentException.
			ComponentException ex = new ComponentException(e);
			throw ex;
		}
	}
	
	private boolean isUtf8(String encoding) {
		return "utf-8".equalsIgnoreCase(encoding);
	}

	protected String generateMessageId(String from) {
		return generateMessageId(from, true);
	}

	protected String generateMessageId(String from, boolean bParentheses) {

		StringBuilder buf = new StringBuilder(128);

		if (bParentheses)
			buf.append("<");

		buf.append(new UUID().toString("")).append("@");

		String domain = null;
		try {
			from = "From: " + from + "\r\n\r\n";
			Part part =
				new Part(
					new ByteBuffer(from.getBytes("utf-8")),
					new MIMEContentParser(),
					110);

			AddressListParser alp = new AddressListParser(true, true, true);

			if (!part.getField("From", alp))
				throw new MIMEException((short) 7);

			List<AddressParser> list = alp.getAddressList();
			if (list == null || list.size() == 0)
				throw new MIMEException((short) 7);

			AddressParser ap = list.get(0);
			int idx = ap.getAddress().indexOf('@');

			if (idx == -1)
				domain = ap.getAddress();
			else
				domain = ap.getAddress().substring(idx + 1);

		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this branch is not expected
			// to run.
			throw new IllegalStateException();
		} catch (MIMEException e) {
			// A From field that cannot be parsed, or that holds no address, falls back to the
			// domain "localhost".
			domain = "localhost";
		}

		buf.append(domain);

		if (bParentheses)
			buf.append(">");

		return buf.toString();
	}

    protected EmailMessage buildMessage(
        String from,
        String to,
        String cc,
        String bcc,
        String subject,
        String body) throws ComponentException {
        // Passing null for both arguments means no Content-Transfer-Encoding header and no extra
        // headers are added.
        return buildMessage(from, to, cc, bcc, subject, body, null, null);
    }

	private static MailConfiguration config = new MailConfiguration();

}
