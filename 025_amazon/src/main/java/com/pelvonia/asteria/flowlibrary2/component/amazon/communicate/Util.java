package com.pelvonia.asteria.flowlibrary2.component.amazon.communicate;

import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3Object;
import com.pelvonia.asteria.util.mime.Encoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Util {
	
	
	/**
	 * Returns "null" for null. The pattern has no zone, so the default time zone applies.
	 * Locale.US keeps the digits ASCII. A new formatter is made per call because SimpleDateFormat
	 * keeps state.
	 */
	public static String formatDate(Date date) {
		if (date == null) {
			return "null";
		}
		
		SimpleDateFormat fmt = (SimpleDateFormat)DateFormat.getDateInstance(
				DateFormat.LONG, Locale.US);
		
		fmt.applyPattern("yyyy-MM-dd'T'HH:mm:ss");
		
		return fmt.format(date);
	}
	
	
	public static String encode(byte[] data)
	throws UnsupportedEncodingException {
		return new String(Encoder.encode(data, "base64"), "utf-8");
	}
	
	
	public static byte[] decode(String data)
	throws UnsupportedEncodingException {
		return Encoder.decode(data.getBytes("utf-8"), "base64");
	}	
	
	
	/**
	 * Reads the whole object into memory. The content length only sizes the initial buffer, and
	 * the stream is closed even when reading fails.
	 */
	public static byte[] toByteArray(S3Object object)
	throws IOException {
		InputStream in = null;
		try {
			ObjectMetadata meta = object.getObjectMetadata();
			ByteArrayOutputStream out = null;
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
}
