/*
 * Exposes the map-file charsets to Java's charset lookup: a name is resolved through
 * EBCDICCharset's shared cache, and a read failure yields null.
 */
package com.pelvonia.asteria.charset;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.spi.CharsetProvider;
import java.util.Iterator;

public class CharsetProviderImpl extends CharsetProvider {

	@Override
	public Iterator<Charset> charsets() {
		return null;
	}

	@Override
	public Charset charsetForName(String s) {
		try {
			return EBCDICCharset.getInstance(s);
		} catch (IOException e) {
			// 読み込みに失敗しても例外は出さずにnullを返す
			return null;
		}
	}
}
