package com.pelvonia.asteria.util.inet.email.mime;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Header values written as RFC 2047 encoded words, as the mail components write subjects and file names. */
public class RFC2047EncoderTest {

	/** A value long enough to be cut into several encoded words, of characters outside the basic plane. */
	@Test
	public void longTextOutsideTheBasicPlaneSurvivesEncoding() throws Exception {
		String value = "\uD83D\uDE00".repeat(40);
		assertEquals(value, RFC2047Encoder.getDecodedValue(RFC2047Encoder.encode(value, "utf-8", 10)));
	}
}
