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
}
