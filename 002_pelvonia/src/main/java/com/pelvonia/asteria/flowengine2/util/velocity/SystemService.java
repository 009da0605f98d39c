package com.pelvonia.asteria.flowengine2.util.velocity;

import com.pelvonia.asteria.value.Value;

import java.io.IOException;
import java.util.Date;
import java.util.TimeZone;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaderSAX2Factory;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 *  Provides system and utility services to parsed Velocity documents.
 *  Utility functions like, for example, date formatting routines.
 *
 *
 */
public class SystemService extends Formatter {
    /**
     * Shared by every SystemService instance.
     */
    private static LocaleService _localeService = new LocaleService();
    private static TimeZoneService _timezoneService =
        new TimeZoneService();

    /**
     * Charset used by urlencode(String) when no encoding is passed.
     */
    private String _outputEncoding;

    public SystemService(String encoding) {
        _outputEncoding = encoding;
    }

    /**
     *  Gets a system property.
     */
    public String getProperty(String key) {
        return System.getProperty(key);
    }

    /**
     *  Gets a system property.
     */
    public String getProperty(String key, String def) {
        return System.getProperty(key, def);
    }

    /**
     *  Gets the current date.
     */
    public Date getCurrentDate() {
        return new java.util.Date();
    }

    /**
     *  Gets a LocaleService instance.
     */
    public LocaleService getLocale() {
        return _localeService;
    }

    /**
     *  Gets a TimeZoneService instance.
     */
    public TimeZoneService getTimeZone() {
        return _timezoneService;
    }

    /**
     *  Gets a TimeZone instance by name.
     */
    public TimeZone getTimeZone(String name) {
        return _timezoneService.getTimeZone(name);
    }


//	Converts a string to HTML representation by translating and replacing
//  unsuitable characters.
//
    public String escape(String s) {
        // Only these four characters are replaced, and apostrophes pass through unchanged.
        // Example: a<b&"c" becomes a&lt;b&amp;&quot;c&quot;. A null string throws
        // NullPointerException.
        StringBuilder buff = new StringBuilder(s.length());
        for( int i = 0; i < s.length(); i++ ) {
            char c = s.charAt(i);
            switch(c) {
                case '<':
                    buff.append("&lt;");
                    break;
                case '>':
                    buff.append("&gt;");
                    break;
                case '&':
                    buff.append("&amp;");
                    break;
                case '"':
                    buff.append("&quot;");
                    break;

                default:
                    buff.append(c);
            }
        }
        return buff.toString();
    }

    /**
     *  Creates a HTML representation of the given <code>Value</code>
     *  object.
     */
    public String escape(Value v) {
		// Uses strValue(), while convertStringToDocument(Value) and the urlencode overloads use
		// toString().
		return escape(v.strValue());
    }
	
    /**
     * Converts a string to a JDOM Document. It
     * is assumed that the document is well-formed.
     */
    public Document convertStringToDocument(Value v) {
		return convertStringToDocument(v.toString());
    }

    /**
     * Converts a string to a JDOM Document. It
     * is assumed that the document is well-formed.
     * Returns <code>null</code> if the string cannot be parsed.
     */
    public Document convertStringToDocument(String s) {
        // Any IO or parse error yields null. convertDomToString and outputXML turn a null document
        // into "".
        try {
            java.io.StringReader sr = new java.io.StringReader(s);
            // A non-validating Xerces reader is named explicitly, and the apache.org feature set
            // below is specific to Xerces.
            SAXBuilder builder =
                new SAXBuilder(
                    new XMLReaderSAX2Factory(
                        false, "org.apache.xerces.parsers.SAXParser"));
            // Do not resolve external entities or DTDs
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            return builder.build(sr);
        }
        catch (IOException e) {
            return null;
        }
        catch (JDOMException e) {
            return null;
        }
    }

    /**
     * Converts a jdom document to a String with indent.
     *
     */
    public String convertDomToString(Document doc) {
        if ( doc == null )
            return "";
        // Raw format keeps text whitespace as it is. Only the indent (two spaces) and CRLF line
        // breaks are added.
        Format format = Format.getRawFormat();
        format.setIndent("  ");
        format.setLineSeparator("\r\n");
        return new XMLOutputter(format).outputString(doc);
    }

    /**
     * Converts a Jdom element to a String with indent.
     *
     */
    public String convertDomToString(Element elem) {
        if ( elem == null )
            return "";
        Format format = Format.getRawFormat();
        format.setIndent("  ");
        format.setLineSeparator("\r\n");
        return new XMLOutputter(format).outputString(elem);
    }

    /**
     *  Converts a <code>Document</code> to a string.
     *  
     */
    public String outputXML(Document doc) {
		return outputXML(doc, false);
	}

    /**
     *  Converts a <code>Document</code> to a string with the specified
     *  indentation.
     */
    public String outputXML(Document doc, boolean indent) {
        if ( doc == null )
            return "";
        // Without indent the raw format is used unchanged. With indent, tabs and CRLF line breaks
        // are added. This differs from convertDomToString, which indents with two spaces.
        Format format = Format.getRawFormat();
        if ( indent ) {
            format.setIndent("\t");
            format.setLineSeparator("\r\n");
        }
        return new XMLOutputter(format).outputString(doc);
    }

    /**
     *  Converts an <code>Element</code> to a string.
     */
    public String outputXML(Element elem) {
		return outputXML(elem, false);
	}

    /**
     *  Converts an <code>Element</code> to a string with the specified
     *  indentation.
     */
    public String outputXML(Element elem, boolean indent) {
        if ( elem == null )
            return "";
        Format format = Format.getRawFormat();
        if ( indent ) {
            format.setIndent("\t");
            format.setLineSeparator("\r\n");
        }
        return new XMLOutputter(format).outputString(elem);
    }

    /**
     *  Converts a string to a URL encoded string.
     */
    public String urlencode(Value val) {
        return urlencode(val.toString());
    }


    /**
     *  Converts a string to a URL encoded string with the passed
     *  character encoding.
     */
    public String urlencode(Value val, Value encoding) {
        return urlencode(val.toString(), encoding.toString());
    }

    /**
     *  Converts a string to a URL encoded string with the passed
     *  character encoding.
     */
    public String urlencode(Value val, String encoding) {
        return urlencode(val.toString(), encoding);
    }

    /**
     *  Converts a string to a URL encoded string.
     */
    public String urlencode(String content) {
        // Encodes with the charset given at construction.
        return urlencode(content, _outputEncoding);
    }

    /**
     *  Converts a string to a URL encoded string with the passed
     *  character encoding.
     */
    public String urlencode(String content, Value encoding) {
        return urlencode(content, encoding.toString());
    }

    /**
     *  Converts a string to a URL encoded string with the passed
     *  character encoding.
     */
    public String urlencode(String content, String encoding) {
        // Form-style encoding of each byte in the given charset. Letters, digits and - _ . * are
        // kept, space becomes '+', and every other byte becomes %XX in uppercase hex. Example in
        // UTF-8: "a b/é" becomes "a+b%2F%C3%A9".
        try {
            StringBuilder buff = new StringBuilder(64);
            byte[] b = content.getBytes(encoding);
            for( int i = 0; i < b.length; i++ ) {
                byte bc = b[i];
                // Bytes are signed, so non-ASCII bytes are negative and never match these ASCII
                // ranges.
                if ( (bc >= '0' && bc <= '9') ||
                    (bc >= 'A' && bc <= 'Z') ||
                    (bc >= 'a' && bc <= 'z') ||
                    bc == '-' ||
                    bc == '_' ||
                    bc == '.' ||
                    bc == '*' ) {
                    buff.append((char)bc);
                }
                else if ( bc == ' ' ) {
                    buff.append('+');
                }
                else {
                    buff.append('%');
                    // The mask drops the sign extension of a negative byte. Example: 0xC3 (-61)
                    // gives h=12, shown as 'C', and l=3.
                    int h = (bc & 0xf0) >> 4;
                    int l = bc & 0xf;
                    buff.append((char)((h > 9) ? ('A' + h - 10) : '0' + h));
                    buff.append((char)((l > 9) ? ('A' + l - 10) : '0' + l));
                }
            }
            return buff.toString();
        }
        catch(Exception e) {
            // An unsupported encoding, or a null content or encoding, returns "" instead of
            // throwing.
            return "";
        }
    }

    /**
     *  Convert a string to an int.
     *
     *  @throws NumberFormatException
     */
    public int strToInt(String s) throws NumberFormatException {
        // Null or non-numeric input throws, with no default value.
        return Integer.parseInt(s);
    }

    /**
     *  Convert a string to a double.
     *
     *  @throws NumberFormatException
     */
    public double strToDouble(String s) throws NumberFormatException {
        return Double.parseDouble(s);
    }
}
