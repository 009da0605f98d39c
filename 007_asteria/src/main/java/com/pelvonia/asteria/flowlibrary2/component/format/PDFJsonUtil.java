/*
 * Converts stream data into JSON text and JSON objects into a DOM document. convertStreamToJson
 * picks a builder by stream type: records, a parameter list or an XML document handed to
 * JSONWriter, each optionally wrapped as callback(...). It then wraps the string in a new text
 * stream set to UTF-8. convertJsonToXml goes the other way, with createElementList and
 * createElement recursing through nested objects. Keys listed in _attrNames become attributes,
 * "content" becomes text, and each array item becomes its own sibling element. The only shared
 * state is the static attribute-name list.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowlibrary2.stream.Field;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataParameterList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataXML;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryText;
import com.pelvonia.asteria.flowlibrary2.stream.util.JsonConvertException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.pelvonia.asteria.util.mime.Encoder;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.JSONWriter;
import com.pelvonia.asteria.value.Value;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PDFJsonUtil {
	/**
	 * Used as the wrapper key when an array item is itself an array, so nested arrays become child
	 * elements of this name.
	 */
	public static final String ARRAY_ELEMENT_NAME = "array";

	private static final String DEFAULT_ENCODING = "utf-8"; // 인코딩 고정.
	private static final String BINARY_ENCODE_ALGORITHM = "base64"; // 바이너리값에 대한 원칙 인코딩 고정.
	/**
	 * Keys found here become attributes of the enclosing element instead of child elements; the
	 * match is exact and case-sensitive, so "Repeat" matches but "repeat" does not.
	 */
	private static final List<String> _attrNames;
	static {
		_attrNames = Arrays.asList("version", "confdir", "filename", "annotations", "contents", "copy", "print", "fillinform", "accessibility",
				"assemble", "printquality", "ownerpass", "userpass", "strength", "zoomToFit", "area", "fontsize", "font", "hcenter", "vcenter",
				"fmargin", "hmargin", "rightspace", "leftspace", "underspace", "upperspace", "yscale", "xscale", "layout", "size", "name", "height",
				"width", "y", "x", "file", "path", "valign", "position", "pensize", "ystart", "yend", "xstart", "xend", "type", "Repeat");
	}

	public static StreamDataObject convertStreamToJson(StreamDataObject stream, boolean indent, String recordObjectName, boolean ignoreNsPrefix,
			String callback) throws JsonConvertException, StreamException {
		// Same conversion with the root element of XML input kept.
		return convertStreamToJson(stream, indent, recordObjectName, ignoreNsPrefix, false, callback);
	}

	public static StreamDataObject convertStreamToJson(StreamDataObject stream, boolean indent, String recordObjectName, boolean ignoreNsPrefix,
			boolean omitRootElement, String callback) throws JsonConvertException, StreamException {
		String jsonStr = null;
		// Types 1, 2, 4 and 128 are rejected with JsonConvertException code 1, and any type not
		// listed throws IllegalStateException.
		switch (stream.getType()) {
		case 1:
		case 2:
		case 4:
		case 128:
			throw new JsonConvertException(1);
		case 8:
			jsonStr = convertParameterListToJson((StreamDataParameterList) stream, indent, callback);
			break;
		case 16:
		case 32:
		case 64:
			jsonStr = convertRecordToJson(stream, recordObjectName, indent, callback);
			break;
		case 256:
			jsonStr = convertXMLToJson((StreamDataXML) stream, indent, ignoreNsPrefix, omitRootElement, callback);
			break;
		default:
			throw new IllegalStateException();
		}
		StreamFactory factory = StreamFactory.getInstance(2);
		try {
			// A CompileException here is only printed, and the stream is still created with
			// whatever encoding the factory then holds.
			factory.addProperty("Encoding", "utf-8");
		} catch (CompileException e) {
			e.printStackTrace();
		}
		// The cast relies on factory instance 2 being a StreamFactoryText.
		return ((StreamFactoryText) factory).create(jsonStr);
	}

	/**
	 * With recordObjectName "rows", callback "cb" and no records, the result is cb({"rows":[]});
	 * with a null name the records form a bare array.
	 */
	private static String convertRecordToJson(StreamDataObject stream, String recordObjectName, boolean indent, String callback) throws StreamException {
		com.pelvonia.asteria.flowlibrary2.stream.Record rec = stream.getRecord();
		try {
			StringBuilder buf = new StringBuilder();
			if (callback != null)
				buf.append(callback).append("(");
			if (recordObjectName == null)
				buf.append("[");
			else
				buf.append("{").append(toQuatedJsonString(recordObjectName)).append(":[");
			if (rec != null) {
				FieldDefinition fd = stream.getFieldDefinition();
				int len = fd.getFieldCount();
				boolean bFirst = true;
				// Records are followed through nextRecord until null, each written as one object
				// whose keys are the field definition's names in index order.
				while (rec != null) {
					if (!bFirst)
						buf.append(",");
					if (indent)
						buf.append("\n\t");
					buf.append("{");
					for (int i = 0; i < len; i++) {
						if (i != 0)
							buf.append(",");
						if (indent)
							buf.append("\n\t\t");
						Field f = fd.getField(i);
						buf.append(toQuatedJsonString(f.getName())).append(":").append(toJsonValue(rec.getValue(i)));
					}
					if (indent)
						buf.append("\n\t");
					buf.append("}");
					rec = rec.nextRecord();
					bFirst = false;
				}
				if (indent)
					buf.append("\n");
			}
			buf.append((recordObjectName == null ? "]" : "]}"));
			if (callback != null)
				buf.append(")");
			return buf.toString();
		} finally {
			// After a full loop rec is null, so this only closes the record that was current when
			// an exception stopped the walk.
			if (rec != null)
				rec.closeResources();
		}
	}

	/**
	 * Array fields are written as JSON arrays of all their values, other fields as one value; with
	 * zero fields the result is "{}", or "{\n\t\n}" when indenting.
	 */
	private static String convertParameterListToJson(StreamDataParameterList stream, boolean indent, String callback) {
		StringBuilder buf = new StringBuilder();
		if (callback != null)
			buf.append(callback).append("(");
		buf.append("{");
		if (indent)
			buf.append("\n\t");
		FieldDefinition fd = stream.getFieldDefinition();
		int len = fd.getFieldCount();
		for (int i = 0; i < len; i++) {
			if (i != 0) {
				buf.append(",");
				if (indent)
					buf.append("\n\t");
			}
			Field f = fd.getField(i);
			boolean bArray = f.isArray();
			buf.append(toQuatedJsonString(f.getName())).append(":");
			if (bArray) {
				Value[] values = stream.getValueArray(i);
				buf.append("[");
				for (int j = 0; j < values.length; j++) {
					if (j != 0)
						buf.append(",");
					buf.append(toJsonValue(values[j]));
				}
				buf.append("]");
			} else
				buf.append(toJsonValue(stream.getValue(i)));
		}
		if (indent)
			buf.append("\n");
		buf.append("}");
		if (callback != null)
			buf.append(")");
		return buf.toString();
	}

	private static String convertXMLToJson(StreamDataXML stream, boolean indent, boolean ignoreNsPrefix, boolean omitRootElement, String callback)
			throws StreamException {
		StringWriter sw = new StringWriter();
		try {
			if (callback != null)
				sw.write(callback + "(");
			JSONWriter jw = new JSONWriter(sw);
			jw.setIndent(indent);
			jw.setIgnorePrefix(ignoreNsPrefix);
			jw.setOmitRootElement(omitRootElement);
			jw.write(stream.getDocument());
			if (callback != null)
				sw.write(")");
			// An IOException is only printed, and whatever text was written before it is still
			// returned.
			sw.close();
		} catch (IOException e) {
			/* no append IO */
			e.printStackTrace();
		}
		return sw.toString();
	}

	private static String toJsonValue(Value v) {
		// Null values are handled before the type switch, so getType is never consulted for them.
		if (v.isNull())
			return "null";
		// Type indices 1 to 4 are written unquoted from strValue, 5 and 6 as quoted strings, 7 as
		// quoted base64 of the bytes, and any other index throws.
		switch (v.getType().getIndex()) {
		case 5:
		case 6:
			return toQuatedJsonString(v.strValue());
		case 7:
			return toQuatedJsonString(new String(Encoder.encode(v.byteValue(), BINARY_ENCODE_ALGORITHM)));
		case 1:
		case 2:
		case 3:
		case 4:
			return v.strValue();
		default:
			throw new IllegalArgumentException("Invalid value type : " + v.getType());
		}
	}

	private static String toQuatedJsonString(String str) {
		StringBuilder buf = new StringBuilder().append("\"");
		final int len = str.length();
		for (int i = 0; i < len; i++) {
			final char c = str.charAt(i);

			switch (c) {
			case '"':
				buf.append("\\\"");
				continue;
			case '\\':
				buf.append("\\\\");
				continue;
			case '\b':
				buf.append("\\b");
				continue;
			case '\f':
				buf.append("\\f");
				continue;
			case '\n':
				buf.append("\\n");
				continue;
			case '\r':
				buf.append("\\r");
				continue;
			case '\t':
				buf.append("\\t");
				continue;
			default:
				// control characters are written as unicode escapes
				if (c < ' ' || ('\u007F' <= c && c <= '\u009F')) {
					buf.append(String.format("\\u%04X", (int) c));
					continue;
				}
				if (Character.isHighSurrogate(c) || Character.isLowSurrogate(c)) {
					buf.append(String.format("\\u%04X", (int) c));
				} else {
					buf.append(c);
				}
			}
		}
		buf.append("\"");
		return buf.toString();
	}

	/**
	 * Converts a JSON object with a single root key to an XML document.
	 * 
	 * @param jsonObject the JSON object to convert
	 * @return the converted document
	 * @throws JsonConvertException if the object does not have exactly one key or cannot be read
	 */
	public static Document convertJsonToXml(JSONObject jsonObject) throws JsonConvertException {
		try {
			// getNames gives null for an object without keys, reported as code 5.
			String[] keys = JSONObject.getNames(jsonObject);
			if (keys == null)
				throw new JsonConvertException(5);
			if (keys.length != 1)
				throw new JsonConvertException(4);
			
			final Document doc = DOMUtil.newInstance().createDocument();
			List<Node> list = createElementList(doc, jsonObject);
			// An array under the key gives one element per item: none leaves no root (error 5),
			// several would need several roots (error 4).
			if (list.size() != 1)
				throw new JsonConvertException(list.isEmpty() ? 5 : 4);
			doc.appendChild(list.get(0));
			return doc;
		} catch (JSONException e) {
			throw new JsonConvertException(3, e);
		}
	}

	private static List<Node> createElementList(final Document owner, final JSONObject jsonObject) throws JSONException, JsonConvertException {
		final List<Node> list = new ArrayList<Node>();
		final String[] keys = JSONObject.getNames(jsonObject);
		if (keys != null) {
			for (String key : keys) {
				// A JSON null becomes Java null, which later yields an empty attribute, empty text
				// or an element with no content.
				final Object value = jsonObject.isNull(key) ? null : jsonObject.get(key);
				// For example {"a":[[1,2]]}: the inner array is wrapped under ARRAY_ELEMENT_NAME,
				// giving <a><array>1</array><array>2</array></a>.
				if (value instanceof JSONArray) {
					final JSONArray array = (JSONArray) value;
					final int n = array.length();
					for (int i = 0; i < n; i++) {
						final Object arrayValue = array.get(i);
						if (arrayValue instanceof JSONArray) {
							list.add(createElement(owner, key, new JSONObject().put(ARRAY_ELEMENT_NAME, arrayValue)));
						} else {
							list.add(createElement(owner, key, arrayValue));
						}
					}
				} else {
					// Only a non-array value under the key "content" becomes a text node; an array
					// under that key still yields elements named "content".
					if (key.equals("content"))
						list.add(owner.createTextNode(value == null ? "" : value.toString()));
					else {
						if (_attrNames.contains(key))
							list.add(createAttr(owner, key, value));
						else
							list.add(createElement(owner, key, value));
					}
				}
			}
		}
		return list;
	}

	private static Node createAttr(Document owner, String key, Object value) throws DOMException, JSONException, JsonConvertException {
		final Attr attr = owner.createAttributeNS(null, key);
		attr.setValue(value == null ? "" : value.toString());
		return attr;
	}

	private static Node createElement(Document owner, String key, Object value) throws DOMException, JSONException, JsonConvertException {
		final Element newElement = owner.createElementNS(null, toElementName(key));
		if (value != null) {
			if (value instanceof String) {
				DOMUtil.setChildText(newElement, (String) value);
			} else if (value instanceof Number) {
				DOMUtil.setChildText(newElement, ((Number) value).toString());
			} else if (value instanceof Boolean) {
				DOMUtil.setChildText(newElement, ((Boolean) value).toString());
			} else if (value instanceof JSONObject) {
				final JSONObject jsonObject = (JSONObject) value;
				final List<Node> childList = createElementList(owner, jsonObject);
				for (Node node : childList) {
					// Attribute nodes from the child list are attached to the new element, and all
					// other nodes are appended as children in list order.
					if (node instanceof Attr) {
						newElement.setAttributeNode((Attr) node);
					} else {
						newElement.appendChild(node);
					}
				}
			} else if (value instanceof JSONArray) {
				throw new IllegalArgumentException("Json array must not exist : " + key); // JSONArray는 허용 안됨
			}
		}
		return newElement;
	}

	private static String toElementName(String name) {
		return toElementName(name, "_");
	}

	private static String toElementName(String name, String replacement) {
		// Each rejected character is replaced one for one, so the name keeps its length. The first
		// character must pass isLetter or be '_', and later ones must pass isNameChar and not be
		// ':'; for example "ns:x" becomes "ns_x" when the other characters pass. An empty name
		// returns an empty string.
		if (name.length() <= 0)
			return "";
		StringBuilder buf = new StringBuilder();
		int index = 0;
		char c = name.charAt(index);
		if (com.pelvonia.ipex.util.Character.isLetter(c) || c == '_') {
			buf.append(c);
		} else {
			buf.append(replacement);
		}
		for (index++; index < name.length(); index++) {
			c = name.charAt(index);
			if (com.pelvonia.ipex.util.Character.isNameChar(c) && c != ':') {
				buf.append(c);
			} else {
				buf.append(replacement);
			}
		}
		return buf.toString();
	}
}
