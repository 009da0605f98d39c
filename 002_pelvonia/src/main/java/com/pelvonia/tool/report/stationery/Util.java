/*
 * Static helpers for the publishers: lenient parsing of ints, doubles and slash-separated dates
 * that falls back instead of throwing, XML loading into JDOM through a non-validating Xerces SAX
 * parser, raw file reading, and font lookup with a SansSerif fallback.
 */
package com.pelvonia.tool.report.stationery;

import com.pelvonia.asteria.util.file.FileUtil;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaderSAX2Factory;

public class Util {
	
	/**
	 * Shared by every parseDate call; the pattern expects year/month/day with slashes, for example
	 * "2008/01/05".
	 */
	private static DateFormat dateformat = new SimpleDateFormat("yyyy/MM/dd");

	private Util() {
	}
	
	/**
	 * 指定文字列をINTに変換します
	 * 
	 * 
	 * @param num
	 * @param defaultvalue
	 * @return
	 */
	public static int parseInt(String num , int defaultvalue) {
		if(num == null) {
			return defaultvalue;
		}
		
		// Integer.valueOf neither trims nor accepts decimals: "12" gives 12, while " 12" or "1.5"
		// fall back to defaultvalue.
		try {
			return Integer.valueOf(num);
		}
		catch(NumberFormatException e) {
			return defaultvalue;
		}
	}

	/**
	 * 指定文字列をDateに変換します
	 * <p>
	 * 変換できない場合は現在日時を返却します
	 * </p>
	 * 
	 * @param date
	 * @return
	 */
	public static Date parseDate(String date) {
		// Text that does not fit yyyy/MM/dd, such as "2008-01-05", throws ParseException and ends
		// at the current time below.
		try {
			return dateformat.parse(date);
		} catch (ParseException e) {
			// 現在日時で代替する
		}
		return new Date();
	}

	/**
	 * 指定されたXML文書からDOMを構築します
	 * 
	 * @param stream
	 * @return
	 * @throws JDOMException
	 * @throws IOException
	 */
	public static Document buildXML(InputStream stream) throws JDOMException, IOException {
		
		// Validation is off (the false argument), and the three features below stop external
		// general entities, external parameter entities and external DTDs from being read while
		// parsing.
		final SAXBuilder builder
			= new SAXBuilder(new XMLReaderSAX2Factory(false, "org.apache.xerces.parsers.SAXParser"));
		// 外部エンティティ・外部DTDを読み込まない
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return builder.build(stream);
	}

	/**
	 * 指定されたXML文書からDOMを構築します
	 * 
	 * @param readfile
	 * @return
	 * @throws JDOMException
	 * @throws IOException
	 */
	public static Document buildXML(File readfile) throws JDOMException, IOException {
		
		final SAXBuilder builder
			= new SAXBuilder(new XMLReaderSAX2Factory(false, "org.apache.xerces.parsers.SAXParser"));
		// 外部エンティティ・外部DTDを読み込まない
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return builder.build(readfile);
	}
	
	/**
	 * 指定文字列をdoubleに変換します
	 * 
	 * @param s
	 * @param defaultvalue
	 * @return
	 */
	public static final double valueOf(String s, double defaultvalue) {
		// Starts at the default, so a failure leaves it unchanged: "abc" or null give
		// defaultvalue, "2.5" gives 2.5.
		double ret = defaultvalue;
		try {
			ret = Double.valueOf(s);
		}
		catch(Exception ee) {
			// 既定値を返却する
		}
		return ret;
	}
	
	/**
	 * ファイルを読み出します
	 * 
	 * @param file
	 * @return
	 * @throws IOException
	 */
	public static byte[] readFile(File file) throws IOException {
		return FileUtil.readFile(file);
	}

	/**
	 * 指定フォントを取得します
	 * <p>
	 * 存在しない場合は SansSerif を返却します
	 * </p>
	 * @param fontname
	 * @param style
	 * @param size
	 * @return
	 */
	public static Font getFont(String fontname , int style , int size) {
		if(hasFont(fontname)) {
			return new Font(fontname,style,size);
		}
		return new Font("SansSerif",style,size);
	}

	/**
	 * 指定フォントが存在するかを確認します
	 * 
	 * @param fontname
	 * @return
	 */
	public static boolean hasFont(String fontname) {
		// Scans every installed font on each call, comparing getName with case-sensitive equals,
		// so "arial" would not match a font named "Arial".
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();

        // フォント一覧の取得
        Font[] fonts = ge.getAllFonts();
		for (int ff = 0; ff < fonts.length; ff++) {
            if(fonts[ff].getName().equals(fontname)) {
            	return true;
            }
		}
		return false;
	}
}
