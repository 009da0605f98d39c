/*
 * Turns stream data into JSON text returned as a UTF-8 text stream, and turns a one-key JSON
 * object into a DOM document. Record and parameter-list streams are written by hand with a
 * StringBuilder, using toJsonValue for each value and toQuatedJsonString for each name. XML
 * streams are written by JSONWriter. A non-null callback wraps the output as callback(...). In the
 * other direction, convertJsonToXml checks the root key, then createElementList and createElement
 * call each other recursively. Keys listed in _attrNames become attributes, and array items become
 * repeated elements.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowlibrary2.stream.Field;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.Record;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataParameterList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataXML;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryText;
import com.pelvonia.asteria.flowlibrary2.stream.util.JsonConvertException;
import com.pelvonia.asteria.util.mime.Encoder;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.JSONWriter;
import com.pelvonia.asteria.value.Value;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Utility for converting stream data to JSON and JSON to XML.
 *
 */
public class ExcelJsonUtil {
	/**
	 * Wraps an array nested directly in another array: {"a":[[1,2]]} becomes
	 * <a><array>1</array><array>2</array></a>, because the inner array is re-wrapped as
	 * {"array":[1,2]}.
	 */
	public static final String ARRAY_ELEMENT_NAME = "array";

	private static final String DEFAULT_ENCODING = "utf-8";

	/** encoding algorithm to handle binary data in json format  */
	private static final String BINARY_ENCODE_ALGORITHM = "base64";

	/**
	 * JSON keys with these names become attributes of the enclosing element rather than child
	 * elements. The JSONArray check in createElementList runs first, so an array under one of
	 * these keys still yields elements.
	 */
	private static final List<String> _attrNames = Arrays.asList(
			"area", "name", "useFormat", "sizeFormat", "key", "hide", "mode",
			"filename", "version", "default", "type", "expand", "repeatArea",
			"linekey", "linetype", "linecolor", "row", "endCondition", "recRows");

	/**
	 * Same as the full overload, with omitRootElement set to false.
	 */
	public static StreamDataObject convertStreamToJson(StreamDataObject stream,
			boolean indent, String recordObjectName, boolean ignoreNsPrefix,
			String callback) throws JsonConvertException, StreamException {
		return convertStreamToJson(stream, indent, recordObjectName,
				ignoreNsPrefix, false, callback);
	}

	public static StreamDataObject convertStreamToJson(StreamDataObject stream,
			boolean indent, String recordObjectName, boolean ignoreNsPrefix,
			boolean omitRootElement, String callback) throws JsonConvertException, StreamException {
		String jsonStr = null;
		// Dispatches on the stream type code. Some codes are rejected with JsonConvertException,
		// and any code not listed raises IllegalStateException.
		switch(stream.getType()){
		case 1:
		case 2:
		case 4:
		case 128:
			throw new JsonConvertException(1);

		case 8:
			jsonStr = convertParameterListToJson((StreamDataParameterList)stream,
					indent, callback);
			break;

		case 16:
		case 32:
		case 64:
			jsonStr = convertRecordToJson(stream, recordObjectName,
					indent, callback);
			break;

		case 256:
			jsonStr = convertXMLToJson((StreamDataXML)stream,
					indent, ignoreNsPrefix, omitRootElement, callback);
			break;

		default:
			throw new IllegalStateException();
		}

		// The JSON text is wrapped in a text stream from the factory of type 2, with its Encoding
		// property set to utf-8.
		StreamFactory factory = StreamFactory.getInstance(2);
		try {
			factory.addProperty("Encoding", DEFAULT_ENCODING);
		} catch (CompileException e) {
			// this exception can't be occured.
			e.printStackTrace();
		}

		return ((StreamFactoryText)factory).create(jsonStr);
	}

	/**
	 * Writes an array with one object per record, keyed by the field names from the field
	 * definition, e.g. [{"id":...,"name":...},...]. A non-null recordObjectName such as "rows"
	 * gives {"rows":[...]} instead. With indent on, each record and field starts on its own
	 * tab-indented line.
	 */
	private static String convertRecordToJson(StreamDataObject stream,
			String recordObjectName, boolean indent, String callback) throws StreamException {
		Record rec = stream.getRecord();
		try {
			StringBuilder buf = new StringBuilder();

			if(callback != null){
				buf.append(callback).append("(");
			}

			if(recordObjectName == null){
				buf.append("[");
			}else{
				buf.append("{").append(toQuatedJsonString(recordObjectName)).append(":[");
			}

			// With no first record the output is just [] or {"name":[]}.
			if(rec != null){
				FieldDefinition fd = stream.getFieldDefinition();
				int len = fd.getFieldCount();

				boolean bFirst = true;
				while(rec != null){
					if(!bFirst){
						buf.append(",");
					}

					if(indent){
						buf.append("\n\t");
					}

					buf.append("{");

					for(int i=0; i<len; i++){
						if(i != 0){
							buf.append(",");
						}

						if(indent){
							buf.append("\n\t\t");
						}

						Field f = fd.getField(i);
						buf.append(toQuatedJsonString(f.getName())).append(":").append(toJsonValue(rec.getValue(i)));
					}

					if(indent){
						buf.append("\n\t");
					}

					buf.append("}");

					// Advancing to null ends the loop. On normal completion rec is null, so the
					// finally block closes resources only when an exception stops the walk
					// part-way.
					rec = rec.nextRecord();

					bFirst = false;
				}

				if(indent){
					buf.append("\n");
				}
			}

			buf.append(recordObjectName == null ? "]" : "]}");

			if(callback != null){
				buf.append(")");
			}

			return buf.toString();
		}finally{
			if(rec != null){
				rec.closeResources();
			}
		}
	}

	/**
	 * Writes one object with one member per field. Array fields become a JSON array built from
	 * getValueArray, and an empty value array gives []. With indent on, each member starts on a
	 * new tab-indented line.
	 */
	private static String convertParameterListToJson(StreamDataParameterList stream,
			boolean indent, String callback) {
		StringBuilder buf = new StringBuilder();

		if(callback != null){
			buf.append(callback).append("(");
		}

		buf.append("{");

		if(indent){
			buf.append("\n\t");
		}

		FieldDefinition fd = stream.getFieldDefinition();
		int len = fd.getFieldCount();

		for(int i=0; i<len; i++){
			if(i != 0){
				buf.append(",");
				if(indent){
					buf.append("\n\t");
				}
			}

			Field f = fd.getField(i);
			boolean bArray = f.isArray();

			buf.append(toQuatedJsonString(f.getName())).append(":");

			if(bArray){
				Value[] values = stream.getValueArray(i);

				buf.append("[");
				for(int j=0; j<values.length; j++){
					if(j != 0){
						buf.append(",");
					}

					buf.append(toJsonValue(values[j]));
				}
				buf.append("]");
			}else{
				buf.append(toJsonValue(stream.getValue(i)));
			}
		}

				if(indent){
					buf.append("\n");
				}

		buf.append("}");

		if(callback != null){
			buf.append(")");
		}

		return buf.toString();
	}

	/**
	 * JSONWriter does the conversion, set up with the indent, prefix and root-omission flags. An
	 * IOException is printed, and the text written so far is returned.
	 */
	private static String convertXMLToJson(StreamDataXML stream,
			boolean indent, boolean ignoreNsPrefix,
			boolean omitRootElement, String callback) throws StreamException {
		StringWriter sw = new StringWriter();
		try{
			if(callback != null){
				sw.write(callback + "(");
			}

			JSONWriter jw = new JSONWriter(sw);

			jw.setIndent(indent);
			jw.setIgnorePrefix(ignoreNsPrefix);
			jw.setOmitRootElement(omitRootElement);

			jw.write(stream.getDocument());

			if(callback != null){
				sw.write(")");
			}
			sw.close();
		}catch(IOException e){
			e.printStackTrace();
		}

		return sw.toString();
	}

	/**
	 * Null values give the literal null. Type indexes 1 to 4 are written unquoted from strValue,
	 * and indexes 5 and 6 as quoted strings. Index 7 gives the bytes base64-encoded inside quotes.
	 * Any other type raises IllegalArgumentException.
	 */
	private static String toJsonValue(Value v) {
		if(v.isNull()){
			return "null";
		}

		switch(v.getType().getIndex()){
		case 1:
		case 2:
		case 3:
		case 4:
			return v.strValue();

		case 5:
		case 6:
			return toQuatedJsonString(v.strValue());

		case 7:
			return toQuatedJsonString(new String(Encoder.encode(v.byteValue(),BINARY_ENCODE_ALGORITHM)));

		default:
			throw new IllegalArgumentException("Invalid value type : " + v.getType());
		}
	}

	private static String toQuatedJsonString(String str) {
		StringBuilder buf = new StringBuilder();

		buf.append("\"");
		int len = str.length();
		for(int i=0; i<len; i++){
			char c = str.charAt(i);
			if(c < 0x20 || c == '\"' || c == '\\' || 0x7F <= c && c <= 0x9F){
				switch(c){
				case '\\':
					buf.append("\\\\");
					break;

				case '\"':
					buf.append("\\\"");
					break;

				case '\n':
					buf.append("\\n");
					break;

				case '\r':
					buf.append("\\r");
					break;

				case '\f':
					buf.append("\\f");
					break;

				case '\t':
					buf.append("\\t");
					break;

				case '\b':
					buf.append("\\b");
					break;

				default:
					buf.append(String.format("\\u%04X", (int)c));
				}
			}else{
				if(Character.isHighSurrogate(c) || Character.isLowSurrogate(c)){
					buf.append(String.format("\\u%04X", (int)c));
				}else{
					buf.append(c);
				}
			}
		}
		buf.append("\"");

		return buf.toString();
	}

	/**
	 * The object must have exactly one key. An empty object fails with code 5, and more than one
	 * key fails with code 4. That key must also produce exactly one Element, so a multi-item array
	 * or an attribute-named root key also fails with code 4. Any JSONException is wrapped with
	 * code 3. Example: {"root":{"name":"x","item":[1,2]}} gives <root name="x"> with two <item>
	 * children.
	 */
	public static Document convertJsonToXml(JSONObject jsonObject) throws JsonConvertException {
		try {
			String[] keys = JSONObject.getNames(jsonObject);
			if(keys == null){
				throw new JsonConvertException(5);
			}else if(keys.length != 1){
				throw new JsonConvertException(4);
			}

			Document doc = DOMUtil.newInstance().createDocument();
			List<Node> list = createElementList(doc, jsonObject);
			if(list.size() != 1 || !(list.get(0) instanceof Element)){
				throw new JsonConvertException(4);
			}
			doc.appendChild(list.get(0));
			return doc;
		} catch (JSONException e) {
			throw new JsonConvertException(3, e);
		}
	}

	/**
	 * Produces one node per key, except that an array produces one element per item. Element order
	 * follows JSONObject.getNames.
	 */
	private static List<Node> createElementList(Document owner, JSONObject jsonObject) throws JSONException, JsonConvertException {
		List<Node> list = new ArrayList<Node>();

		String[] keys = JSONObject.getNames(jsonObject);
		if(keys != null){
			for(String key : keys){
				// JSONObject.NULL is mapped to Java null, so createElement leaves the element
				// empty and createAttr sets an empty value.
				Object value = (jsonObject.isNull(key)) ? null : jsonObject.get(key);

				if(value instanceof JSONArray){
					JSONArray array = (JSONArray)value;

					int n = array.length();
					for(int i=0; i<n; i++){
						Object arrayValue = array.get(i);

						if(arrayValue instanceof JSONArray){
							// make nested array
							list.add(createElement(owner, key, new JSONObject().put(ARRAY_ELEMENT_NAME, arrayValue)));
						}else{
							list.add(createElement(owner, key, arrayValue));
						}
					}
				}else if(_attrNames.contains(key)){
					// according to the naming convention of attribute, create a "attribute"
					list.add(createAttr(owner, key, value));
				}else{
					list.add(createElement(owner, key, value));
				}
			}
		}

		return list;
	}

	/**
	 * Creates a namespace-less attribute. Non-string values are stored through toString.
	 */
	private static Node createAttr(Document owner, String key, Object value) throws DOMException, JSONException, JsonConvertException {
		Attr attr = owner.createAttributeNS(null, key);
		attr.setValue(value == null ? "" : value.toString());
		return attr;
	}

	/**
	 * The element name is cleaned by toElementName. Strings, numbers and booleans become text
	 * content. A nested object recurses: Attr nodes are attached as attributes and all other nodes
	 * are appended as children. Other values, such as JSONObject.NULL taken from an array item,
	 * leave the element empty.
	 */
	private static Node createElement(Document owner, String key, Object value) throws DOMException, JSONException, JsonConvertException {
		Element newElement = owner.createElementNS(null, toElementName(key));

		if(value != null){
			if(value instanceof String){
				DOMUtil.setChildText(newElement, (String)value);
			}else if(value instanceof Number){
				DOMUtil.setChildText(newElement, ((Number)value).toString());
			}else if(value instanceof Boolean){
				DOMUtil.setChildText(newElement, ((Boolean)value).toString());
			}else if(value instanceof JSONObject){
				for (Node node : createElementList(owner, (JSONObject)value)) {
					if(node instanceof Attr){
						newElement.setAttributeNode((Attr)node);
					}else{
						newElement.appendChild(node);
					}
				}
			}else if(value instanceof JSONArray){
				throw new IllegalArgumentException("Json array must not exist : " + key);
			}
		}

		return newElement;
	}


	private static String toElementName(String name) {
		// Uses underscore as the replacement for each invalid character.
		return toElementName(name, "_");
	}

	/**
	 * The first character must be a letter or underscore, and later characters must be name
	 * characters other than colon. Each invalid character is replaced by one copy of replacement,
	 * so a key such as 1a:b becomes _a_b. Empty input returns an empty string.
	 */
	private static String toElementName(String name, String replacement) {
		if(name.length() <= 0){
			return "";
		}

		StringBuilder buf= new StringBuilder();
		int index = 0;
		char c = name.charAt(index);

		if(com.pelvonia.ipex.util.Character.isLetter(c) || c == '_'){
			buf.append(c);
		}else{
			buf.append(replacement);
		}

		while(++index < name.length()){
			c = name.charAt(index);

			if(com.pelvonia.ipex.util.Character.isNameChar(c) && c != ':'){
				buf.append(c);
			}else{
				buf.append(replacement);
			}
		}

		return buf.toString();
	}

}
