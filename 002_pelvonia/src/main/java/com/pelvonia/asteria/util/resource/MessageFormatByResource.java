/*
 * Resolves message codes through a ResourceBundle whose keys are the decimal code strings, and
 * fills in up to three arguments through MessageUtil.appendMessage. Most overloads pass null for
 * the missing arguments and end in a four-argument method. getFormatString and getMessage return
 * the message without a header. getFormatMessage and format put a header of prefix, severity
 * letter and zero-padded code in front of it. The prefix and bundle are set once in the
 * constructor and are read by every call.
 */
package com.pelvonia.asteria.util.resource;

import java.util.ResourceBundle;

@SuppressWarnings("javadoc")
public class MessageFormatByResource implements MessageFormat {
	
	private ResourceBundle _resource = null;
	private String _prefix = null;

	public MessageFormatByResource(String prefix, ResourceBundle resource) {
		_prefix = prefix;
		_resource = resource;
	}

	public String getFormatString(int code) {
		return getFormatString(code, null, null, null);
	}

	public String getFormatString(int code, Object arg1) {
		return getFormatString(code, arg1, null, null);
	}

	public String getFormatString(int code, Object arg1, Object arg2) {
		return getFormatString(code, arg1, arg2, null);
	}

	public String getFormatString(int code, Object arg1, Object arg2, Object arg3) {
		StringBuilder buf = new StringBuilder(100);
		appendMessage(buf, code, arg1, arg2, arg3);
		return buf.toString();
	}

	public String getFormatMessage(int code) {
		return getFormatMessage(code, null, null, null);
	}

	public String getFormatMessage(int code, Object arg1) {
		return getFormatMessage(code, arg1, null, null);
	}

	public String getFormatMessage(int code, Object arg1, Object arg2) {
		return getFormatMessage(code, arg1, arg2, null);
	}

	public String getFormatMessage(int code, Object arg1, Object arg2, Object arg3) {
		StringBuilder buf = new StringBuilder(100);
		appendHeader(buf, code);
		appendMessage(buf, code, arg1, arg2, arg3);
		return buf.toString();
	}
	
	/**
	 * Unlike its overloads, this returns the bundle text directly and does not pass it through
	 * MessageUtil.appendMessage.
	 */
	public String getMessage(int code) {
		return _resource.getString(Integer.toString(code));
	}
	
	public String getMessage(int code, Object arg1) {
		return getMessage(code, arg1, null, null);
	}
	
	public String getMessage(int code, Object arg1, Object arg2) {
		return getMessage(code, arg1, arg2, null);
	}
	
	public String getMessage(int code, Object arg1, Object arg2, Object arg3) {
		StringBuilder buf = new StringBuilder(100);
		appendMessage(buf, code, arg1, arg2, arg3);
		return buf.toString();
	}

	public String format(int code) {
		return format(code, null, null, null);
	}

	public String format(int code, Object arg1) {
		return format(code, arg1, null, null);
	}

	public String format(int code, Object arg1, Object arg2) {
		return format(code, arg1, arg2, null);
	}

	public String format(int code, Object arg1, Object arg2, Object arg3) {
		StringBuilder buf = new StringBuilder(100);
		appendHeader(buf, code);
		appendMessage(buf, code, arg1, arg2, arg3);
		return buf.toString();
	}

	protected void appendMessage(StringBuilder buf, int code, Object arg1, Object arg2, Object arg3) {
		// A code with no bundle entry makes getString throw MissingResourceException; for example,
		// code 42 looks up the key "42".
		String message = _resource.getString(Integer.toString(code));
		MessageUtil.appendMessage(buf, message, arg1, arg2, arg3);
	}

	/**
	 * Writes prefix, severity letter and code, for example "APP_W_1500: " for prefix APP and code
	 * 1500, or "APP_I_0007: " for code 7.
	 */
	protected void appendHeader(StringBuilder buf, int code) {
		buf.append(_prefix).append('_');
		if ( code < 1000 )
			buf.append('I');
		else if ( code < 2000 )
			buf.append('W');
		else if ( code < 9000 )
			buf.append('E');
		else
			buf.append('F');
		buf.append('_');
		// Only codes below 1000 are padded to four digits. Codes of 10000 or more print all their
		// digits, and a negative code such as -5 gives "000-5".
		if ( code < 10 )
			buf.append("000");
		else if ( code < 100 )
			buf.append("00");
		else if ( code < 1000 )
			buf.append('0');
		buf.append(Integer.toString(code)).append(": ");
	}
}
