/*
 * Builds outgoing mail and reads received mail on top of MimeMessage, keeping everything as
 * headers and parts of the superclass. The no-argument constructor seeds Date, MIME-Version,
 * Message-ID, transfer-encoding and Content-Type headers, and the addressed constructors call it
 * before adding their own headers; the byte-array constructor skips those defaults. Setters hand
 * single headers to addReplaceHeader, and getters read the header value back or return null.
 * addAttachment turns a single-body message into a multipart one. getAttachments and getBody walk
 * the parts when reading, and getMessage drops Bcc from the serialized output.
 */
package com.pelvonia.asteria.util.inet.email;

import com.pelvonia.asteria.util.inet.email.mime.Attachment;
import com.pelvonia.asteria.util.inet.email.mime.MimeException;
import com.pelvonia.asteria.util.inet.email.mime.MimeHeader;
import com.pelvonia.asteria.util.inet.email.mime.MimeHeaderAttr;
import com.pelvonia.asteria.util.inet.email.mime.MimeMessage;

import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.UUID;

/**
 * A SMTP email message object. The contains some important utilities that you may
 * use for customizing the output of your mail.
 * @see MimeHeader
 * @see MimeMessage
 * @see MimeHeaderAttr
 */
public class EmailMessage extends MimeMessage {

    private static final long serialVersionUID = 311084809779096955L;

    /**
     * Locale.ENGLISH keeps day and month names in English whatever the default locale is, and Z
     * prints the zone offset in +HHMM form.
     */
    private static final DateTimeFormatter DATE_FORMAT =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);

    public EmailMessage()
            throws MimeException {
        super();

        addHeader(new MimeHeader("Date", getGMTDate()));

        addHeader(new MimeHeader("MIME-Version", "1.0"));
        addHeader(new MimeHeader("Message-ID", getMessageID()));
        addHeader(new MimeHeader("Content-Transfer-Encoding", "quoted-printable"));

        // text/plain with charset us-ascii stays the content type until setContentType replaces
        // it.
        MimeHeader contentType = new MimeHeader("Content-Type", "text/plain");
        contentType.addAttribute(new MimeHeaderAttr("charset", "us-ascii"));
        addHeader(contentType);
    }

    public EmailMessage(final String to, final String from)
            throws MimeException {
        // this() runs first, so the default headers are already present before To and From are
        // added.
        this();
        addHeader(new MimeHeader("To", to));
        addHeader(new MimeHeader("From", from));
    }

    public EmailMessage(final String to, final String from, final String subject, final String body)
            throws MimeException {
        this();
        addHeader(new MimeHeader("To", to));
        addHeader(new MimeHeader("From", from));
        addHeader(new MimeHeader("Subject", subject));

        setBody(body, StandardCharsets.UTF_8.name());
    }

    public EmailMessage(byte[] contents)
            throws MimeException {
        // No default headers are added here; the headers come only from what the MimeMessage
        // constructor does with the supplied bytes.
        super(contents);
    }

    @Override
    public byte[] getMessage()
            throws MimeException {
        // IMPORTANT : BCC Header Hiding (hide BCC address from all SMTP recipients)
        MimeHeader bcc = getHeader("Bcc");
        // The message is serialized and re-read into a throwaway MimeMessage, and Bcc is removed
        // there. The output therefore carries no Bcc line, while this object keeps the header for
        // getBcc.
        if (bcc != null) {
            MimeMessage tmp = new MimeMessage(super.getMessage());
            tmp.removeHeader("Bcc");
            return tmp.getMessage();
        }

        return super.getMessage();
    }

    public void setContentType(final String contentType, final String characterSet)
            throws MimeException {
        // Sets the mail content type
        MimeHeader tmpType = new MimeHeader("Content-Type", contentType);

        // A null character set falls back to us-ascii, the same charset the default constructor
        // uses.
        if (characterSet == null)
            tmpType.addAttribute(new MimeHeaderAttr("charset", "us-ascii"));
        else
            tmpType.addAttribute(new MimeHeaderAttr("charset", characterSet));

        addReplaceHeader(tmpType);
    }

    @Override
    public void setContentType(final String contentType)
            throws MimeException {
        // Passing null here means this override always writes charset=us-ascii.
        setContentType(contentType, null);
    }

    @Override
    public String getContentType() {
        MimeHeader h = getHeader("Content-Type");
        if (h == null)
            return null;

        return h.getValue();
    }

    public void addAttachment(final Attachment attachment)
            throws MimeException {
        addAttachment(attachment, true);
    }

    public void addAttachment(final Attachment attachment, boolean wrap)
            throws MimeException {
        // Adds file as an attachment to this mail
        if (wrap) {
            // With wrap true and no parts yet, the current Content-Type, transfer encoding and
            // body move into a new first part, so the existing text survives next to the
            // attachment. If parts already exist, only the preamble is reset. With wrap false, the
            // attachment is appended as is.
            List<MimeMessage> p = getParts();
            if ((p == null) || (p.isEmpty())) {
                MimeHeader contentType = this.getHeader("Content-Type");
                MimeHeader transferEncoding = this.getHeader("Content-Transfer-Encoding");

                // create a new body part for the current content
                MimeMessage current = new MimeMessage();
                current.addHeader(contentType);
                current.addHeader(transferEncoding);

                // The body must be read before setBody below overwrites it with the preamble, or
                // the original text would be lost.
                byte[] tmpBody = getBodyData();
                current.setBody(tmpBody);

                addPart(current);
            }

            // set the body content
            setBody("This is a multi-part message in MIME format.".getBytes(StandardCharsets.US_ASCII));
        }

        addPart(attachment);
    }

    public List<Attachment> getAttachments()
            throws MimeException {
        // Returns a list of the attachments to this mail, otherwise returns empty list
        synchronized (this) {
            return getAttachments(this);
        }
    }

    /**
     * @param message The message or message part to be searched for attachment body parts
     * @return A list of attachments
     * @see Attachment, MimeMessage, MimeHeader
     */
    private List<Attachment> getAttachments(MimeMessage message)
            throws MimeException {
        // Only direct parts are inspected, one level deep. A message with no part list is tested
        // as a single part itself, while an empty list gives an empty result.
        List<MimeMessage> messageParts = message.getParts();
        List<Attachment> _attachments = new ArrayList<>();

        if (messageParts != null) {
            for (MimeMessage part : messageParts) {
                Attachment a = getAttachment(part);
                if (a != null) {
                    _attachments.add(a);
                }
            }
        }
        else {
            Attachment a = getAttachment(message);
            if (a != null) {
                _attachments.add(a);
            }
        }
        return _attachments;
    }

    private Attachment getAttachment(MimeMessage part)
            throws MimeException {
        /*
         * Maybe this is a fuzzy detection, because some mail has been attached file with different file types.
         * Maybe we should try other fuzzy detection by looking attachment file header (e.g. application/...) instead.
         */
        MimeHeader type = part.getHeader("Content-Type");
        if (type != null) {
            String typeValue = type.getValue().toLowerCase();

            // MacOS X resource fork
            if (typeValue.equals("multipart/appledouble")) {
                List<MimeMessage> subparts = part.getParts();
                for (MimeMessage subpart : subparts) {
                    MimeHeader sct = subpart.getHeader("Content-Type");
                    // Disposition
                    MimeHeader sHead = subpart.getHeader("Content-Disposition");
                    if (sct != null) {
                        if (!sct.getValue().toLowerCase().equals("application/applefile")) {
                            MimeHeaderAttr fileNameAttr = null;
                            String filename = null;

                            if (sHead != null) {
                                fileNameAttr = sHead.getAttribute("filename");
                            }

                            if (fileNameAttr != null) {
                                filename = fileNameAttr.getValue();
                            }
                            else {
                                MimeHeaderAttr ctn = sct.getAttribute("name");
                                if (ctn != null) {
                                    filename = ctn.getValue();
                                }

                            }

                            byte[] filedata = subpart.getBodyData();

                            if (filename != null)
                                return new Attachment(filename, filedata);

                            return new Attachment(filedata);
                        }
                    }
                }
            }

            // rfc822 sub-part
            else if (typeValue.equals("message/rfc822")) {
				return new Attachment(part);
            }

            // Attached file might be matched with MacOS file or attached with
            // default mail reference, such as: application/vnd.ms-excel.
            else if (typeValue.equals("application/octet-stream")
                    || (typeValue.startsWith("application/") && type.getAttribute("name") != null)) {
				return new Attachment(part);
            }
        }

        MimeHeader disposition = part.getHeader("Content-Disposition");
        if (disposition != null) {

            // Disposition "attachment" always counts, while "inline" counts only when it names a
            // file.
            if (disposition.getValue().toLowerCase().equals("attachment")) {
                return new Attachment(part);
            }

            else if (disposition.getValue().toLowerCase().equals("inline")) {
                if (disposition.getAttribute("filename") != null) {
					return new Attachment(part);
                }
            }
        }
        return null;

    }

    /**
     * Each setter builds a new header, optionally with a character encoding passed to MimeHeader,
     * and hands it to addReplaceHeader.
     */
    public void setFrom(final String from)
            throws MimeException {
        MimeHeader head = new MimeHeader("From", from);
        addReplaceHeader(head);
    }

    public void setFrom(final String from, final String characterEncoding)
            throws MimeException {
        MimeHeader head = new MimeHeader("From", from, characterEncoding);
        addReplaceHeader(head);
    }

    public void setTo(final String to)
            throws MimeException {
        MimeHeader head = new MimeHeader("To", to);
        addReplaceHeader(head);
    }

    public void setTo(final String to, final String characterEncoding)
            throws MimeException {
        MimeHeader head = new MimeHeader("To", to, characterEncoding);
        addReplaceHeader(head);
    }

    public void setCc(final String cc)
            throws MimeException {
        MimeHeader head = new MimeHeader("Cc", cc);
        addReplaceHeader(head);
    }

    public void setCc(final String cc, final String characterEncoding)
            throws MimeException {
        MimeHeader head = new MimeHeader("Cc", cc, characterEncoding);
        addReplaceHeader(head);
    }

    public void setBcc(final String bcc)
            throws MimeException {
        MimeHeader head = new MimeHeader("Bcc", bcc);
        addReplaceHeader(head);
    }

    public void setReplyTo(final String replyto, final String characterEncoding)
            throws MimeException {
        MimeHeader head = new MimeHeader("Reply-To", replyto, characterEncoding);
        addReplaceHeader(head);
    }

    public void setReplyTo(final String replyto)
            throws MimeException {
        MimeHeader head = new MimeHeader("Reply-To", replyto);
        addReplaceHeader(head);
    }

    public void setSubject(final String subject)
            throws MimeException {
        MimeHeader head = new MimeHeader("Subject", subject);
        addReplaceHeader(head);
    }

    public void setSubject(final String subject, final String characterEncoding)
            throws MimeException {
        MimeHeader head = new MimeHeader("Subject", subject, characterEncoding);
        addReplaceHeader(head);
    }

    /**
     * Each getter returns the header value as stored, or null when the header is absent.
     */
    public String getSubject() {
        MimeHeader h = getHeader("Subject");
        if (h == null)
            return null;

        return h.getValue();
    }

    public String getFrom() {
        MimeHeader h = getHeader("From");
        if (h == null)
            return null;

        return h.getValue();
    }

    public String getTo() {
        MimeHeader h = getHeader("To");
        if (h == null)
            return null;

        return h.getValue();
    }

    public String getCc() {
        MimeHeader h = getHeader("Cc");
        if (h == null)
            return null;

        return h.getValue();
    }

    public String getBcc() {
        MimeHeader h = getHeader("Bcc");
        if (h == null)
            return null;

        return h.getValue();
    }

    public String getDate() {
        MimeHeader h = getHeader("Date");
        if (h == null)
            return null;

        return h.getValue();
    }

    public String getReplyTo() {
        MimeHeader h = getHeader("Reply-To");
        if (h == null)
            return null;

        return h.getValue();
    }

    @Override
    public String getBody()
            throws MimeException {
        // Received mail may be either text content (plain/html) or in
        // multipart format.

        String contentType;
        String body = null;

        contentType = getContentType();
        // Only these three multipart subtypes are descended into; any other type, or no
        // Content-Type at all, returns the plain MimeMessage body.
        if ((contentType != null)
                && (contentType.equalsIgnoreCase("multipart/mixed")
                        || contentType.equalsIgnoreCase("multipart/alternative")
                        || contentType.equalsIgnoreCase("multipart/related"))) {
            body = getMultipartBody(this);
        }
        else {
            body = super.getBody();
        }

        return body;
    }

    private String getMultipartBody(MimeMessage m)
            throws MimeException {
        String contentType;

        String body = null;
        List<MimeMessage> p = m.getParts();
        if ((p == null) || (p.isEmpty()))
            return super.getBody();

        // Only the first part is used as the body
        for (MimeMessage message : p) {
            contentType = message.getContentType();

            if (contentType == null) {
                // A part with no Content-Type is read as a plain body rather than searched
                // further.
                return message.getBody();
            }

            if (contentType.equalsIgnoreCase("multipart/mixed")
                    || contentType.equalsIgnoreCase("multipart/alternative")
                    || contentType.equalsIgnoreCase("multipart/related")) {
                return getMultipartBody(message);
            }
            else {
                return message.getBody();
            }
        }

        return body;
    }

    private String getMessageID() {
        // Each call produces a fresh random UUID with its dashes turned into dots, placed between
        // a fixed prefix and "@localhost" inside the angle brackets the Message-ID header expects.
        return "<2.4." + UUID.randomUUID().toString().replace('-', '.') + "@localhost>";
    }

    /**
     * Gets the current date time in the system default time zone, formatted for the Date header.
     * @return The formatted date time
     */
    public static String getGMTDate() {
        ZonedDateTime zonedDateTimeNow = ZonedDateTime.now();
        return zonedDateTimeNow.format(DATE_FORMAT);
    }

    public void setPriority(final int priority)
            throws MimeException {
        // Only 1, 3 and 5 are recognized, and each sets both the numeric and the Microsoft-style
        // header; any other value leaves the existing priority headers unchanged.
        switch (priority) {
        case 1:
            addReplaceHeader("X-Priority", "1");
            addReplaceHeader("X-MSMail-Priority", "High");
            break;

        case 5:
            addReplaceHeader("X-Priority", "5");
            addReplaceHeader("X-MSMail-Priority", "Low");
            break;

        case 3:
            addReplaceHeader("X-Priority", "3");
            addReplaceHeader("X-MSMail-Priority", "Normal");
            break;
        }
    }

    public int getPriority()
            throws MimeException {
        int priority;

        // X-Priority takes precedence over X-MSMail-Priority; when both are missing, the result is
        // 3.
        MimeHeader xp = getHeader("X-Priority");
        if (xp == null) {
            // check Microsoft priority header style
            MimeHeader xms = getHeader("X-MSMail-Priority");
            if (xms != null) {
                String value = xms.getValue();
                // High, Normal and Low map to 1, 3 and 5 ignoring case, and any other word gives
                // 3.
                if (value.equalsIgnoreCase("High"))
                    priority = 1;
                else if (value.equalsIgnoreCase("Normal"))
                    priority = 3;
                else if (value.equalsIgnoreCase("Low"))
                    priority = 5;
                else
                    priority = 3;
            } else {
                priority = 3;
            }
        } else {
            try {
                // Only the first whitespace-separated token is parsed, so "1 (Highest)" gives 1. A
                // blank or non-numeric value lands in the catch and gives 3. The number is not
                // range-checked, so "7" returns 7.
                StringTokenizer st = new StringTokenizer(xp.getValue());
                priority = Integer.parseInt(st.nextToken());
            } catch (Exception e) {
                priority = 3;
            }
        }

        return priority;
    }
}
