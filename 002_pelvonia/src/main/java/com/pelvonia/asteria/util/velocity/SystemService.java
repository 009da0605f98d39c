package com.pelvonia.asteria.util.velocity;

import com.pelvonia.asteria.flowengine2.util.velocity.Formatter;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.text.PatternFactory;
import com.pelvonia.asteria.value.Value;

import java.io.IOException;
import java.io.StringReader;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaderSAX2Factory;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class SystemService extends Formatter {
	/**
	 * Static, so every SystemService shares one locale service and one time zone service.
	 */
	private static LocaleService _localeService = new LocaleService();

	private static TimeZoneService _timezoneService = new TimeZoneService();

	/**
	 * Charset name used by urlencode(String); an unknown name makes that method return an empty
	 * string.
	 */
	private String _outputEncoding;

	public SystemService(String encoding) {
		_outputEncoding = encoding;
	}

	public String getProperty(String key) {
		return System.getProperty(key);
	}

	public String getProperty(String key, String def) {
		return System.getProperty(key, def);
	}

	public Date getCurrentDate() {
		return new java.util.Date();
	}

	public LocaleService getLocale() {
		return _localeService;
	}

	/**
	 * getTimeZone
	 * @return TimeZoneService shared time zone service
	 */
	public TimeZoneService getTimeZone() {
		return _timezoneService;
	}

	public TimeZone getTimeZone(String id) {
		return _timezoneService.getTimeZone(id);
	}

	/**
	 * Only the five characters listed are replaced; everything else, non-ASCII included, passes
	 * through. Example: a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;. A null string throws
	 * NullPointerException.
	 */
	public String escape(String s) {
		/**
			 <         &lt;
			 >         &gt;
			 "         &quot;
			'          &#39;
			&         &amp;
		*/
		StringBuilder buff = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '<' :
					buff.append("&lt;");
					break;
				case '>' :
					buff.append("&gt;");
					break;
				case '"' :
					buff.append("&quot;");
					break;
				case '\'' :
					buff.append("&#39;");
					break;
				case '&' :
					buff.append("&amp;");
					break;
				default :
					buff.append(c);
			}
		}
		return buff.toString();
	}

	public String escape(com.pelvonia.asteria.value.Value v) {
		return escape(v.strValue());
	}

	public Document convertStringToDocument(Value v) {
		return convertStringToDocument(v.toString());
	}

	public Document convertStringToDocument(String s) {
		try {
			StringReader sr = new StringReader(s);
			/**
			 * SAXBuilder using the Xerces parser
			 */
			SAXBuilder builder = new SAXBuilder(new XMLReaderSAX2Factory(false,"org.apache.xerces.parsers.SAXParser"));
			// do not resolve external entities or DTDs
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// Returns null on a parse or read failure, so callers must check; convertDomToString
			// and outputXML turn a null document into an empty string.
			return builder.build(sr);
		} catch (java.io.IOException e) {
			return null;
		} catch (org.jdom2.JDOMException e) {
			return null;
		}
	}

	public String convertDomToString(Document doc) {
		if (doc == null)
			return "";

		// getRawFormat returns a new Format on each call, so these settings affect only this
		// output. This always uses a two-space indent with CRLF, unlike outputXML, which adds no
		// whitespace unless asked.
		Format format = Format.getRawFormat();
		/**
		 * output format set space size
		 */
		format.setIndent("  ");
		format.setLineSeparator("\r\n");

		return new XMLOutputter(format).outputString(doc);
	}

	public String convertDomToString(Element elem) {
		if (elem == null)
			return "";

		Format format = Format.getRawFormat();
		/**
		 * output format set space size
		 */
		format.setIndent("  ");
		format.setLineSeparator("\r\n");

		return new XMLOutputter(format).outputString(elem);
	}

	public String outputXML(Document doc) {
		return outputXML(doc,false);
	}

	public String outputXML(Document doc, boolean indent) {
		if (doc == null)
			return "";

		// Without indent the raw format adds no line breaks or indentation; with indent it uses a
		// tab and CRLF.
		Format format = Format.getRawFormat();
		if (indent) {
			format.setIndent("\t");
			format.setLineSeparator("\r\n");
		}

		return new XMLOutputter(format).outputString(doc);
	}

	public String outputXML(Element elem) {
		return outputXML(elem,false);
	}
	
	public String outputXML(Element elem, boolean indent) {
		if (elem == null)
			return "";

		Format format = Format.getRawFormat();
		if (indent) {
			format.setIndent("\t");
			format.setLineSeparator("\r\n");
		}
		return new XMLOutputter(format).outputString(elem);
	}

	public String urlencode(Value v) {
		return urlencode(v.toString());
	}

	public String urlencode(Value v, Value encoding) {
		return urlencode(v.toString(), encoding.toString());
	}

	public String urlencode(Value v, String encoding) {
		return urlencode(v.toString(), encoding);
	}

	public String urlencode(String s) {
		return urlencode(s, _outputEncoding);
	}

	public String urlencode(String s, Value encoding) {
		return urlencode(s, encoding.toString());
	}

	/**
	 * Encodes the bytes of s in the given charset. ASCII letters, digits and - _ . * stay, a space
	 * becomes +, and every other byte becomes %XX in upper-case hex. Any exception, including an
	 * unknown charset or null input, yields an empty string.
	 */
	public String urlencode(String s, String encoding) {
		try {
			StringBuilder buff = new StringBuilder(64);
			byte[] b = s.getBytes(encoding);
			for (int i = 0; i < b.length; i++) {
				byte bc = b[i];
				if (bc >= 0x30 && bc <= 0x39
					|| bc >= 0x41 && bc <= 0x5a
					|| bc >= 0x61 && bc <= 0x7a) {
					buff.append((char) bc);
				} else if (bc == '-' || bc == '_' || bc == '.') {
					buff.append((char) bc);
				} else if (bc == '*') {
					buff.append((char) bc);
				} else if (bc == ((byte) ' ')) {
					buff.append('+');
				} else {
					buff.append('%');
					// Bytes above 0x7F are negative in Java, so they fail the ranges above and
					// land here; the mask drops the sign bits. Example: 0xC3 is -61, and (bc &
					// 0xF0) >> 4 is 12, giving %C3.
					int h = (bc & 0xF0) >> 4;
					int l = bc & 0x0F;
					buff.append((char) (h > 9 ? 'A' + h - 10 : '0' + h));
					buff.append((char) (l > 9 ? 'A' + l - 10 : '0' + l));
				}
			}
			return buff.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * URL Encoding with spaces encoded as %20
	 */
	public String urlencode20(String s) {
		String response = urlencode(s);
		// A literal + was already encoded as %2B, so only spaces turn into %20.
		return response.replace("+", "%20");
	}

	/**
	 * Throws NumberFormatException for text that is not a plain int, such as "1.5" or a value
	 * beyond int range.
	 */
	public int strToInt(String s) throws NumberFormatException {
		return Integer.parseInt(s);
	}

	public double strToDouble(String s) throws NumberFormatException {
		return Double.parseDouble(s);
	}

	public boolean isNull(Object o) {
		return (o == null);
	}
	
	/**
	 * @category Velocity
	 * Processes Regular Expression in Velocity Templates. 
	 * The match is case sensitive and replaces all substring of the target string 
	 * that match the regular expression supplied as the first argument. The second 
	 * argument is used to replace the matched regular expression. 
	 * All the meta characters except '\' may appear in both the regular expression 
	 * and replace string. '\' is used as the escape character for the sequences of 
	 * "\n", "\r", "\\" and "\t" and might not be used as the other usages. 
	 * @param s the target string
	 * @param pattern the Regular Expression Pattern String
	 * @param replace the replace string
	 * @return the replaced string
	 */
	public String regexpReplace(String s, String pattern, String replace) {
		return regexpReplace(s, pattern, replace, true, true, true);
	}
	
	public String regexpReplace(String s, String pattern, String replace, boolean caseSensitive) {
		return regexpReplace(s, pattern, replace, caseSensitive, true, true);
	}
	
	public String regexpReplace(String s, String pattern, String replace, boolean caseSensitive, boolean replaceAll) {
		return regexpReplace(s, pattern, replace, caseSensitive, replaceAll, true);
	}
	
	public String regexpReplace(String s, String pattern, String replace, boolean caseSensitive, boolean replaceAll, boolean enableMetaCharacter) {
		// An empty target or an empty pattern returns s unchanged without compiling anything.
		if (StringUtil.isEmpty(s)) return s;
		if (StringUtil.isEmpty(pattern)) return s;
		if( enableMetaCharacter ) {
			pattern = replaceMetaCharacter(pattern);
		}

		int flags = 0;
		if (!caseSensitive) flags |= Pattern.CASE_INSENSITIVE;
		Pattern p = PatternFactory.build(pattern, flags);
		Matcher m = p.matcher(s);
		if( replaceAll ) {
			// replace goes to Matcher as is, so $n refers to a group and a backslash escapes the
			// next character there.
			return m.replaceAll(replace);
		}
		return m.replaceFirst(replace);
	}

	/**
	 * Turns the escapes \\, \n, \r and \t into the actual characters before compiling. Any other
	 * backslash sequence, or a trailing backslash, throws IllegalArgumentException. So a pattern
	 * like \d is rejected, while \\. reaches Pattern as \. and matches a literal dot.
	 */
	private static String replaceMetaCharacter(String s) {
		int len = s.length();
		int idx = s.indexOf('\\');
		if (idx == -1) return s;
		int spos = 0;
		StringBuilder buf = new StringBuilder(len);
		for (; idx != -1; idx = s.indexOf('\\', spos)) {
			buf.append(s.substring(spos, idx));
			if (idx + 1 >= len) {
				throw new IllegalArgumentException("Invalid Meta Character: \\");
			}
			switch (s.charAt(idx + 1)) {
				case '\\' : buf.append('\\'); break;
				case 'n'  : buf.append('\n'); break;
				case 'r'  : buf.append('\r'); break;
				case 't'  : buf.append('\t'); break;
				default   : throw new IllegalArgumentException("Invalid Meta Character: \\"+s.charAt(idx + 1));
			}
			// Skips both the backslash and the escaped character, so the next search starts after
			// them.
			spos = idx + 2;
		}
		buf.append(s.substring(spos));
		return buf.toString();
	}
}
