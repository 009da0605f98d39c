package com.pelvonia.iconv;

import static org.junit.Assert.*;

import java.nio.charset.Charset;

import org.junit.Test;

/** Text to and from the encodings of the converter factories, checked against the JDK's charsets. */
public class ConverterUtilTest {

	static void roundTrip(String text, String encoding) {
		byte[] b = ConverterUtil.ucs2mbs(text, encoding);
		assertArrayEquals(encoding, text.getBytes(Charset.forName(encoding)), b);
		assertEquals(encoding, text, ConverterUtil.mbs2ucs(b, encoding));
	}

	@Test
	public void convertsToAndFromEachEncoding() {
		String ja = "日本語テキスト、ｶﾅとABC～①";
		roundTrip("日本語テキスト、ｶﾅとABC", "Shift_JIS");
		roundTrip("日本語テキストとABC", "ISO-2022-JP");
		roundTrip("日本語テキスト、ｶﾅとABC", "EUC-JP");
		roundTrip("한국어 텍스트", "EUC-KR");
		roundTrip(ja + " é €", "UTF-8");
		roundTrip("plain ascii", "US-ASCII");
		roundTrip("café ñ ß", "ISO-8859-1");
		roundTrip("Łódź ž", "ISO-8859-2");
		roundTrip("Ħaġar", "ISO-8859-3");
		roundTrip("Ģirts ŧ", "ISO-8859-4");
		roundTrip("Привет", "ISO-8859-5");
		roundTrip("مرحبا", "ISO-8859-6");
		roundTrip("Καλημέρα", "ISO-8859-7");
		roundTrip("שלום", "ISO-8859-8");
		roundTrip("İstanbul ğ", "ISO-8859-9");
	}

	/** Unmappable text gives null, malformed bytes "", an unknown encoding neither converter. */
	@Test
	public void failuresAreReportedNotGuessed() {
		assertNull(ConverterUtil.ucs2mbs("日本", "ISO-8859-1"));
		assertNull(ConverterUtil.ucs2mbs("é", "US-ASCII"));
		assertEquals("", ConverterUtil.mbs2ucs(new byte[] { (byte) 0xC3, 0x28 }, "UTF-8"));
		assertEquals("", ConverterUtil.mbs2ucs(new byte[] { (byte) 0xFF }, "ISO-8859-7"));
		assertNull(ConverterFactory.getInstance("no-such-encoding"));
		assertFalse(ConverterFactory.isSupported("no-such-encoding"));
		assertNull(ConverterUtil.ucs2mbs("x", "no-such-encoding"));
		// a two-byte character split off by the offset window is not decoded half
		byte[] sjis = "xx日本yy".getBytes(Charset.forName("Shift_JIS"));
		assertEquals("日本", ConverterUtil.mbs2ucs(sjis, 2, 4, "shift_jis"));
		assertEquals("日", ConverterUtil.mbs2ucs(sjis, 2, 3, "SHIFT_JIS"));
	}
}
