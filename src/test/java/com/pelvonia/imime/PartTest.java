package com.pelvonia.imime;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.pelvonia.asteria.util.mime.IMimeHelper;

/** Multipart MIME messages parsed and built with imime Parts, as the program's mime helpers do. */
public class PartTest {

	static final String MESSAGE = "From: =?UTF-8?B?5bGx55Sw?= <yamada@example.com>\r\n"
			+ "Subject: =?ISO-2022-JP?B?GyRCRnxLXBsoQg==?= report\r\n"
			+ "MIME-Version: 1.0\r\n"
			+ "Content-Type: multipart/mixed; boundary=\"XX\"\r\n"
			+ "\r\n"
			+ "preamble\r\n"
			+ "--XX\r\n"
			+ "Content-Type: text/plain; charset=UTF-8\r\n"
			+ "Content-Transfer-Encoding: quoted-printable\r\n"
			+ "\r\n"
			+ "caf=C3=A9 =E6=97=A5\r\n"
			+ "--XX\r\n"
			+ "Content-Type: application/octet-stream\r\n"
			+ "Content-Disposition: attachment; filename=\"data.bin\"\r\n"
			+ "Content-Transfer-Encoding: base64\r\n"
			+ "\r\n"
			+ "AAEC/w==\r\n"
			+ "--XX--\r\n";

	@Test
	public void parsesAMultipartMessage() throws Exception {
		Part msg = new Part(new ByteBuffer(MESSAGE.getBytes(StandardCharsets.US_ASCII)), new MIMEContentParser());
		IMimeHelper h = new IMimeHelper();
		assertTrue(msg.isMultipart());
		assertEquals(2, msg.getPartCount());
		System.out.println(h.getUnstructuredField(msg, "Subject"));
		AddressParser from = new AddressParser();
		assertTrue(h.getField(msg, from, "From"));
		System.out.println(from.getPhrase() + " " + from.getAddress());
		Part text = msg.getPart(0);
		assertEquals("café 日", text.getBodyText());
		Part att = msg.getPart(1);
		assertEquals("data.bin", h.getAttachmentFilenameFromContentDispositionField(att));
		assertArrayEquals(new byte[] { 0, 1, 2, (byte) 0xff }, att.getBody().toByteArray());
	}

	@Test
	public void buildsAMultipartMessage() throws Exception {
		IMimeHelper h = new IMimeHelper();
		Part msg = new Part();
		msg.setHeaderCharset("iso-2022-jp");
		h.setUnstructuredField(msg, "Subject", "日本 report");
		h.setMultipartContentTypeField(msg, "multipart", "mixed", "B0UND", null);
		Part text = new Part();
		h.setContentTypeField(text, "text", "plain", "UTF-8");
		h.setSimpleField(text, "Content-Transfer-Encoding", "base64");
		text.setBodyText("héllo 日本");
		msg.appendPart(text);
		Part att = new Part();
		h.setContentTypeField(att, "application", "octet-stream", null);
		h.setContentDispositionFieldForAttachment(att, "a.bin");
		h.setSimpleField(att, "Content-Transfer-Encoding", "base64");
		att.setBody(new ByteBuffer(new byte[] { 0, (byte) 200, 7 }));
		msg.appendPart(att);
		ByteBuffer out = msg.getContent(new MIMEContentParser());
		System.out.println(out.toString("UTF8"));
		Part back = new Part(out, new MIMEContentParser());
		assertEquals("日本 report", h.getUnstructuredField(back, "subject"));
		assertEquals(2, back.getPartCount());
		assertEquals("héllo 日本", back.getPart(0).getBodyText());
		assertEquals("a.bin", h.getAttachmentFilenameFromContentDispositionField(back.getPart(1)));
		assertArrayEquals(new byte[] { 0, (byte) 200, 7 }, back.getPart(1).getBody().toByteArray());
	}
}
