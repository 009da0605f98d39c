/*
 * Builds and reads mail messages on top of MimeMessage's store of headers, body and parts. The
 * no-argument constructor seeds Date, MIME-Version, Message-ID and a quoted-printable text/plain
 * us-ascii content type, and the other building constructors chain to it before adding To, From
 * and Subject. The byte-array constructor instead parses raw content and adds none of these.
 * Setters hand a new header to addReplaceHeader and getters return a header's value or null.
 * addAttachment turns a single-body message into parts, getAttachments and getBody read the parts
 * back, and getMessage serializes without Bcc.
 */
package com.elrorio.inet.email;

import com.elrorio.inet.mime.Attachment;
import com.elrorio.inet.mime.MimeException;
import com.elrorio.inet.mime.MimeHeader;
import com.elrorio.inet.mime.MimeHeaderAttr;
import com.elrorio.inet.mime.MimeMessage;

import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.UUID;
import java.util.Vector;

public class EmailMessage extends MimeMessage
{
	/** Date format. */
	private final static String DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss";
	/** Time zone offset format. */
	private final static DecimalFormat OFFSET_FORMAT =
		new DecimalFormat("0000");
	/** TZ. */
	private final static TimeZone TZ = TimeZone.getDefault();

	/** Positive prefix. */
	private static final String POSITIVE_PREFIX = "+";

	/**
	 * Constructor.
	 */
	public EmailMessage() throws MimeException
	{
		super();
		addHeader(new MimeHeader("Date", getGMTDate()));
		addHeader(new MimeHeader("MIME-Version", "1.0"));
		addHeader(new MimeHeader("Message-ID", getMessageID()));

		addHeader(new MimeHeader("Content-Transfer-Encoding", "quoted-printable"));
		MimeHeader contentType = new MimeHeader("Content-Type", "text/plain");
		contentType.addAttribute(new MimeHeaderAttr("charset", "us-ascii"));
		addHeader(contentType);
	}


	/**
	 * Constructor.
	 * @param to to message destination.
	 * @param from from message.
	 */
	public EmailMessage(String to, String from) throws MimeException
	{
		this();
		// These use addHeader, while the setX methods below use addReplaceHeader.
		addHeader(new MimeHeader("To", to));
		addHeader(new MimeHeader("From", from));
	}

	/**
	 * Constructor.
	 * @param to to message destination.
	 * @param from from message.
	 * @param subject message.
	 * @param message body.
	 */
	public EmailMessage(
		String to,
		String from,
		String subject,
		String message) throws MimeException
	{
		this();
		addHeader(new MimeHeader("To", to));
		addHeader(new MimeHeader("From", from));
		addHeader(new MimeHeader("Subject", subject));
		setBody(message, StandardCharsets.UTF_8.name());
	}


	/**
	 * Constructs a message from the given content.
	 * @param content raw message content.
	 */
	public EmailMessage(byte [] content) throws MimeException
	{
		// No default headers are added here, so every header comes from the parsed content.
		super(content);
	}

	public byte [] getMessage() throws MimeException
	{
		// Bcc stays on this object, so getBcc still reports it and only the returned bytes lose
		// it.
		MimeHeader bcc = getHeader("Bcc");
		if (bcc != null)
		{
			// Serializes this message, reparses it into a throwaway MimeMessage and strips Bcc
			// there, which leaves this message unchanged.
			MimeMessage tmp = new MimeMessage(super.getMessage());
			tmp.removeHeader("Bcc");
			return tmp.getMessage();
		}
		else
		{
			return super.getMessage();
		}
	}


	/**
	 * Sets the content-typed header to contentType.  If the
	 * character set is null then ascii is assumed.
	 * @param contentType to set
	 */
	public void setContentType(String contentType, String characterSet)
		throws MimeException
	{
		MimeHeader tmpType = new MimeHeader("Content-Type", contentType);

		// A null charset falls back to us-ascii, the same default the constructor sets.
		if (characterSet == null)
		{
			tmpType.addAttribute(new MimeHeaderAttr("charset", "us-ascii"));
		}
		else
		{
			tmpType.addAttribute(new MimeHeaderAttr("charset", characterSet));
		}
		addReplaceHeader(tmpType);
	}


	/**
	 * Sets the content typed header to contentType with the
	 * ascii character set.
	 * @param contentType to set
	 */
	public void setContentType(String contentType) throws MimeException
	{
		setContentType(contentType, null);
	}


	/**
	 * Gets the content-type of this Email
	 */
	public String getContentType()
	{
		MimeHeader h = getHeader("Content-Type");
		if( h != null )
		{
			return h.getValue();
		}
		else
		{
			return null;
		}
	}


	/**
	 * Adds an attachment to the email.
	 */
	public void addAttachment(Attachment attachment)
		throws MimeException
	{
		// Wrapping is the default, so the first attachment moves the existing body into a part of
		// its own.
		addAttachment(attachment, true);
	}


	/**
	 * Adds an attachment to the email.
	 */
	public void addAttachment(
		Attachment attachment,
		boolean wrap)
		throws MimeException
	{
		if (wrap)
		{
			Enumeration parts = getParts();

			// The current body is moved only while no parts exist, so later calls do not wrap it
			// again. The existing Content-Type and Content-Transfer-Encoding headers go with it
			// into the new first part.
			if (!parts.hasMoreElements())
			{
				// wrap the current message
				MimeHeader contentType = getHeader("Content-Type");
				MimeHeader transferEncoding =
					getHeader("Content-Transfer-Encoding");

				MimeMessage current = new MimeMessage();
				current.addHeader(contentType);
				current.addHeader(transferEncoding);
				byte [] tmpBody = getBodyData();
				current.setBody(tmpBody);

				addPart(current);
			}
			// Every wrapped call sets the top-level body to this fixed preamble text.
			setBody("This is a multi-part message in MIME format.".getBytes(StandardCharsets.US_ASCII));
		}
		// With wrap false the attachment is appended as one more part and the body is left as it
		// is.
		addPart(attachment);
	}


	/**
	 * Gets the attachments from the email.
	 */
	public Enumeration getAttachments()
		throws MimeException
	{
		// The lock on this message is held only while the parts are walked. The Enumeration
		// returned is over a new Vector built by that walk.
		synchronized (this)
		{
			Vector v = getAttachments(this);
			return v.elements();
		}
	}


	private Vector getAttachments(MimeMessage message)
		throws MimeException
	{
		Enumeration messageParts = message.getParts();
		Vector attachments = new Vector();

		// A message with parts is scanned one level deep, testing each top-level part on its own.
		// A message without parts is tested as a whole. The result may be empty but is never null.
		if (messageParts.hasMoreElements())
		{
			while (messageParts.hasMoreElements())
			{
				// loop through the attachments
				MimeMessage part = (MimeMessage) messageParts.nextElement();
				Attachment a = getAttachment(part);

				if (a != null)
				{
					attachments.add(a);
				}
			}
		}
		else
		{
			Attachment a = getAttachment(message);

			if (a != null)
			{
				attachments.add(a);
			}
		}

		return attachments;
	}


	private Attachment getAttachment(MimeMessage part)
		throws MimeException
	{
		MimeHeader type = part.getHeader("Content-Type");

		if (type != null)
		{
			// The lowercased value is compared whole, so only an exact type string matches.
			String typeValue = type.getValue().toLowerCase();

			// For these parts the result is the first subpart whose type is not
			// application/applefile. If no subpart qualifies, the code falls through to the
			// Content-Disposition test below.
			if (typeValue.equals("multipart/appledouble"))
			{
				Enumeration subparts = part.getParts();

				while (subparts.hasMoreElements())
				{
					MimeMessage subpart = (MimeMessage) subparts.nextElement();

					MimeHeader sct = subpart.getHeader("Content-Type");
					MimeHeader sHead =
						subpart.getHeader("Content-Disposition");

					// A subpart with no Content-Type is skipped.
					if ((sct != null) &&
						(!sct.getValue().toLowerCase().equals(
							"application/applefile")))
					{
						MimeHeaderAttr fileNameAttr = null;
						String filename = null;

						// The filename comes from the Content-Disposition filename attribute, else
						// from the Content-Type name attribute. With neither, a nameless
						// Attachment is built from the body bytes.
						if(sHead != null)
						{
							fileNameAttr = sHead.getAttribute("filename");
						}
						if(fileNameAttr != null)
						{
							filename = fileNameAttr.getValue();
						}
						else
						{
							MimeHeaderAttr ctn = sct.getAttribute("name");

							if(ctn != null)
							{
								filename = ctn.getValue();
							}
						}
						byte [] filedata = subpart.getBodyData();
						if (filename != null)
						{
							return new Attachment(filename, filedata);
						}
						else
						{
							return new Attachment(filedata);
						}
					}
				}
			}
			else if (typeValue.equals("message/rfc822"))
			{
				return new Attachment(part);
			}
			else if (typeValue.equals("application/octet-stream") ||
				(typeValue.startsWith("application/") &&
				type.getAttribute("name") != null))
			{
				return new Attachment(part);
			}
		}

		MimeHeader disposition = part.getHeader("Content-Disposition");

		// "attachment" always qualifies, but "inline" qualifies only with a filename. For example,
		// inline text/plain with no filename gives null and is left out of the list.
		if ((disposition != null) &&
			(disposition.getValue().toLowerCase().equals("attachment") ||
			(disposition.getValue().toLowerCase().equals("inline") &&
			disposition.getAttribute("filename") != null)))
		{
			return new Attachment(part);
		}
		else
		{
			return null;
		}
	}


	public void setFrom(String from) throws MimeException
	{
		MimeHeader head = new MimeHeader("From", from);
		addReplaceHeader(head);
	}


	public void setFrom(String from, String characterEncoding)
		throws MimeException
	{
		// The characterEncoding overloads pass the encoding to the MimeHeader constructor along
		// with the value.
		MimeHeader head = new MimeHeader("From", from, characterEncoding);
		addReplaceHeader(head);
	}


	public void setTo(String to) throws MimeException
	{
		MimeHeader head = new MimeHeader("To", to);
		addReplaceHeader(head);
	}


	public void setTo(String to, String characterEncoding)
		throws MimeException
	{
		MimeHeader head = new MimeHeader("To", to, characterEncoding);
		addReplaceHeader(head);
	}


	public void setCc(String cc) throws MimeException
	{
		MimeHeader head = new MimeHeader("Cc", cc);
		addReplaceHeader(head);
	}


	public void setCc(String cc, String characterEncoding)
		throws MimeException
	{
		MimeHeader head = new MimeHeader("Cc", cc, characterEncoding);
		addReplaceHeader(head);
	}


	public void setBcc(String bcc) throws MimeException
	{
		// The Bcc value stays in the headers for getBcc, but getMessage leaves it out of the
		// serialized bytes.
		MimeHeader head = new MimeHeader("Bcc", bcc);
		addReplaceHeader(head);
	}


	/**
	 * Sets the reply-to header.
	 * @param replyto
	 */
	public void setReplyTo(String replyto, String characterEncoding)
		throws MimeException
	{
		MimeHeader head =
			new MimeHeader("Reply-To", replyto, characterEncoding);
		addReplaceHeader(head);
	}


	/**
	 * Sets the reply-to header.
	 * @param replyto
	 */
	public void setReplyTo(String replyto) throws MimeException
	{
		MimeHeader head = new MimeHeader("Reply-To", replyto);
		addReplaceHeader(head);
	}


	/**
	 * Sets the subject of the message.
	 * @param subject of message.
	 */
	public void setSubject(String subject) throws MimeException
	{
		MimeHeader head = new MimeHeader("Subject", subject);
		addReplaceHeader(head);
	}


	/**
	 * Sets the subject of the message.
	 * @param subject of message.
	 */
	public void setSubject(String subject, String characterEncoding)
		throws MimeException
	{
		MimeHeader head = new MimeHeader("Subject", subject, characterEncoding);
		addReplaceHeader(head);
	}


	public String getSubject()
	{
		// The getters here and below return the header's value, or null when the header is absent.
		MimeHeader h = getHeader("Subject");
		if( h != null )
		{
			return h.getValue();
		}
		else
		{
			return null;
		}
	}


	public String getFrom()
	{
		MimeHeader h = getHeader("From");
		if( h != null )
		{
			return h.getValue();
		}
		else
		{
			return null;
		}
	}


	public String getTo()
	{
		MimeHeader h = getHeader("To");
		if( h != null )
		{
			return h.getValue();
		}
		else
		{
			return null;
		}
	}


	public String getCc()
	{
		MimeHeader h = getHeader("Cc");
		if( h != null )
		{
			return h.getValue();
		}
		else
		{
			return null;
		}
	}


	public String getBcc()
	{
		MimeHeader h = getHeader("Bcc");
		if( h != null )
		{
			return h.getValue();
		}
		else
		{
			return null;
		}
	}


	public String getDate()
	{
		MimeHeader h = getHeader("Date");
		if( h != null )
		{
			return h.getValue();
		}
		else
		{
			return null;
		}
	}


	public String getReplyTo()
	{
		MimeHeader h = getHeader("Reply-To");
		if( h != null )
		{
			return h.getValue();
		}
		else
		{
			return null;
		}
	}


	/*
	 * Returns the body value.
	 * This method overrides the default getBody() and provides
	 * handling for multipart messages.
	 */
	public String getBody() throws MimeException
	{
		//
		// if its multipart, call getMultipartBody() to return the
		// body of the first part of this message
		//
		String body = null;

		String contentType = getContentType();
		// Only these three exact types are descended into. Any other type, such as
		// multipart/signed, goes to MimeMessage.getBody.
		if (contentType != null &&
			(contentType.equalsIgnoreCase("multipart/mixed") ||
			contentType.equalsIgnoreCase("multipart/alternative") ||
			contentType.equalsIgnoreCase("multipart/related")))
		{
			body = getMultipartBody(this);
		}
		else
		{
			//
			// not multipart; just return the body
			//
			body = super.getBody();
		}

		return body;
	}


	/**
	 * getMultipartBody recursively descends into the first part of a
	 * message and returns its body.
	 *
	 * @param m the Message
	 */
	private String getMultipartBody(MimeMessage m) throws MimeException
	{
		String body = null;
		Enumeration p = m.getParts();

		if (!p.hasMoreElements())
		{
			//
			// no sub-parts; just return the body
			//
			body = super.getBody();
		}

		// Only the first part is followed. For example, multipart/alternative holding text/plain
		// then text/html yields the text/plain body, and a nested multipart recurses into its own
		// first part.
		if(p.hasMoreElements())
		{
			MimeMessage message = (MimeMessage)p.nextElement();
			String contentType = message.getContentType();

			if(contentType == null)
			{
				body = message.getBody();
			}
			else if(contentType.equalsIgnoreCase("multipart/mixed") ||
				contentType.equalsIgnoreCase("multipart/alternative") ||
				contentType.equalsIgnoreCase("multipart/related"))
			{
				body = getMultipartBody(message);
			}
			else
			{
				body = message.getBody();
			}
		}
		return body;
	}


	private String getMessageID()
	{
		StringBuffer sb = new StringBuffer();

		sb.append("<");
		sb.append("2.4.");
		// A random UUID, with its dashes turned into dots, makes each ID distinct.
		sb.append(UUID.randomUUID().toString().replace('-', '.'));
		sb.append("@localhost>");

		return sb.toString();
	}


	private String getGMTDate()
	{
		// The offset in milliseconds is turned into hours times 100 plus minutes. For example,
		// +2 h is printed "+0200", +5:30 h is "+0530", and -5 h gives "-0500".
		OFFSET_FORMAT.setPositivePrefix(POSITIVE_PREFIX);
		Calendar cd = Calendar.getInstance(Locale.ENGLISH);
		int offsetMs = TZ.getOffset(cd.get(Calendar.ERA),
			cd.get(Calendar.YEAR),
			cd.get(Calendar.MONTH),
			cd.get(Calendar.DAY_OF_MONTH),
			cd.get(Calendar.DAY_OF_WEEK),
			cd.get(Calendar.MILLISECOND));
		String offset = OFFSET_FORMAT.format(offsetMs / 3600000 * 100 + offsetMs / 60000 % 60);
		// The date is local time in the default time zone, with English day and month names,
		// followed by a space and the offset built above.
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT,
			Locale.ENGLISH);

		return sdf.format(new Date()) + " " + offset;
	}


	/**
	 * Adds priority header
	 * @param priority int defines priority (1, 3 or 5)
	 */
	public void setPriority(int priority) throws MimeException
	{
		// Any value other than 1, 3 or 5 leaves both headers untouched.
		switch (priority)
		{
			case 1:
				addReplaceHeader("X-Priority", "1");
				addReplaceHeader("X-MSMail-Priority", "High");
				break;
			case 3:
				addReplaceHeader("X-Priority", "3");
				addReplaceHeader("X-MSMail-Priority", "Normal");
				break;
			case 5:
				addReplaceHeader("X-Priority", "5");
				addReplaceHeader("X-MSMail-Priority", "Low");
				break;
		}
	}


	/**
	 * Returns priority from message if present, else returns 3
	 */
	public int getPriority()
		throws MimeException
	{
		MimeHeader xp = getHeader("X-Priority");

		int priority = 3;

		// X-Priority wins when present, and X-MSMail-Priority is read only when it is absent.
		// High, Normal and Low map to 1, 3 and 5, and anything else or no header gives 3.
		if (xp == null)
		{
			xp = getHeader("X-MSMail-Priority");

			if (xp != null)
			{
				String value = xp.getValue();
				if (value.equalsIgnoreCase("High"))
				{
					priority = 1;
				}
				else if (value.equalsIgnoreCase("Normal"))
				{
					priority = 3;
				}
				else if (value.equalsIgnoreCase("Low"))
				{
					priority = 5;
				}
				else
				{
					priority = 3;
				}
			}
			else
			{
				priority = 3;
			}
		}
		else
		{
			try
			{
				// Only the first whitespace-separated token is parsed, so "1 (Highest)" gives 1
				// and "2" gives 2. An empty or non-numeric value throws and becomes 3.
				StringTokenizer st =
					new StringTokenizer(xp.getValue());
				priority = Integer.parseInt(st.nextToken());
			}
			catch (Exception e)
			{
				priority = 3;
			}
		}
		return priority;
	}
}
