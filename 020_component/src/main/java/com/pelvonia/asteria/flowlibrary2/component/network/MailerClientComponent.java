/*
 * Base class for flow components that send one email over an SMTP connection. A subclass builds
 * the message in getEmailMessage, usually through the buildMessage helpers. execute then gets the
 * SMTP client from the Connection property and lets non-empty MailFrom and RcptTo properties
 * replace the message's own From and To as the envelope addresses. It sends the mail, closes the
 * connection unless KeepConnection is true, and passes the input stream on to the output. The
 * shared static config is checked on every construction and sets MimeHeader's attribute encoding
 * policy through a static call.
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
import com.pelvonia.asteria.util.uuid.UUID;
import com.pelvonia.imime.AddressListParser;
import com.pelvonia.imime.AddressParser;
import com.pelvonia.imime.ByteBuffer;
import com.pelvonia.imime.MIMEContentParser;
import com.pelvonia.imime.MIMEException;
import com.pelvonia.imime.Part;
import com.pelvonia.asteria.util.inet.email.EmailMessage;
import com.pelvonia.asteria.util.inet.email.mime.MimeException;
import com.pelvonia.asteria.util.inet.email.mime.MimeHeader;
import com.pelvonia.asteria.util.inet.email.smtp.Smtp;
import com.pelvonia.asteria.util.inet.email.smtp.SmtpException;

import java.io.UnsupportedEncodingException;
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
    
    public MailerClientComponent(int inputTypes, int numberOfInputStreams,
            int outputTypes, boolean envelopeAddressingRequired) {
        // config is one static instance for the class, so every new component re-runs check() and
        // re-applies the same policy to MimeHeader as a whole, not only to this component.
        config.check();
        MimeHeader.setAttributeEncodingPolicy( config.getPolicy() );
        
        getInputConnector().setAcceptType(inputTypes);
        getInputConnector().setAcceptLinkCount(numberOfInputStreams);

        getOutputConnector().setAcceptType(outputTypes);
        
        // The subclass passes envelopeAddressingRequired as the second StringProperty argument for
        // both MailFrom and RcptTo, so the two properties always get the same setting.
        mailFromProp = new StringProperty(MAIL_FROM_PROPERTY, envelopeAddressingRequired);
        rcptToProp = new StringProperty(RCPT_TO_PROPERTY, envelopeAddressingRequired);
        connectionProp = new ConnectionProperty( "SMTPConnection", CONNECTION_PROPERTY );
        // In execute, a false value for this property closes the connection after every send.
        keepConnectionProp = new BooleanProperty(KEEP_CONNECTION_PROPERTY, false, true, true);
        
        registProperty(mailFromProp);
        registProperty(rcptToProp);
        registProperty(connectionProp);
        registProperty(keepConnectionProp);
    }

    /**
     * Cuts CR and LF from MIMEHeader fields.
     */
    public static String cutCRLFForMimeHeader(String value) {
        // Null and empty values come back unchanged; otherwise every CR and LF is removed, so
        // "a\r\nb" becomes "ab".
        if (value == null || value.length() == 0) return value;
        String newValue = value.replaceAll("\r", "");
        return newValue.replaceAll("\n", "");
    }
    
    /**
     * Called once per execute, after the SMTP client has been obtained, so a failure to get the
     * client stops before any message is built.
     */
    protected abstract EmailMessage getEmailMessage(ExecuteContext context) throws FlowException;
    
    /*
     * Turns a semicolon-separated address list into a comma-separated one.
     */    
    private String getAddressList(String addr){
      // Every ';' becomes ',' and existing commas stay, so "a@x;b@y" becomes "a@x,b@y".
      return addr.replace(';', ',');
    }

    public boolean execute(ExecuteContext context) throws FlowException {
        // The Connection property picks which SMTPConnection the context supplies; a
        // ConnectionException while getting its client is wrapped in FlowException.
        SMTPConnection con = (SMTPConnection) context.getConnection( connectionProp );
        Smtp client;
        try {
            client = con.getSMTPClient();
        } catch (ConnectionException e) {
            throw new FlowException(e);
        }
        
        EmailMessage msg = getEmailMessage(context);
        
        try {
            String mailFrom = msg.getFrom();
            String rcptTo = msg.getTo();
            
            // A property overrides the header value only when it is non-empty; an empty string
            // keeps the address taken from the message.
            if (mailFromProp.strValue() != null && mailFromProp.strValue().length() > 0) {
                mailFrom = mailFromProp.strValue();
            }
            if (rcptToProp.strValue() != null && rcptToProp.strValue().length() > 0) {
                rcptTo = rcptToProp.strValue();
            }
            // Applied after the override, so both the property and the message header may use
            // semicolons between recipients.
            rcptTo = getAddressList(rcptTo);
            if (context.isDebugInfoEnabled()) {
                try {
                    // The message bytes are decoded as UTF-8 only for this log line; any exception
                    // here is caught, so a debug-printing failure never stops the send.
                    context.debugInfo("Sending mail: MAIL FROM=\"" + mailFrom + "\", RCPT TO=\"" + rcptTo + "\", DATA=\"" + new String(msg.getMessage(), "utf-8"));
                } catch (Exception e) {
                    context.debugInfo("Exception trying to get the message for debug printing");
                }
            }
            
            client.send( 
                msg, 
                mailFrom,
                rcptTo );
        } catch ( SmtpException e ) {
            // A failed send closes the connection before rethrowing, even when KeepConnection is
            // true, and a close error is only logged so the SMTP error is the one that propagates.
            try {
                con.close();
            } catch (ConnectionException closeException) {
                context.debugInfo("Error occured when closing the connection. " + closeException.getMessage());
                context.debugInfo(closeException);
            }
            throw new InetFactoryComponentException( e );
        } finally {
            // Runs after success and after failure; close errors are logged, not thrown, so they
            // never replace the result or the exception already in flight.
            try {
                if( !keepConnectionProp.booleanValue() )
                    con.close();
            } catch (ConnectionException e) {
                context.debugInfo("Error occured when closing the connection. " + e.getMessage());
                context.debugInfo(e);
            }
        }
        
        // Passthrough to the output: a single input that is a container hands on its first inner
        // stream, and in every other case the first input stream is passed on unchanged.
        StreamDataObject[] inputArray = getInputConnector().getStreamArray();
        
        if (inputArray.length == 1) {
            if (inputArray[0] instanceof StreamDataContainer) {
                StreamDataContainer container = (StreamDataContainer)inputArray[0];
                getOutputConnector().setStream( container.getStream(0) );
            }
            else {
                getOutputConnector().setStream( inputArray[0] );
            }
        }
        else {
            getOutputConnector().setStream( inputArray[0] );
        }
        
        return true;
    }
    
    /**
     * MIMEHeaderUtility picks the charset for the value, with MIMEConverter.MIME_CHARSET_DEFAULT
     * given as the default.
     */
    protected String getEncodingForString(String value) {
        return MIMEHeaderUtility.getMIMECharset(value, MIMEConverter.MIME_CHARSET_DEFAULT);
    }
    
    /**
     * Builds the message field by field. From, To, Cc, Subject and Body are first run through the
     * CP932-to-SJIS conversion, and the converted text picks each field's charset. If that charset
     * is utf-8, the unconverted text is used instead. Bcc gets neither step. A MimeException from
     * any setter is wrapped in ComponentException.
     */
    protected EmailMessage buildMessage(String from, String to, String cc, String bcc, String subject, String body, 
    							String contentTransferEncoding, List  additionalHeaders) throws ComponentException {
        // CP932 to SHIFT-JIS
        String convFrom = EncodingUtil.resolveCP932toSJIS(from);
        String convTo = EncodingUtil.resolveCP932toSJIS(to);
        // Cc is the only field checked for null here; the other converted fields are passed to the
        // converter directly.
        String convCc = null;
        if ( cc != null )
            convCc = EncodingUtil.resolveCP932toSJIS(cc);
        String convSubject = EncodingUtil.resolveCP932toSJIS(subject);
        String convBody = EncodingUtil.resolveCP932toSJIS(body);
        
        try {
            String encoding = null;
            EmailMessage msg = new EmailMessage();
            // The Message-Id is built from the converted From, and folding is turned off so the id
            // is not wrapped over several lines.
            MimeHeader messageId = new MimeHeader("Message-Id", generateMessageId(convFrom));
            messageId.setFolding(false);
            msg.addReplaceHeader(messageId);
          // Content-Transfer-Encoding is set only for a non-empty value.
          if(contentTransferEncoding != null && contentTransferEncoding.length() > 0) {
                msg.addReplaceHeader(new MimeHeader("Content-Transfer-Encoding",contentTransferEncoding));
            }
            encoding = getEncodingForString(convFrom);
		    // For example, if the charset comes back as "UTF-8" (the compare ignores case), the
		    // From text exactly as the caller gave it is used.
		    from=isUtf8(encoding)?from:convFrom;
            msg.setFrom( from, encoding);

            encoding = getEncodingForString(convTo);
		    to = isUtf8(encoding) ? to : convTo;
            msg.setTo( getAddressList(to), encoding);
            
            // Cc is skipped when null or empty; when set, its semicolons are turned into commas
            // like To.
            if (convCc != null && convCc.length()>0) {
                encoding = getEncodingForString(convCc);
                cc = isUtf8(encoding) ? cc : convCc;
                msg.setCc(getAddressList(cc), encoding);
            }
            if (bcc != null && bcc.length()>0) {
              // Bcc is set without a charset argument.
              msg.setBcc( getAddressList(bcc) );
            }
            encoding = getEncodingForString(convSubject);
        		subject = isUtf8(encoding) ? subject : convSubject;
	          msg.setSubject(subject,encoding);
            encoding = getEncodingForString(convBody);
		    body = isUtf8(encoding)?body:convBody;
            // A CRLF is appended before convertCRLF, so the body always ends with a line break.
            String newBody = MIMEConverter.convertCRLF(body + "\r\n");            
            msg.setBody( newBody, encoding);
          // A null list adds nothing. Each element must be a MimeHeader, or the cast throws
          // ClassCastException. These headers are applied after all built headers.
          if(additionalHeaders != null) {
          	Iterator iter= additionalHeaders.iterator(); 
          	while(iter.hasNext())
          	{
          		MimeHeader header = (MimeHeader) iter.next();
          		msg.addReplaceHeader(header);
          	}
          }
            
            return msg;
        } catch (MimeException e) {
            throw new ComponentException(e);
        }
        
    }    
    /**
     * @return true if encoding is utf-8 else false.
     */
    private boolean isUtf8( String encoding){
    	// Compared ignoring case with the literal first, so a null encoding yields false.
    	return "utf-8".equalsIgnoreCase( encoding );
    }
    
    /**
     * @param from from address
     * @return generated message id
     */
    protected String generateMessageId(String from) {
        // The default form wraps the id in angle brackets.
        return generateMessageId(from, true);
    }
    /**
     * The result is the UUID text, '@', and a domain, with optional angle brackets. For an address
     * written as user@host, the part after the first '@' ("host") is used. An address with no '@'
     * is used whole. Any parse failure gives "localhost", so the method does not fail on a
     * malformed sender.
     */
    protected String generateMessageId(String from, boolean bParentheses) {
        final StringBuilder buf = new StringBuilder(128);
        if (bParentheses)
            buf.append("<"); //$NON-NLS-1$
        
        buf.append(new UUID().toString("")) //$NON-NLS-1$
           .append("@"); //$NON-NLS-1$
        
        String domain = null;
        try {
            // parse the address as a From header to extract its domain
            from = "From: "+from+"\r\n\r\n"; 
            final Part part = new Part( new ByteBuffer(from.getBytes("utf-8")), new MIMEContentParser(), 110);
            final AddressListParser alp = new AddressListParser(true,true,true);
            // A missing From field and an empty address list both go through MIMEException, and so
            // both end with "localhost".
            if (!part.getField("From", alp))
                throw new MIMEException((short) 7);
            final List list = alp.getAddressList();
            if (list==null || list.size()==0)
                throw new MIMEException((short) 7);
            // Only the first address in the list decides the domain.
            final AddressParser ap = (AddressParser)list.get(0);
            int idx = ap.getAddress().indexOf('@');
            if (idx==-1)
                domain = ap.getAddress();
            else
                domain = ap.getAddress().substring(idx+1);
        } catch (final UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(); //This should not happen.
        } catch (final MIMEException e) {
            domain = "localhost"; //If we have a illegal formatted endpoint name
        }
        buf.append(domain);
        
        if (bParentheses)
            buf.append(">"); //$NON-NLS-1$
        return buf.toString();
    }   
    
    /**
     * Convenience form with no Content-Transfer-Encoding and no additional headers.
     */
    protected EmailMessage buildMessage(String from, String to, String cc, String bcc, String subject, String body)  
      throws ComponentException {
      return buildMessage(from, to, cc, bcc, subject, body, null, null);
  }
    /**
     * Being static, this is created when the class loads, before any constructor runs, so the
     * constructor's config.check() sees a non-null instance.
     */
    private static MailConfiguration config = new MailConfiguration();
}
