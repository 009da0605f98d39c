/*
 * Static helpers for the AWS components: date formatting, Base64 text conversion through the mime
 * Encoder, reading an S3 object's content into a byte array, and building an AccessInformation
 * from connection properties. parse reads keys named by AWSConnectionEntry and applies defaults to
 * unset numeric values.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.communicate;

import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3Object;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.flowlibrary2.component.amazon.AccessInformation;
import com.pelvonia.asteria.flowlibrary2.component.amazon.connection.AWSConnectionEntry;
import com.pelvonia.asteria.util.mime.Encoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

public class Util {
	
	
	public static String formatDate(Date date) {
		if (date == null) {
			// A null date gives the literal text "null" instead of throwing.
			return "null";
		}
		
		// Locale.US with an explicit pattern gives a local timestamp without time zone or
		// milliseconds, in the JVM's default time zone.
		SimpleDateFormat fmt = (SimpleDateFormat)DateFormat.getDateInstance(
				DateFormat.LONG, Locale.US);
		
		fmt.applyPattern("yyyy-MM-dd'T'HH:mm:ss");
		
		return fmt.format(date);
	}
	
	
	public static String encode(byte[] data)
	throws UnsupportedEncodingException {
		// Base64 output is ASCII, so decoding it as UTF-8 keeps the same characters.
		return new String(Encoder.encode(data, "base64"), "utf-8");
	}
	
	
	public static byte[] decode(String data)
	throws UnsupportedEncodingException {
		return Encoder.decode(data.getBytes("utf-8"), "base64");
	}	
	
	
	public static byte[] toByteArray(S3Object object)
	throws IOException {
		InputStream in = null;
		try {
			ObjectMetadata meta = object.getObjectMetadata();
			ByteArrayOutputStream out = null;
			// The buffer is presized to the metadata's content length when metadata exists,
			// otherwise to 2048 bytes; content is copied in 2048-byte reads until end of stream,
			// and the stream is closed in finally.
			if (meta == null) {
				out = new ByteArrayOutputStream(2048);
			} else {
				out = new ByteArrayOutputStream((int)meta.getContentLength());
			}
			
			in = object.getObjectContent();
			byte[] data = new byte[2048];
			int len;
			while((len = in.read(data)) != -1) {
				out.write(data, 0, len);
			}
			return out.toByteArray();
			
		} finally {
			if (in != null) {
				in.close();
			}			
		}
	}

	public static final AccessInformation parse(Reader reader) throws IOException, ConnectionException{
		Properties p = new Properties();
		p.load(reader);
		return parse(p);
	}

	public static final AccessInformation parse(Properties props) throws ConnectionException{
		
		String strTimeout = props.getProperty(AWSConnectionEntry.PROP_TIMEOUT, null);
		// Unset timeout and request timeout mean 0 and an unset duration means 3600; any
		// non-numeric value throws NumberFormatException.
		int timeout = strTimeout == null ? 0 : Integer.parseInt(strTimeout);

		String strRequestTimeout = props.getProperty(AWSConnectionEntry.PROP_REQUEST_TIMEOUT, null);
		int requestTimeout = strRequestTimeout == null ? 0 : Integer.parseInt(strRequestTimeout);

		String strDurationSeconds = props.getProperty(AWSConnectionEntry.PROP_DURATION_SECONDS, null);
		int durationSecoonds = strDurationSeconds == null ? 3600 : Integer.parseInt(strDurationSeconds);

		// The proxy flag is true only for a case-insensitive "true"; protocol, region and the
		// PROP_ASSUMEROLE_ARN value are passed through as raw strings, possibly null.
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
