/*
 * Builds message strings for integer codes by using the code's decimal text as a key into a
 * ResourceBundle, then substituting up to three arguments through MessageUtil. The format variants
 * put a header of the form prefix_severity_code before the text, and the getMessage variants leave
 * it out. The shorter overloads pass nulls to the four-argument versions, which fill a fresh
 * StringBuilder through appendHeader and appendMessage. getCodeByReflection maps a field name on
 * the runtime class to its int value.
 */
package com.pelvonia.asteria.mc.webapi.resource;

import com.pelvonia.asteria.flowengine2.resource.MessageFormat;

import java.lang.reflect.Field;
import java.util.ResourceBundle;

public class MessageFormatByResource implements MessageFormat {

//##########################################################################
// Definitions

	protected static String RESOURCE_PACKAGE = "com.pelvonia.asteria.mc.webapi.resource.";

	
//##########################################################################
// Variables

	private ResourceBundle _resource = null;

	private String _prefix;


//##########################################################################
// Constructors

	public MessageFormatByResource(String prefix, ResourceBundle resource) {
		_resource = resource;
		_prefix = prefix;
	}


//##########################################################################
// Public functions

	/**
	 * Get a message without variables.
	 */
	@Override
	public String getMessage(int code) {
		return getMessage(code, null, null, null);
	}

	/**
	 * Get a message with one variable.
	 */
	@Override
	public String getMessage(int code, Object arg1) {
		return getMessage(code, arg1, null, null);
	}

	/**
	 * Get a message with two variables.
	 */
	@Override
	public String getMessage(int code, Object arg1, Object arg2) {
		return getMessage(code, arg1, arg2, null);
	}

	/**
	 * Get a message with three variables.
	 */
	@Override
	public String getMessage(int code, Object arg1, Object arg2, Object arg3) {
		StringBuilder buf = new StringBuilder(100);
		appendMessage(buf, code, arg1, arg2, arg3);
		return buf.toString();
	}

	/**
	 * Get message header. "HozonInfo_I_0390: "
	 */
	public String getHeader(int code) {
		StringBuilder buf = new StringBuilder(20);
		appendHeader(buf, code);
		return buf.toString();
	}


	@Override
	public String format(int code) {
		return format(code, null, null, null);
	}

	@Override
	public String format(int code, Object arg1) {
		return format(code, arg1, null, null);
	}

	@Override
	public String format(int code, Object arg1, Object arg2) {
		return format(code, arg1, arg2, null);
	}

	@Override
	public String format(int code, Object arg1, Object arg2, Object arg3) {
		StringBuilder buf = new StringBuilder(100);
		appendHeader(buf, code);
		appendMessage(buf, code, arg1, arg2, arg3);
		return buf.toString();
	}

	protected void appendHeader(StringBuilder buf, int code) {
		// "HozonElecDict_x_0000: "
		buf.append(_prefix).append('_');
		// The severity letter comes from the code's range: below 1000 gives I, below 2000 gives W,
		// below 9000 gives E, and anything else gives F. For example, 1500 gives W and 9500 gives
		// F, while negative codes fall into I.
		if (code < 1000) {
			buf.append('I');
		} else if (code < 2000) {
			buf.append('W');
		} else if (code < 9000) {
			buf.append('E');
		} else {
			buf.append('F');
		}
		buf.append('_');

		// Zero-pads to four digits, so 7 becomes "0007" and 42 becomes "0042". Codes of 1000 or
		// more are appended as they are, so 12345 stays five digits. With prefix "App" and code
		// 42, the header is "App_I_0042: ".
		if (code < 10) {
			buf.append("000");
		} else if (code < 100) {
			buf.append("00");
		} else if (code < 1000) {
			buf.append('0');
		}

		buf.append(Integer.toString(code)).append(": ");
	}

	protected void appendMessage(StringBuilder buf, int code, Object arg1, Object arg2, Object arg3) {
		// The bundle key is the plain decimal code without padding, so code 42 looks up "42".
		// ResourceBundle.getString throws MissingResourceException when the key is absent.
		String message = _resource.getString(Integer.toString(code));
		MessageUtil.appendMessage(buf, message, arg1, arg2, arg3);
	}

//##########################################################################
// Reflection

	/**
	 * Look up a message code by its field name; -1 if not found.
	 * @param name "MESSAGE_NAME"
	 */
	public int getCodeByReflection(String name) {
		// -1 is returned when the field is absent or cannot be read as an int. getDeclaredField
		// only sees fields declared directly on the runtime class, not those inherited from
		// superclasses.
		int code = -1;
		try {
			Field f = getClass().getDeclaredField(name);
			code = f.getInt(this);
		} catch (IllegalArgumentException ex) {
		} catch (IllegalAccessException ex) {
		} catch (NoSuchFieldException ex) {
		}

		return code;
	}
	
}
