package com.pelvonia.asteria.flowlibrary2.component.network;

import static com.pelvonia.asteria.flowlibrary2.component.Components.component;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.pelvonia.asteria.flowengine2.execute.ExecuteResult;
import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.Connections;
import com.pelvonia.asteria.testutil.FlowRunner;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The mail components (020) run in flows against GreenMail: the SMTP senders (the mailer and simple
 * mailer bases) deliver to it, POP3 and IMAP4 (the mailbox reader base) read from it.
 */
public class MailComponentsIT {
	private static GreenMail mail;
	private static int seq;

	@BeforeClass
	public static void setUp() throws Exception {
		FlowRunner.start();
		mail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3_IMAP));
		mail.start();
		mail.setUser("bob@localhost", "bob", "pw");
		mail.setUser("pat@localhost", "pat", "pw");
		mail.setUser("ivy@localhost", "ivy", "pw");
		mail.setUser("eve@localhost", "eve", "pw");
		Connections.define("SMTPConnection", "MailIT-smtp", "host", "127.0.0.1", "port", String.valueOf(mail.getSmtp().getPort()),
				"auth", "none", "timeout", "30000");
		Connections.define("POP3Connection", "MailIT-pop-pat", "host", "127.0.0.1", "port", String.valueOf(mail.getPop3().getPort()),
				"user", "pat", "password", "pw", "timeout", "30000");
		Connections.define("POP3Connection", "MailIT-pop-eve", "host", "127.0.0.1", "port", String.valueOf(mail.getPop3().getPort()),
				"user", "eve", "password", "pw", "timeout", "30000");
		Connections.define("IMAP4Connection", "MailIT-imap", "host", "127.0.0.1", "port", String.valueOf(mail.getImap().getPort()),
				"user", "ivy", "password", "pw", "mailbox", "INBOX", "timeout", "30000");
		FlowRunner.register("SMTP", SMTPClientComponent.class);
		FlowRunner.register("SimpleMail", SimpleSMTPClientComponent.class);
		FlowRunner.register("AttachmentMail", AttachmentSMTPClientComponent.class);
		FlowRunner.register("POP3", POP3ClientComponent.class);
		FlowRunner.register("IMAP4", IMAP4ClientComponent.class);
	}

	@AfterClass
	public static void tearDown() {
		mail.stop();
	}

	private static Project project(String startOutput, String... components) throws Exception {
		return FlowRunner.compile("MailIT" + (++seq), FlowRunner.chain("Main", startOutput, components));
	}

	/** The one message GreenMail received with the given subject. */
	private static MimeMessage received(String subject) throws Exception {
		MimeMessage found = null;
		for (MimeMessage m : mail.getReceivedMessages()) {
			if (subject.equals(m.getSubject())) {
				assertTrue("one message " + subject, found == null);
				found = m;
			}
		}
		assertTrue("received " + subject, found != null);
		return found;
	}

	@Test
	public void smtpSendsTheMimeStream() throws Exception {
		String mime = "From: alice@localhost\r\nTo: bob@localhost\r\nSubject: Raw MIME\r\n\r\nSent as it came in.\r\n";
		FlowRunner.run(project(FlowRunner.output("MIME"), component("SMTP", FlowRunner.output("MIME"), "Connection", "MailIT-smtp",
				"MailFrom", "alice@localhost", "RcptTo", "bob@localhost")), "Main", mime, null);
		MimeMessage m = received("Raw MIME");
		assertEquals("bob@localhost", m.getAllRecipients()[0].toString());
		assertTrue(GreenMailUtil.getBody(m).contains("Sent as it came in."));
	}

	@Test
	public void simpleMailSendsTheBody() throws Exception {
		FlowRunner.run(project("", component("SimpleMail", FlowRunner.output("MIME"), "Connection", "MailIT-smtp",
				"From", "alice@localhost", "To", "bob@localhost", "Subject", "Simple", "Body", "Plain body.", "UseStream", "false")),
				"Main", null, null);
		MimeMessage m = received("Simple");
		assertEquals("alice@localhost", m.getFrom()[0].toString());
		assertTrue(GreenMailUtil.getBody(m).contains("Plain body."));
	}

	@Test
	public void attachmentMailAttachesTheStream() throws Exception {
		FlowRunner.run(project(FlowRunner.output("Text"), component("AttachmentMail", FlowRunner.output("MIME"), "Connection", "MailIT-smtp",
				"From", "alice@localhost", "To", "bob@localhost", "Subject", "With attachment", "Body", "See the file.")),
				"Main", "attached text", null);
		MimeMessage m = received("With attachment");
		MimeMultipart parts = (MimeMultipart) m.getContent();
		assertEquals(2, parts.getCount());
		assertTrue(GreenMailUtil.getBody(parts.getBodyPart(0)).contains("See the file."));
		assertEquals("attached text", new String(parts.getBodyPart(1).getInputStream().readAllBytes(), "UTF-8"));
	}

	@Test
	public void pop3ReadsTheMailbox() throws Exception {
		GreenMailUtil.sendTextEmail("pat@localhost", "alice@localhost", "For Pat", "Hello Pat.", mail.getSmtp().getServerSetup());
		ExecuteResult result = FlowRunner.run(project("", component("POP3", FlowRunner.output("Text"), "Connection", "MailIT-pop-pat")),
				"Main", null, null);
		assertTrue(FlowRunner.text(result), FlowRunner.text(result).contains("Hello Pat."));
	}

	@Test
	public void pop3EmptyMailboxIsMailNotFound() throws Exception {
		FlowException e = (FlowException) FlowRunner.failure(project("", component("POP3", FlowRunner.output("Text"),
				"Connection", "MailIT-pop-eve")), "Main", null, null);
		assertEquals(1, e.getState());
	}

	@Test
	public void imap4ReadsTheMailbox() throws Exception {
		GreenMailUtil.sendTextEmail("ivy@localhost", "alice@localhost", "For Ivy", "Hello Ivy.", mail.getSmtp().getServerSetup());
		ExecuteResult result = FlowRunner.run(project("", component("IMAP4", FlowRunner.output("MIME"), "Connection", "MailIT-imap")),
				"Main", null, null);
		String text = FlowRunner.text(result);
		assertTrue(text, text.contains("Subject: For Ivy"));
		assertTrue(text, text.contains("Hello Ivy."));
	}
}
