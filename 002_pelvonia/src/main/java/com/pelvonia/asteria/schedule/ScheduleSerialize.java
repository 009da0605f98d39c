package com.pelvonia.asteria.schedule;

import com.pelvonia.asteria.util.io.ObjectInputStreamForStreamDataObject;

import jakarta.mail.internet.MimeUtility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.Date;
import java.util.TimeZone;

import org.jdom2.Element;

/**
 * Serialize/deserialize utilities for schedule objects.
 */
public class ScheduleSerialize {

	/**
	 * <p>Serialize for generic serializable object.</p>
	 *
	 * @param name	object name.
	 * @param object	object.
	 * @param elem		parent element.
	 */
	public static void serializeSerializable(
			String name, Serializable object, Element elem) {
		if (object == null) {
			writeNullElement(elem, name);
		} else {
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ObjectOutputStream os = new ObjectOutputStream(MimeUtility.encode(bos, "base64"));
				os.writeObject(object);
				os.close();
				Element e = new Element(name);
				elem.addContent(e);
				e.setText(bos.toString());
			} catch (Exception e) {
				throw new IllegalArgumentException(e.getMessage(), e);
			}
		}
	}

	/**
	 * <p>De-serialize for generic serializable object.</p>
	 *
	 * @param element	serialized element.
	 * @return deserialized object. null if object is empty.
	 * @throws IllegalArgumentException in invalid parameter
	 */
	public static Serializable deserializeSerializable(Element element)
	throws IllegalArgumentException {
		if (isNullElement(element)) {
			return null;
		}
		String s = element.getText();
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(s.getBytes());
			ObjectInputStream is = new ObjectInputStreamForStreamDataObject(
							MimeUtility.decode(bis, "base64"));
			Object o = is.readObject();
			return (Serializable)o;
		} catch (Exception e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	/**
	 * <p>Serialize for string value.</p>
	 *
	 * @param name	value name.
	 * @param str		value.
	 * @param elem	parent element.
	 */
	public static void serializeString(String name, String str,
	Element elem) {
		if (str == null) {
			writeNullElement(elem, name);
		} else {
			Element e = new Element(name);
			elem.addContent(e);
			e.setText(str);
		}
	}

	/**
	 * <p>De-serialize for string value.</p>
	 *
	 * @param element	serialized element.
	 * @return deserialized object. null if object is empty.
	 * @throws IllegalArgumentException in invalid parameter
	 */
	public static String deserializeString(Element element)
	throws IllegalArgumentException {
		if (isNullElement(element)) {
			return null;
		} else {
			return element.getText();
		}
	}

	private static SimpleDateFormat _formatdate = null;

	static {
		_formatdate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		_formatdate.setTimeZone(TimeZone.getTimeZone(""));
	}

	/**
	 * <p>Serialize for date value.</p>
	 *
	 * @param name	value name.
	 * @param date	value.
	 * @param elem	parent element.
	 */
	public static void serializeDate(String name, Date date, Element elem) {
		if (date == null) {
			writeNullElement(elem, name);
		} else {
			Element e = new Element(name);
			elem.addContent(e);
			synchronized (_formatdate) {
				e.setText(_formatdate.format(date));
			}
		}
	}

	/**
	 * <p>De-serialize for date value.</p>
	 *
	 * @param element	serialized element.
	 * @return deserialized object. null if object is empty.
	 * @throws IllegalArgumentException in invalid parameter
	 */
	public static Date deserializeDate(Element element)
	throws IllegalArgumentException {
		if (isNullElement(element)) {
			return null;
		} else {
			String s = element.getText();
			synchronized (_formatdate) {
				try {
					return _formatdate.parse(s);
				} catch (ParseException e) {
					throw new IllegalArgumentException("Invalid date format: "+s);
				}
			}
		}
	}

	/**
	 * <p>Serialize for local time value.</p>
	 *
	 * @param name	value name.
	 * @param time	value.
	 * @param elem	parent element.
	 */
	public static void serializeLocalTime(String name, LocalTime time,
	Element elem) {
		if (time == null) {
			writeNullElement(elem, name);
		} else {
			Element e = new Element(name);
			elem.addContent(e);
			DecimalFormat format00 = new DecimalFormat("00");
			String timeStr = new StringBuilder(10).append(format00.format(time.getHour()))
				.append(':').append(format00.format(time.getMinute())).append(':')
				.append(format00.format(time.getSecond())).toString();
			e.setText(timeStr);
		}
	}

	/**
	 * <p>De-serialize for local time value.</p>
	 *
	 * @param element	serialized element.
	 * @return deserialized object. null if object is empty.
	 * @throws IllegalArgumentException in invalid parameter
	 */
	public static LocalTime deserializeLocalTime(Element element)
	throws IllegalArgumentException {
		if (isNullElement(element)) {
			return null;
		}
		String s = element.getText();
		if (s.length()!=8 || s.charAt(2)!=':' || s.charAt(5)!=':') {
			throw new IllegalArgumentException();
		}
		try {
			int hour = Integer.parseInt(s.substring(0, 2));
			int minute = Integer.parseInt(s.substring(3, 5));
			int second = Integer.parseInt(s.substring(6, 8));
			return LocalTime.of(hour, minute, second);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * <p>Serialize for time zone value.</p>
	 *
	 * @param name	value name.
	 * @param timezone	value.
	 * @param elem	parent element.
	 */
	public static void serializeTimeZone(String name, TimeZone timezone,
	Element elem) {
		if (timezone == null) {
			writeNullElement(elem, name);
		} else {
			Element e = new Element(name);
			elem.addContent(e);
			e.setText(timezone.getID());
		}
	}

	/**
	 * <p>De-serialize for TimeZone object.</p>
	 *
	 * @param element	serialized element.
	 * @return deserialized object. null if object is empty.
	 * @throws IllegalArgumentException in invalid parameter
	 */
	public static TimeZone deserializeTimeZone(Element element)
	throws IllegalArgumentException {
		if (isNullElement(element)) {
			return null;
		} else {
			String s = element.getText();
			return TimeZone.getTimeZone(s);
		}
	}

	/**
	 * <p>Serialize boolean object.</p>
	 *
	 * @param name	value name.
	 * @param value	value.
	 * @param elem	parent element.
	 */
	public static void serializeBoolean(String name, boolean value,
	Element elem) {
		Element e = new Element(name);
		elem.addContent(e);
		e.setText(Boolean.valueOf(value).toString());
	}

	/**
	 * <p>De-serialize boolean object.</p>
	 *
	 * @param element	serialized element.
	 * @return deserialized object.
	 * @throws IllegalArgumentException in invalid parameter
	 */
	public static boolean deserializeBoolean(Element element)
	throws IllegalArgumentException {
		String s = element.getText();
		return Boolean.valueOf(s).booleanValue();
	}

	/**
	 * <p>Serialize long object.</p>
	 *
	 * @param name	value name.
	 * @param value	value.
	 * @param elem	parent element.
	 */
	public static void serializeLong(String name, long value,
	Element elem) {
		Element e = new Element(name);
		elem.addContent(e);
		e.setText(Long.toString(value));
	}

	/**
	 * <p>De-serialize long object.</p>
	 *
	 * @param element	serialized element.
	 * @return deserialized object.
	 * @throws IllegalArgumentException in invalid parameter
	 */
	public static long deserializeLong(Element element)
	throws IllegalArgumentException {
		String s = element.getText();
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException();
		}
	}

	private static void writeNullElement(Element elem, String name) {
		Element e = new Element(name);
		elem.addContent(e);
		e.setAttribute("null", "true");
	}

	private static boolean isNullElement(Element elem) {
		String s = elem.getAttributeValue("null");
		return s!=null && s.equals("true");
	}

	/**
	 * Get children character data from a JDOM element.
	 *
	 * @param elem Element with CDATA inside
	 * @return the content of the CDATA section
	 */
	public static String getChildCharacterData(Element elem) {
		return elem.getText();
	}

}
