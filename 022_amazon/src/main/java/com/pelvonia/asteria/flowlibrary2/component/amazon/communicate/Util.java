/*
 * Static helpers for AWS components: a fixed-pattern date formatter, base64 conversion between
 * bytes and text through Encoder, and building an AccessInformation from Properties keyed by
 * AWSConnectionEntry's property names.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.communicate;

import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.flowlibrary2.component.amazon.AccessInformation;
import com.pelvonia.asteria.flowlibrary2.component.amazon.connection.AWSConnectionEntry;
import com.pelvonia.asteria.util.mime.Encoder;

import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

public class Util {

	public static String formatDate(Date date){
		if(date == null){
			return "null";
		}
		// The LONG instance only supplies a US-locale SimpleDateFormat, because applyPattern
		// replaces its style; the result has no zone and uses the JVM default time zone.
		SimpleDateFormat fmt = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.LONG ,Locale.US);
		fmt.applyPattern("yyyy-MM-dd'T'HH:mm:ss");
		return fmt.format(date);
	}
	
	public static String encode(byte[] data) throws UnsupportedEncodingException{
		// The base64 bytes from Encoder are read as UTF-8 to give the string form.
		return new String(Encoder.encode(data, "base64"), "utf-8");
	}

	public static byte[] decode(String data) throws UnsupportedEncodingException{
		// Reverses encode: the UTF-8 bytes of the text are base64-decoded.
		return Encoder.decode(data.getBytes("utf-8"), "base64");
	}

	public static final AccessInformation parse(Reader reader) throws IOException, ConnectionException{
		Properties p = new Properties();
		p.load(reader);
		return parse(p);
	}

	/**
	 * Missing timeouts become 0 and a missing durationSeconds becomes 3600; a non-numeric value
	 * throws NumberFormatException instead of ConnectionException.
	 */
	public static final AccessInformation parse(Properties props) throws ConnectionException{
		
		String strTimeout = props.getProperty(AWSConnectionEntry.PROP_TIMEOUT, null);
		int timeout = strTimeout == null ? 0 : Integer.parseInt(strTimeout);

		String strRequestTimeout = props.getProperty(AWSConnectionEntry.PROP_REQUEST_TIMEOUT, null);
		int requestTimeout = strRequestTimeout == null ? 0 : Integer.parseInt(strRequestTimeout);

		String strDurationSeconds = props.getProperty(AWSConnectionEntry.PROP_DURATION_SECONDS, null);
		int durationSecoonds = strDurationSeconds == null ? 3600 : Integer.parseInt(strDurationSeconds);

		// useProxy is true only for "true" in any letter case, so a missing value gives false; a
		// missing access key, secret key or role ARN is passed as null.
		return new AccessInformation(
				props.getProperty(AWSConnectionEntry.PROP_ACCESS_KEY), 
				props.getProperty(AWSConnectionEntry.PROP_SECRET_KEY), 
				timeout,
				requestTimeout,
				props.getProperty(AWSConnectionEntry.PROP_PROTOCOL, null), 
				Boolean.TRUE.toString().equalsIgnoreCase(props.getProperty(AWSConnectionEntry.PROP_USE_PROXY, null)), 
				props.getProperty(AWSConnectionEntry.PROP_REGION, null),
				props.getProperty(AWSConnectionEntry.PROP_ASSUMEROLE_ARN),
				durationSecoonds
				);
	}
}
