package com.pelvonia.asteria.util.inet.email.mime;

import com.pelvonia.asteria.util.inet.email.EmailAddress;
import com.pelvonia.asteria.util.inet.email.EmailAddressList;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * this class contains a MIME (type) header with a list of email addresses
 * 
 */

public class EmailAddressMimeHeader extends MimeHeader implements Serializable {

	private static final long serialVersionUID = -7587969193163169134L;

	// the list of email addresses
	private EmailAddressList _emailAddressList;

	// the character encoding used to encode the addresses
	private String _characterEncoding;

	public EmailAddressMimeHeader() throws MimeException {
		this("", "");
	}

	public EmailAddressMimeHeader(String name, String value) throws MimeException {
		this(name, value, "us-ascii");
	}

	public EmailAddressMimeHeader(String name, String value, String characterEncoding) throws MimeException {
		super(name, value, characterEncoding);
		_characterEncoding = characterEncoding;
		// The list is parsed from the raw value, not the encoded value the superclass stores, so
		// fold encodes each address again.
		_emailAddressList = new EmailAddressList(value);
	}

	protected String fold(String header) {

		if (!isFolding()) {
			return header;
		}

		// With no addresses the header is returned as given.
		if (_emailAddressList.getEmailAddresses().isEmpty()) {
			return header;
		}

		StringBuilder headerBuffer = new StringBuilder();
		StringBuilder oneLineBuffer = new StringBuilder();

		// to be used in checking line length
		int index = header.indexOf(":") + 1;
		oneLineBuffer.append(header.substring(0, index)).append(" ");
		// begin list of addresses at first char after ":" and space
		index++;

		int count = 0;
		// Each address goes on its own line, with a comma and CRLF between them, and every
		// continuation line starts with one space. Only the text up to the first colon is taken
		// from header; the addresses come from the list.
		for (EmailAddress emailAddress : _emailAddressList.getEmailAddresses()) {

			try {
				if (++count > 1) {
					headerBuffer.append(",\r\n");
				}
				// The offset is the current line's prefix length: 4 for "To: " on the first line,
				// then 1 for the leading space.
				String encodedEmailAddress = encodeEmailAddressValue(emailAddress, _characterEncoding, oneLineBuffer.length());
				oneLineBuffer.append(encodedEmailAddress.trim());
				headerBuffer.append(oneLineBuffer.toString());
				// reset padding to be used next line
				oneLineBuffer.setLength(0);
				oneLineBuffer.append(" ");
			} catch (UnsupportedEncodingException ignore) {
			}
		}

		return headerBuffer.toString();
	}
}
