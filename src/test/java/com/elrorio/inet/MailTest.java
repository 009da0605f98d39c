/*
 * Tests the mail classes against an in-process GreenMail server on free ports. One message with an
 * attachment goes out over SMTP and is read back through both POP and IMAP. Envelope recipients
 * are checked to last for one send only, and a POP object must log in again after a refused login.
 * The remaining tests need no server: they parse a raw multipart message, build HTML mail with an
 * embedded image, and check the errors for an unknown charset and a missing image file.
 */
package com.elrorio.inet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elrorio.inet.email.EmailMessage;
import com.elrorio.inet.email.HtmlEmailMessage;
import com.elrorio.inet.imap.Imap;
import com.elrorio.inet.mime.Attachment;
import com.elrorio.inet.mime.MimeMessage;
import com.elrorio.inet.mime.RFC2047Encoder;
import com.elrorio.inet.pop.Pop;
import com.elrorio.inet.pop.PopException;
import com.elrorio.inet.smtp.Smtp;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.Test;

public class MailTest {
	@Test(timeout = 60000)
	public void sendsOverSmtpAndReadsOverPopAndImap() throws Exception {
		// Dynamic ports avoid clashes with anything already listening; each client then takes its
		// port from the matching GreenMail service.
		GreenMail mail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3_IMAP));
		mail.start();
		try {
			// The mailbox user must exist before the message arrives, or POP and IMAP would have
			// nothing to log into.
			mail.setUser("bob@localhost", "bob", "pw");
			Smtp smtp = new Smtp("127.0.0.1");
			smtp.setPort(mail.getSmtp().getPort());
			smtp.connect();
			// Recipient first, then sender: check expects getTo to hold bob and getFrom to hold
			// alice.
			EmailMessage sent = new EmailMessage("bob@localhost", "alice@localhost", "Greetings", "Hello Bob,\r\nsee you at noon.");
			sent.addAttachment(new Attachment("agenda.txt", "1. lunch".getBytes()));
			smtp.send(sent);
			smtp.disconnect();
			assertEquals(1, mail.getReceivedMessages().length);

			Pop pop = new Pop("127.0.0.1", "bob", "pw");
			pop.setPort(mail.getPop3().getPort());
			pop.connect();
			try {
				assertEquals(1, pop.getMessageCount());
				// POP message numbers start at 1, so the single delivered message is number 1.
				check(pop.getMessage(1));
			} finally {
				pop.disconnect();
			}

			Imap imap = new Imap("127.0.0.1", "bob", "pw");
			imap.setPort(mail.getImap().getPort());
			imap.connect(); // selects INBOX
			try {
				assertEquals(1, imap.getMessageCount());
				check(imap.getMessage(1));
			} finally {
				imap.disconnect();
			}
		} finally {
			mail.stop();
		}
	}

	@Test(timeout = 60000)
	public void envelopeAddressesHoldForOneSendOnly() throws Exception {
		GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		mail.start();
		try {
			Smtp smtp = new Smtp("127.0.0.1");
			smtp.setPort(mail.getSmtp().getPort());
			smtp.connect();
			// The two extra addresses replace the header's recipient for this send only. Carol
			// gets the first message and Bob the second, and each count of exactly 1 shows the
			// override did not carry over.
			smtp.send(new EmailMessage("bob@localhost", "alice@localhost", "For Carol", "Hi Carol."), "alice@localhost", "carol@localhost");
			smtp.send(new EmailMessage("bob@localhost", "alice@localhost", "For Bob", "Hi Bob."));
			smtp.disconnect();
			assertEquals(1, mail.findReceivedMessages(u -> u.getEmail().equals("carol@localhost"), m -> true).count());
			assertEquals(1, mail.findReceivedMessages(u -> u.getEmail().equals("bob@localhost"), m -> true).count());
		} finally {
			mail.stop();
		}
	}

	@Test(timeout = 60000)
	public void popConnectsAgainAfterFailedLogin() throws Exception {
		GreenMail mail = new GreenMail(ServerSetupTest.POP3.dynamicPort());
		mail.start();
		try {
			mail.setUser("bob@localhost", "bob", "pw");
			Pop pop = new Pop("127.0.0.1", "bob", "wrong");
			pop.setPort(mail.getPop3().getPort());
			try {
				pop.connect();
				fail("logged in with a wrong password");
			} catch (PopException e) {
				// expected
			}
			// The same Pop object is reused, so a refused connect must leave it able to connect
			// again once the password is right.
			pop.setPassword("pw");
			pop.connect();
			assertEquals(0, pop.getMessageCount());
			pop.disconnect();
		} finally {
			mail.stop();
		}
	}

	@Test
	public void parsedMessageKeepsFoldedHeaderSpaceAndPartEdits() throws Exception {
		// The Subject header is folded onto a continuation line, and unfolding must keep the
		// leading space: "Lunch" plus " at noon" gives "Lunch at noon".
		EmailMessage m = new EmailMessage(("Subject: Lunch\r\n at noon\r\n"
				+ "Content-Type: multipart/mixed; boundary=\"b\"\r\n\r\n"
				+ "--b\r\nContent-Type: text/plain\r\n\r\none\r\n"
				+ "--b\r\nContent-Type: text/plain\r\n\r\ntwo\r\n"
				+ "--b--\r\n").getBytes());
		assertEquals("Lunch at noon", m.getSubject());
		// Part indexes start at 0, so this replaces the second body, "two". Reparsing getMessage
		// shows the edit is written out while part 0 is unchanged.
		m.getPart(1).setBody("three".getBytes());
		MimeMessage again = new MimeMessage(m.getMessage());
		// trim removes the line break that sits before each boundary.
		assertEquals("one", again.getPart(0).getBody().trim());
		assertEquals("three", again.getPart(1).getBody().trim());
	}

	@Test
	public void htmlWithAnImageHasTheAlternativePartFirst() throws Exception {
		java.io.File img = java.io.File.createTempFile("logo", ".gif");
		try {
			HtmlEmailMessage m = new HtmlEmailMessage();
			m.setTextBody("Hi");
			m.setHtmlBody("<img src=\"cid:logo\">");
			// With a text body, an HTML body and one embedded image, the first part must be the
			// multipart/alternative that holds both bodies, not the image.
			m.embed(img, "logo");
			MimeMessage parsed = new MimeMessage(m.getMessage());
			assertEquals("multipart/alternative", parsed.getPart(0).getContentType());
		} finally {
			img.delete();
		}
	}

	@Test
	public void aHeaderWordInAnUnknownCharsetIsAnUnsupportedEncoding() {
		// The charset label names no known charset, so decoding must raise
		// UnsupportedEncodingException rather than fall back to some default.
		assertThrows(java.io.UnsupportedEncodingException.class, () -> RFC2047Encoder.decode("=?x-no-such-charset?B?SGk=?="));
	}

	@Test
	public void htmlWithAMissingImageFileFails() throws Exception {
		HtmlEmailMessage m = new HtmlEmailMessage();
		m.setHtmlBody("<img src=\"cid:logo\">");
		// embed raises nothing here; the missing file only shows up when getMessage builds the
		// message.
		m.embed(new java.io.File("no-such-logo.gif"), "logo");
		assertThrows(com.elrorio.inet.mime.MimeException.class, m::getMessage);
	}

	private static void check(EmailMessage m) throws Exception {
		assertEquals("Greetings", m.getSubject());
		assertTrue(m.getFrom(), m.getFrom().contains("alice@localhost"));
		assertTrue(m.getTo(), m.getTo().contains("bob@localhost"));
		assertTrue(m.getBody(), m.getBody().contains("see you at noon."));
		// Only one attachment was sent, so the first element is the agenda.
		Attachment a = (Attachment) m.getAttachments().nextElement();
		assertEquals("agenda.txt", a.getFilename());
		assertEquals("1. lunch", new String(a.getBodyData()));
	}
}
