/*
 * Extends the library email message so that the bytes it produces leave out the Bcc header while
 * keeping every other header. The constructors only pass their arguments to the superclass, and
 * all the work is in getMessage. When there is no Bcc header, getMessage uses the superclass
 * result unchanged. Otherwise it rebuilds the message from the inherited header list, body fields,
 * part list and boundary, in the MIME layout of headers, a blank line, the body and
 * boundary-delimited parts.
 */
package com.pelvonia.asteria.util.inetfactory;

import com.elrorio.inet.email.EmailMessage;
import com.elrorio.inet.mime.MimeException;
import com.elrorio.inet.mime.MimeHeader;
import com.elrorio.inet.mime.MimeMessage;
import com.elrorio.inet.util.Codec;
import com.elrorio.inet.util.CodecFactory;
import com.elrorio.inet.util.Uuencode;
import com.elrorio.util.ByteBuffer;

import java.nio.charset.StandardCharsets;

/**
 * EmailMessageクラスを拡張。
 */
public class EmailMessageEx extends EmailMessage {

    /**
     * コンストラクタ。
     */
    public EmailMessageEx()
            throws MimeException {
        super();
    }

    /**
     * コンストラクタ。
     *
     * @param recipient 送信先
     * @param sender 送信者
     */
	public EmailMessageEx(String recipient, String sender)
	        throws MimeException {
		super(recipient, sender);
	}

    /**
     * コンストラクタ。
     *
     * @param recipient 送信先
     * @param sender 送信者
     * @param subject メール件名
     * @param body 本文
     */
	public EmailMessageEx(String recipient, String sender,
	                      String subject, String body)
	        throws MimeException {
		super(recipient, sender, subject, body);
	}

    /**
     * コンストラクタ。
     *
     * @param contents メール全内容
     */
	public EmailMessageEx(byte[] contents)
	        throws MimeException {
		super(contents);
	}

	/**
	 * メール内容を取得する。
	 * Bccヘッダがある場合は、そのヘッダを除いてメール内容を組み立てる。
	 *
	 * @return メール内容
	 */
    public byte[] getMessage()
            throws MimeException {
        // getHeader returns one header object, and the loop below skips only that exact object,
        // compared by reference.
        MimeHeader bcc = getHeader("Bcc");
        if (bcc == null) {
            // Without a Bcc header nothing needs removing, so the superclass output is used as is.
            return super.getMessage();
        }
        // Bytes already held in the inherited message field are reused as long as the changed flag
        // is not set, which skips the rebuild.
        if (message != null && !changed) {
            return message;
        }
        {
            ByteBuffer msg = new ByteBuffer();

            // Each header is written in list order and ended with CRLF, except the Bcc header
            // object.
            for (int i = 0; i < headers.size(); i++) {
                MimeHeader header = (MimeHeader) headers.elementAt(i);
                if (header != bcc) {
                    msg.append(header.toString(), StandardCharsets.US_ASCII);
                    msg.append("\r\n", StandardCharsets.US_ASCII);
                }
            }

            // definedBody takes priority over messageBody; a null or zero-length definedBody falls
            // through to the else branch.
            if (definedBody != null && definedBody.length > 0) {
                // This CRLF is the empty line that separates the headers from the body.
                msg.append("\r\n", StandardCharsets.US_ASCII);
                String encoding = getContentTransferEncoding();
                // The codec is chosen from the Content-Transfer-Encoding value; when none is
                // returned, the body bytes are copied unencoded.
                Codec codec = CodecFactory.getCodec(encoding);
                if (codec != null) {
                    char[] encodedData = codec.encode(definedBody);
                    if (codec instanceof Uuencode) {
                        for (int i = 0; i < encodedData.length; i++) {
                            // Uuencoded output is split into 64-character lines with a bare
                            // newline: 130 encoded characters get breaks before indexes 64 and
                            // 128, giving lines of 64, 64 and 2.
                            if (i % 64 == 0 && i > 0) {
                                msg.append('\n');
                            }
                            msg.append(encodedData[i]);
                        }
                    } else {
                        msg.append(new String(encodedData), StandardCharsets.US_ASCII);
                    }
                } else {
                    msg.append(definedBody);
                }
                // A CRLF ends the body before the first boundary line only when there are parts.
                if (parts.size() > 0) {
                    msg.append("\r\n", StandardCharsets.US_ASCII);
                }
                // Each part is preceded by --boundary and CRLF, and every part after the first
                // gets an extra CRLF before that; with boundary B and two parts this gives CRLF
                // --B CRLF part1 CRLF --B CRLF part2.
                for (int i = 0; i < parts.size(); i++) {
                    if (i != 0) {
                        msg.append("\r\n", StandardCharsets.US_ASCII);
                    }
                    msg.append("--", StandardCharsets.US_ASCII);
                    msg.append(getBoundary(), StandardCharsets.US_ASCII);
                    msg.append("\r\n", StandardCharsets.US_ASCII);
                    MimeMessage m = (MimeMessage) parts.elementAt(i);
                    msg.append(m.getMessage());
                }
                // The closing delimiter --boundary-- and its CRLF are written only when at least
                // one part was written.
                if (parts.size() > 0) {
                    msg.append("\r\n", StandardCharsets.US_ASCII);
                    msg.append("--", StandardCharsets.US_ASCII);
                    msg.append(getBoundary(), StandardCharsets.US_ASCII);
                    msg.append("--", StandardCharsets.US_ASCII);
                    msg.append("\r\n", StandardCharsets.US_ASCII);
                }
            } else {
                // The blank line after the headers is written even when there is no body at all.
                msg.append("\r\n", StandardCharsets.US_ASCII);
                // messageBody is copied without encoding and ended with its own CRLF, so no
                // further CRLF comes before the first boundary.
                if (messageBody != null && messageBody.length > 0) {
                    msg.append(messageBody);
                    msg.append("\r\n", StandardCharsets.US_ASCII);
                }
                for (int i = 0; i < parts.size(); i++) {
                    if (i != 0) {
                        msg.append("\r\n", StandardCharsets.US_ASCII);
                    }
                    msg.append("--", StandardCharsets.US_ASCII);
                    msg.append(getBoundary(), StandardCharsets.US_ASCII);
                    msg.append("\r\n", StandardCharsets.US_ASCII);
                    MimeMessage m = (MimeMessage) parts.elementAt(i);
                    msg.append(m.getMessage());
                }
                if (parts.size() > 0) {
                    msg.append("\r\n", StandardCharsets.US_ASCII);
                    msg.append("--", StandardCharsets.US_ASCII);
                    msg.append(getBoundary(), StandardCharsets.US_ASCII);
                    msg.append("--", StandardCharsets.US_ASCII);
                    msg.append("\r\n", StandardCharsets.US_ASCII);
                }
            }

            return msg.toByteArray();
        }
    }
}
