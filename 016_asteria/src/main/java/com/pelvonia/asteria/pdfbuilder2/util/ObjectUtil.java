package com.pelvonia.asteria.pdfbuilder2.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import javax.swing.ImageIcon;

/**
 * Decodes files held in a layout as Base64 text.
 */
public class ObjectUtil {

	private ObjectUtil() {
	}

	/**
	 * Decodes Base64 text; line breaks and other non-alphabet characters in it are skipped. Null
	 * or empty text gives an empty stream.
	 * @param data the Base64 text
	 * @return a stream holding the decoded bytes
	 */
	public static ByteArrayOutputStream getFileDataFromBASE64(String data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (data == null || data.length() == 0) {
			return out;
		}
		try {
			out.write(Base64.getMimeDecoder().decode(data));
		} catch (IOException e) {
			// a ByteArrayOutputStream does not throw
		}
		return out;
	}

	/**
	 * Decodes Base64 image data into an icon; null when there is no data.
	 * @param data the Base64 text of an image file
	 * @return the icon, or null
	 */
	public static ImageIcon getImageIconFromBASE64(String data) {
		byte[] bytes = getFileDataFromBASE64(data).toByteArray();
		if (bytes.length == 0) {
			return null;
		}
		return new ImageIcon(bytes);
	}
}
