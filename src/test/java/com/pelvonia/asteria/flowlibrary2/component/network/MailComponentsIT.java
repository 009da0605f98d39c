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
import com.pelvonia.asteria.flowlibrary2.component.format.MIMEDecoderComponent;
import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.testutil.FlowRunner;
import com.pelvonia.asteria.testutil.Install;

import java.io.File;
import java.nio.file.Files;

import jakarta.mail.Message;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The mail components (020) run in flows against GreenMail: the SMTP senders (the mailer and simple
 * mailer bases) deliver to it, POP3 and IMAP4 (the mailbox reader base) read from it.
 */
public class MailComponentsIT {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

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
		mail.setUser("dan@localhost", "dan", "pw");
		mail.setUser("ian@localhost", "ian", "two words");
		Connections.define("SMTPConnection", "MailIT-smtp", "host", "127.0.0.1", "port", String.valueOf(mail.getSmtp().getPort()),
				"auth", "none", "timeout", "30000");
		Connections.define("POP3Connection", "MailIT-pop-pat", "host", "127.0.0.1", "port", String.valueOf(mail.getPop3().getPort()),
				"user", "pat", "password", "pw", "timeout", "30000");
		Connections.define("POP3Connection", "MailIT-pop-eve", "host", "127.0.0.1", "port", String.valueOf(mail.getPop3().getPort()),
				"user", "eve", "password", "pw", "timeout", "30000");
		Connections.define("IMAP4Connection", "MailIT-imap", "host", "127.0.0.1", "port", String.valueOf(mail.getImap().getPort()),
				"user", "ivy", "password", "pw", "mailbox", "INBOX", "timeout", "30000");
		Connections.define("IMAP4Connection", "MailIT-imap-ian", "host", "127.0.0.1", "port", String.valueOf(mail.getImap().getPort()),
				"user", "ian", "password", "two words", "mailbox", "INBOX", "timeout", "30000");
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

	/**
	 * The data folder's asmail.xconf (resource FLOW_CONF_ASMAIL_XCONF) set to RFC2231: the next
	 * mail component sends a non-ASCII attachment name as filename*=charset''%XX.
	 */
	@Test
	public void asmailXconfSetToRfc2231EncodesTheAttachmentNameThatWay() throws Exception {
		File conf = new File(PathManager.getDataDirPath(), "system/conf/asmail.xconf");
		conf.getParentFile().mkdirs();
		String xconf = "<MailConfiguration version=\"1.0\"><AttributeEncoding policy=\"%s\"/></MailConfiguration>";
		Files.writeString(conf.toPath(), String.format(xconf, "RFC2231"));
		try {
			FlowRunner.run(project("<Output stream=\"Text\"><Property name=\"FilePath\">r\u00e9sum\u00e9.txt</Property></Output>",
					component("AttachmentMail", FlowRunner.output("MIME"), "Connection", "MailIT-smtp", "From", "alice@localhost",
							"To", "bob@localhost", "Subject", "RFC2231 name", "Body", "See the file.")), "Main", "attached text", null);
			MimeBodyPart part = (MimeBodyPart) ((MimeMultipart) received("RFC2231 name").getContent()).getBodyPart(1);
			String disposition = part.getHeader("Content-Disposition")[0];
			assertTrue(disposition, disposition.matches("(?is)attachment;\\s*filename\\*(0\\*)?=utf-8''r%c3%a9sum%c3%a9\\.txt"));
			assertEquals("r\u00e9sum\u00e9.txt", part.getFileName());
		} finally {
			Files.writeString(conf.toPath(), String.format(xconf, "RFC2047"));
		}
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

	@Test
	public void imap4LogsInWithAPasswordThatHoldsASpace() throws Exception {
		GreenMailUtil.sendTextEmail("ian@localhost", "alice@localhost", "For Ian", "Hello Ian.", mail.getSmtp().getServerSetup());
		ExecuteResult result = FlowRunner.run(project("", component("IMAP4", FlowRunner.output("MIME"), "Connection", "MailIT-imap-ian")),
				"Main", null, null);
		assertTrue(FlowRunner.text(result), FlowRunner.text(result).contains("Hello Ian."));
	}

	/**
	 * MIMEDecode on the install's class path (javax.mail's mailcap before Angus Mail's): a mail with
	 * two attachments, fetched by POP3 in a flow, gives its body and both files as parts 1 to 3.
	 */
	@Test
	public void mimeDecodeTakesThePartsOfAFetchedMail() throws Exception {
		MimeMessage m = new MimeMessage(mail.getSmtp().createSession());
		m.setFrom(new InternetAddress("alice@localhost"));
		m.setRecipient(Message.RecipientType.TO, new InternetAddress("dan@localhost"));
		m.setSubject("Two files");
		MimeMultipart parts = new MimeMultipart();
		for (String[] p : new String[][] {{"See the files.", null}, {"alpha file", "a.txt"}, {"beta file", "b.txt"}}) {
			MimeBodyPart part = new MimeBodyPart();
			part.setText(p[0], "UTF-8");
			if (p[1] != null) {
				part.setFileName(p[1]);
			}
			parts.addBodyPart(part);
		}
		m.setContent(parts);
		Transport.send(m);
		Install.Ended run = Install.runTestMain(90, tmp.newFile(), MailComponentsIT.class, String.valueOf(mail.getPop3().getPort()));
		assertTrue(run.output(), run.output().contains("part[1]=See the files.|part[2]=alpha file|part[3]=beta file|"));
	}

	/** Run by the test above in a JVM of the install's class path: fetches dan's mail, prints parts 1-3. */
	public static void main(String[] args) {
		Install.main(() -> {
			FlowRunner.start();
			Connections.define("POP3Connection", "MailIT-pop-dan", "host", "127.0.0.1", "port", args[0], "user", "dan", "password", "pw",
					"timeout", "30000");
			FlowRunner.register("POP3", POP3ClientComponent.class);
			FlowRunner.register("MIMEDecode", MIMEDecoderComponent.class);
			String fetched = FlowRunner.text(FlowRunner.run(project("", component("POP3", FlowRunner.output("MIME"),
					"Connection", "MailIT-pop-dan")), "Main", null, null));
			StringBuilder sb = new StringBuilder();
			for (int i = 1; i <= 3; i++) {
				String text = FlowRunner.text(FlowRunner.run(project(FlowRunner.output("MIME"), component("MIMEDecode",
						"<Output stream=\"Text\"><Property name=\"Encoding\">UTF-8</Property></Output>", "Source", "part[" + i + "]")),
						"Main", fetched, null));
				sb.append("part[").append(i).append("]=").append(text.trim()).append('|');
			}
			return sb.toString();
		});
	}
}
