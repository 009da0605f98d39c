/*
 * Builds a CSV parser from a file, byte stream or reader, picking the implementation once at class
 * load from a system property. With the autodetect marker, a file's first three bytes are probed
 * for a UTF signature, falling back to JIS autodetection; UTF-8 streams get a leading BOM skipped.
 */
package com.pelvonia.asteria.util.csv;

import com.pelvonia.asteria.usutils.parsers.CSVParserEx;
import com.pelvonia.asteria.util.file.EncodingUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * CsvParserの構築ファクトリです。
 */
public class CSVParserFactory {

	public static final String ENCODING_AUTODETECT = "(AutoDetect)";
	
	private static final int MODE_DEFAULT = 1;
	private static final int MODE_OLD = 2;
	
	/**
	 * Changed only by the static block, when the property names CSVParserEx exactly.
	 */
	private static int MODE = MODE_DEFAULT;
	
	static {
		String clazz = System.getProperty(
				"com.pelvonia.asteria.util.csv.CSVParser");
		if (clazz != null && clazz.equals(CSVParserEx.class.getName())) {
			MODE = MODE_OLD;
		}
	}
	
	public static CSVParser getInstance(File f, String enc)
			throws IOException {
		
		if (ENCODING_AUTODETECT.equals(enc)) {
			FileInputStream is = new FileInputStream(f);
			try {
				byte data[] = new byte[3];
				is.read(data);
				enc = EncodingUtil.detectUTF(data);
				if (enc == null) {
					// UTFでなければJISの自動判定
					enc = "JISAutoDetect";
				}
			} finally {
				is.close();
			}
		}
		
		// The probe stream is already closed, so this fresh stream starts at byte zero and the
		// stream overload handles any BOM.
		return getInstance(new FileInputStream(f), enc);
	}

	public static CSVParser getInstance(InputStream is, String enc)
			throws IOException {
		
		BufferedInputStream bis = null;
		
		// UTF-8のBOMを考慮します。
		if ("utf-8".equalsIgnoreCase(enc)) {
			// UTF-8の場合のみ、BOMチェックを行う
			bis = new BufferedInputStream(is);
			int check = 3;
			byte b[] = new byte[check];
			
			bis.mark(check);
			// If the stream holds under three bytes, unread slots stay zero, fail the BOM test and
			// are rewound.
			bis.read(b, 0, check);
			if ((b[0] & 0xff) == 0xef
					&& (b[1] & 0xff) == 0xbb
					&& (b[2] & 0xff) == 0xbf) {
				// ストリームは3バイト読み込み済みなので、そのまま継続
			} else {
				// BOMではなかったので戻す
				bis.reset();
			}
		}

		switch (MODE) {
		case MODE_DEFAULT:
			return new CSVParserImpl(bis == null ? is : bis, enc);
		case MODE_OLD:
			return new CSVParserEx(
					new InputStreamReader(bis == null ? is : bis, enc));
		default:
			throw new IllegalStateException();
		}
	}
	
	public static CSVParser getInstance(Reader r) throws IOException {
		
		switch (MODE) {
		case MODE_DEFAULT:
			return new CSVParserImpl(r);
		case MODE_OLD:
			return new CSVParserEx(r);
		default:
			throw new IllegalStateException();
		}
	}
}
