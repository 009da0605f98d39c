/*
 * Exercises imime Parts three ways. First it parses a fixed multipart message. Second it builds
 * messages through IMimeHelper and parses the getContent output with a new Part. Third it reads
 * raw bytes with RawPart, whole or from a split stream. Encoded header words, quoted-printable and
 * base64 bodies, attachment filenames and folding of long headers are each checked by comparing
 * what is read back with what went in. A Part built from bytes takes a ByteBuffer and a
 * MIMEContentParser.
 */
package com.pelvonia.imime;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.pelvonia.asteria.util.mime.IMimeHelper;

/** Multipart MIME messages parsed and built with imime Parts, as the program's mime helpers do. */
public class PartTest {

	/**
	 * The headers use encoded words in two charsets; the first part is quoted-printable UTF-8 and
	 * the second is a base64 attachment. The preamble before the first --XX must be skipped, which
	 * leaves a part count of 2.
	 */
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
		// US-ASCII is enough here because every non-ASCII character of the message is carried in
		// encoded words or quoted-printable escapes.
		Part msg = new Part(new ByteBuffer(MESSAGE.getBytes(StandardCharsets.US_ASCII)), new MIMEContentParser());
		IMimeHelper h = new IMimeHelper();
		assertTrue(msg.isMultipart());
		assertEquals(2, msg.getPartCount());
		assertEquals("日本 report", h.getUnstructuredField(msg, "Subject"));
		AddressParser from = new AddressParser();
		// getField returns true and leaves the decoded display name and the bare address in the
		// AddressParser.
		assertTrue(h.getField(msg, from, "From"));
		assertEquals("山田", from.getPhrase());
		assertEquals("yamada@example.com", from.getAddress());
		Part text = msg.getPart(0);
		assertEquals("café 日", text.getBodyText());
		Part att = msg.getPart(1);
		assertEquals("data.bin", h.getAttachmentFilenameFromContentDispositionField(att));
		// getBody yields the decoded bytes, not the base64 text of the body.
		assertArrayEquals(new byte[] { 0, 1, 2, (byte) 0xff }, att.getBody().toByteArray());
	}

	@Test
	public void buildsAMultipartMessage() throws Exception {
		IMimeHelper h = new IMimeHelper();
		Part msg = new Part();
		// The header charset chosen here is what the subject is encoded with when the message is
		// written out.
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
		// getContent writes out the whole tree, headers and parts, as one ByteBuffer. A fresh Part
		// then parses it back to check the round trip.
		ByteBuffer out = msg.getContent(new MIMEContentParser());
		Part back = new Part(out, new MIMEContentParser());
		// The field is asked for in lower case, so header names must match without regard to case.
		assertEquals("日本 report", h.getUnstructuredField(back, "subject"));
		assertEquals(2, back.getPartCount());
		assertEquals("héllo 日本", back.getPart(0).getBodyText());
		assertEquals("a.bin", h.getAttachmentFilenameFromContentDispositionField(back.getPart(1)));
		assertArrayEquals(new byte[] { 0, (byte) 200, 7 }, back.getPart(1).getBody().toByteArray());
	}

	/** Encoded words (RFC 2047): Q for iso-8859-1, B otherwise; each must stay on its header line. */
	@Test
	public void encodedHeaderWordsSurviveTheRoundTrip() throws Exception {
		IMimeHelper h = new IMimeHelper();
		for (String charset : new String[] { "iso-8859-1", "iso-2022-jp", "utf-8" }) {
			// Each subject holds characters that mean something inside RFC 2047 Q and B words: _
			// stands for a space, and ? and = delimit or escape. Any encoding slip therefore
			// changes the text read back.
			String subject = charset.equals("iso-8859-1") ? "a_b? é?_ x=é" : "a_b? 日?_ x=本";
			Part msg = new Part();
			msg.setHeaderCharset(charset);
			h.setUnstructuredField(msg, "Subject", subject);
			h.setContentTypeField(msg, "text", "plain", "utf-8");
			msg.setBodyText("x");
			Part back = new Part(msg.getContent(new MIMEContentParser()), new MIMEContentParser());
			assertEquals(charset, subject, h.getUnstructuredField(back, "Subject"));
		}
	}

	@Test
	public void bodyTextNeedsAContentTypeWithAKnownCharset() throws Exception {
		// A new Part has no Content-Type, so setBodyText has no charset to encode with and throws
		// MIMEException. An unknown charset name throws as well.
		Part p = new Part();
		try {
			p.setBodyText("x");
			fail();
		} catch (MIMEException e) {
		}
		new IMimeHelper().setContentTypeField(p, "text", "plain", "no-such-charset");
		try {
			p.setBodyText("x");
			fail();
		} catch (MIMEException e) {
		}
		// A text part with no charset parameter is decoded with the charset passed to getBodyText.
		// Here iso-8859-1 turns the single byte back into é.
		Part noCharset = new Part(new ByteBuffer("Content-Type: text/plain\r\n\r\ncaf\u00e9".getBytes(StandardCharsets.ISO_8859_1)), new MIMEContentParser());
		assertEquals("café", noCharset.getBodyText("iso-8859-1"));
	}

	/** A multipart whose closing delimiter ends the data without a line break, as at the end of a file. */
	@Test
	public void rawPartTakesAClosingDelimiterAtTheEndOfData() throws Exception {
		// The data ends straight after --XX-- with no CRLF.
		String m = "Content-Type: multipart/mixed; boundary=XX\r\n\r\n"
				+ "--XX\r\nContent-Type: text/plain\r\n\r\nhi\r\n"
				+ "--XX\r\nContent-Type: text/plain\r\n\r\nho\r\n"
				+ "--XX--";
		RawPart p = new RawPart(m.getBytes(StandardCharsets.US_ASCII));
		assertEquals(2, p.getPartCount());
		assertEquals("ho", p.getPart(1).getBodyText("us-ascii"));
		// the same message from a stream that has only its first half at hand when reading starts
		byte[] b = m.getBytes(StandardCharsets.US_ASCII);
		// The first stream ends after byte 39, which is the = of boundary=, so the boundary value
		// XX comes only from the second stream. A single read of a SequenceInputStream stops at
		// the end of its current stream, so the parser must keep reading to get the whole header.
		p = new RawPart(new SequenceInputStream(new ByteArrayInputStream(b, 0, 40), new ByteArrayInputStream(b, 40, b.length - 40)));
		assertEquals(2, p.getPartCount());
		assertEquals("ho", p.getPart(1).getBodyText("us-ascii"));
	}

	/** A subject with one word too long for a header line, such as a link: no text is lost in folding. */
	@Test
	public void aLongWordInASubjectSurvivesFolding() throws Exception {
		IMimeHelper h = new IMimeHelper();
		// 150 letters make one word longer than a header line, so folding finds no space inside
		// it. The word must still come back whole.
		String subject = "Link https://example.com/" + "a".repeat(150) + "/index.html";
		Part msg = new Part();
		h.setUnstructuredField(msg, "Subject", subject);
		h.setContentTypeField(msg, "text", "plain", "utf-8");
		msg.setBodyText("x");
		Part back = new Part(msg.getContent(new MIMEContentParser()), new MIMEContentParser());
		assertEquals(subject, h.getUnstructuredField(back, "Subject"));
	}
}
