/*
 * Converts JSON between bytes, text and a parsed tree held on StreamContentDefaultJSON, and builds
 * StreamDataJSON objects from bytes, strings, files, streams or written data. Every parse wraps
 * the top-level value in a JSONObject under the key ROOT, so objects, arrays, strings, booleans
 * and empty text share one container. Content fields are filled lazily: parse fills the tree and
 * clears the text and bytes, and byteValue and strValue then serialise that tree back through
 * rootJsonToString and cache the result. The create methods that take input refuse to run while
 * add-data or output-stream mode is active, and the no-input create calls terminate() whether or
 * not it succeeds.
 */
package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.JSONFieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.StreamContent;
import com.pelvonia.asteria.flowlibrary2.stream.StreamContentDefaultJSON;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataJSON;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamProperties;
import com.pelvonia.asteria.flowlibrary2.stream.StreamPropertiesJSON;
import com.pelvonia.asteria.flowlibrary2.stream.util.JsonUtil;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.file.FileUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.pelvonia.asteria.value.Value;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.commons.io.IOUtils;

/**
 * StreamStrategyTextを継承した、JSON形式を扱うための処理クラス。
 */
public class StreamStrategyJSON extends StreamStrategyText {
	private static final long serialVersionUID = 7950780968021672923L;
	
	/**
	 * Key under which parse stores the top-level value; rootJsonToString reads it back, and a tree
	 * without it serialises as "{}", "[]" or the empty string.
	 */
	public static final String ROOT = "root";

	@Override
	public StreamDataObject create(byte[] b, StreamProperties streamProperties)
			throws StreamException {
		// Creating from supplied input is refused while data is being appended or written to the
		// output stream; the same check recurs in each input-taking create.
		if(isAddDataMode() || isOutputStreamMode()){
			throw new StreamException(new IllegalStateException());
		}

		// The bytes are wrapped without parsing here, so malformed JSON is not detected at this
		// point.
		return new StreamDataJSON(b);
	}

	@Override
	public StreamDataObject create(byte[] b, String enc,
			StreamProperties streamProperties) throws StreamException {

		if(isAddDataMode() || isOutputStreamMode()){
			throw new StreamException(new IllegalStateException());
		}

		// The enc argument is not used; the bytes are wrapped as they are, exactly as in the
		// overload above.
		return new StreamDataJSON(b);
	}
	
	/**
	 * InputStreamはopenしない
	 */
	@Override
	public StreamDataObject create(InputStream is, String enc,
			StreamProperties streamProperties) throws StreamException, IOException {

		if(isAddDataMode() || isOutputStreamMode()){
			throw new StreamException(new IllegalStateException());
		}

		// Even when the mode check passes, reading a stream with an explicit encoding is not
		// supported.
		throw new UnsupportedOperationException();
	}

	/**
	 * write した内容を元に {@link StreamDataObject} を作成する
	 * @param streamProperties
	 * @return
	 * @throws StreamException
	 */
	@Override
	public StreamDataObject create(StreamProperties streamProperties) throws StreamException {
		try{
			// Bytes written to the output stream take precedence over text added through the
			// buffer.
			if(isOutputStreamMode()){
				return new StreamDataJSON(_os.toByteArray());
			}

			String addedData = _buf.toString();
			// When nothing was added to the buffer, an empty StreamDataJSON is returned rather
			// than one built from an empty string.
			if(StringUtil.isEmpty(addedData)){
				return new StreamDataJSON();
			}
			return new StreamDataJSON(addedData);
		}finally{
			// terminate() runs after a successful return and after an exception alike.
			terminate();
		}
	}

	@Override
	public StreamDataObject create(String str, StreamProperties streamProperties)
			throws StreamException {
		if(isAddDataMode() || isOutputStreamMode()){
			throw new StreamException(new IllegalStateException());
		}

		return new StreamDataJSON(str);
	}

	@Override
	protected StreamDataObject doCreate(File file, StreamProperties streamProperties) throws StreamException {
		if(isAddDataMode() || isOutputStreamMode()){
			throw new StreamException(new IllegalStateException());
		}
		try {
			// The file is decoded as UTF-8 and parsed at once, unlike the byte and string
			// overloads, so malformed JSON fails here as a StreamException.
			String str = new String(FileUtil.readFile(file), "utf-8");
			JSONObject json = parse(str);
			return new StreamDataJSON(json);
		} catch (IOException e) {
			throw new StreamException(e);
		}
	}
	
	@Override
	public StreamDataObject create(InputStream is,
			StreamProperties streamProperties) throws StreamException {
		if(isAddDataMode() || isOutputStreamMode()){
			throw new StreamException(new IllegalStateException());
		}
		try {
			// The stream is read to its end as UTF-8; IOUtils.toString does not close it.
			String str = IOUtils.toString(is, "utf-8");
			JSONObject json = parse(str);
			return new StreamDataJSON(json);
		} catch (IOException e) {
			throw new StreamException(e);
		}
	}


	/**
	 * Fills the parsed tree of the content once: when a tree is already present nothing happens,
	 * and otherwise the bytes, decoded as UTF-8, are preferred over the string.
	 */
	public void parse(StreamContent streamContent, StreamProperties streamProperties) throws StreamException {
		StreamContentDefaultJSON content = (StreamContentDefaultJSON)streamContent;
		if(content.getJson() != null){
			return;
		}
		String str = null;
		if(content.getByteValue() != null){
			try {
				str = new String(content.getByteValue(), "utf-8");
			} catch (UnsupportedEncodingException e) {
				//Never OCCUR
			}
		}else if(content.getStrValue() != null){
			str = content.getStrValue();
		}
		JSONObject json = parse(str);
		// Clearing text and bytes after parsing leaves the tree as the only source, so byteValue
		// and strValue regenerate them from it with the current indent settings.
		content.setJson(json);
		content.setStrValue(null);
		content.setByteValue(null);
	}

	
	@Override
	public byte[] byteValue(StreamContent streamContent,
			StreamProperties streamProperties) throws StreamException {
		StreamContentDefaultJSON content = (StreamContentDefaultJSON)streamContent;
		StreamPropertiesJSON properties = (StreamPropertiesJSON)streamProperties;
		// Bytes are cached on the content; a stored string is encoded as it is, and only when
		// there is none is the parsed tree serialised.
		if(content.getByteValue() == null){
			String str = content.getStrValue();
			if(str == null){
				str = rootJsonToString(
						content.getJson(),
						properties.isIndent(),
						properties.getIndentType(),
						(JSONFieldDefinition) streamProperties.getFieldDef() );
			}
			try {
				content.setByteValue(str.getBytes("utf-8"));
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
		return content.getByteValue();
	}

	@Override
	public String strValue(StreamContent streamContent,
			StreamProperties streamProperties) throws StreamException {
		StreamContentDefaultJSON content = (StreamContentDefaultJSON)streamContent;
		StreamPropertiesJSON properties = (StreamPropertiesJSON)streamProperties;
		if(content.getStrValue() == null){
			// The decoded text is stored, then parse, if no tree exists yet, replaces it with the
			// tree and clears both fields, so the recursive call reaches the else branch and
			// returns the reformatted tree rather than the original text; if a tree already
			// existed, the decoded bytes are returned unchanged.
			if(content.getByteValue() != null){
				try {
					content.setStrValue(
							new String(content.getByteValue(), "utf-8"));
					parse(content , properties);
					return strValue(content , properties);
				} catch (UnsupportedEncodingException e) {
					throw new IllegalStateException(e);
				}
			}else{
				// Here parse only acts when no tree exists yet; the tree is then serialised with
				// the indent settings and cached as the string.
				parse(streamContent, streamProperties);
				content.setStrValue(rootJsonToString(
						content.getJson(),
						properties.isIndent(),
						properties.getIndentType(),
						(JSONFieldDefinition) streamProperties.getFieldDef()));
			}
		}
		return content.getStrValue();
	}

	/**
	 * StreamProperties の isIndent() が false の場合、
	 * インデント指定の文字列を生成して返却する。
	 * @param streamContent streamContent
	 * @param properties properties
	 * @return インデント文字列
	 * @throws StreamException 例外
	 */
	public String strValueWithIndent(StreamContent streamContent,
			StreamPropertiesJSON properties) throws StreamException {
		StreamContentDefaultJSON content = (StreamContentDefaultJSON)streamContent;
		// With indentation configured, the cached strValue is reused; otherwise an indented copy
		// is built on every call and not cached, leaving the stored string unchanged.
		if(properties.isIndent()){
			return strValue(streamContent, properties);
		}else{
			parse(streamContent, properties);
			return rootJsonToString(
					content.getJson(),
					true,
					properties.getIndentType(),
					(JSONFieldDefinition) properties.getFieldDef());
		}
	}

	@Override
	public void applyProperties(StreamContent streamContent,
			StreamProperties streamProperties) throws StreamException {
		// Applying properties only ensures the content is parsed; indent settings take effect
		// later, during serialisation.
		parse(streamContent, streamProperties);
	}

	@Override
	public com.pelvonia.asteria.flowlibrary2.stream.Record getRecord(StreamContent streamContent, StreamProperties streamProperties)
			throws StreamException {
		JSONFieldDefinition xfd = (JSONFieldDefinition) streamProperties.getFieldDef();
		// Without a field definition that has a root field there is no record layout, so null is
		// returned before any parsing.
		if(xfd == null || xfd.getRootField() == null ){
			return null;
		}

		parse(streamContent, streamProperties);

		StreamDataJSONPrivate helperObject =
			new StreamDataJSONPrivate(
					((StreamContentDefaultJSON)streamContent).getJson(), xfd);

		return helperObject.getRecord(xfd);
	}


	@Override
	public int getRecordCount(StreamContent streamContent, StreamProperties streamProperties)
			throws StreamException {
		parse(streamContent, streamProperties);
		// Unlike getRecord, the field definition is passed on even when it is null, and counting
		// is left to the inherited StreamDataJSON logic.
		StreamDataJSONPrivate helperObject =
				new StreamDataJSONPrivate(
						((StreamContentDefaultJSON)streamContent).getJson(),
						streamProperties.getFieldDef());
		return helperObject.getRecordCountPrivate();
	}

	/**
	 * パース等の処理を使うための内部クラス
	 *
	 */
	private class StreamDataJSONPrivate extends StreamDataJSON{
		private static final long serialVersionUID = 6347942050720227250L;

		/**
		 * Wraps an already parsed tree and installs the given field definition on its own
		 * properties so the inherited record logic uses it.
		 */
		private StreamDataJSONPrivate(JSONObject json, FieldDefinition fieldDef){
			super(json);
			getStreamDataProperties().setFieldDef(fieldDef);
		}
		
		/**
		 * Exposes the inherited doGetRecordCount to the enclosing strategy.
		 */
		private int getRecordCountPrivate() throws StreamException{
			return super.doGetRecordCount();
		}
	}

	@Override
	public IStreamStrategy newInstance() {
		return new StreamStrategyJSON();
	}

	/**
	 * Only the first character picks the type; an object or array may be preceded by whitespace
	 * or a byte-order mark. For example "[1]" is stored as a JSONArray,
	 * "\"ab\"" as the string ab, and "true" as Boolean.TRUE under ROOT.
	 */
	private JSONObject parse(String str) throws StreamException{
		try {
			JSONObject json = new JSONObject();
			// head drops leading whitespace and a byte-order mark only for the object and array
			// checks; the later checks test the untrimmed str, so " true" fails the equals test
			// and is stored as plain text.
			String head = str.replaceFirst("^[\\s\\uFEFF]+", "");
			if(str.length() == 0){
				json.put(ROOT, JSONObject.NULL);
			}else if(head.startsWith("{")){
				json.put(ROOT, new JSONObject(head));
			}else if(head.startsWith("[")){
				json.put(ROOT, new JSONArray(head));
			}else if(str.charAt(0) == '"' && str.charAt(str.length()-1) == '"'){
				json.put(ROOT, str.substring(1, str.length()-1));
			}else if(str.equals("true")){
				json.put(ROOT, Boolean.TRUE);
			}else if(str.equals("false")){
				json.put(ROOT, Boolean.FALSE);
			}else{
				// Anything else, such as 12 or null, is kept as raw text rather than converted to
				// a number or JSONObject.NULL.
				json.put(ROOT, str);
			}
			return json;
		} catch (JSONException e) {
			throw new StreamException(e);
		}
	}

	private String rootJsonToString(JSONObject json, boolean indent, StreamDataJSON.INDENT_TYPE indentType, JSONFieldDefinition jfd){
		// A tree without ROOT gives an empty container shaped by the root field: "[]" when it
		// repeats, "{}" otherwise, and the empty string without a definition.
		if(!json.has(ROOT)){
			if(jfd != null && jfd.getRootField() != null){
				return (jfd.getRootField().isRepeat() ? "[]" : "{}");
			}else{
				return "";
			}
		}
		Object value = json.get(ROOT);
		if(value instanceof JSONObject){
			JSONObject obj = (JSONObject)value;
			// With indent, org.json pads each level with getIndentCount() spaces and indent()
			// turns them into the indent character.
			return (indent
					? indent(obj.toString(indentType.getIndentCount()), indentType)
					: obj.toString());
		}else if(value instanceof JSONArray){
			JSONArray arr = (JSONArray)value;
			return (indent
					? indent(arr.toString(indentType.getIndentCount()), indentType)
					: arr.toString());
		}else if(value == JSONObject.NULL){
			return "null";
		}else{
			// Strings and booleans stored by parse become JSON literals through Value and
			// JsonUtil.
			Value val = Value.create(value);
			return JsonUtil.toJsonValue(val);
		}
	}

	/**
	 * org.json indents with spaces; each leading space becomes the indent character. Line breaks
	 * inside values are escaped, so only the indentation starts a line.
	 */
	private static String indent(String text, StreamDataJSON.INDENT_TYPE indentType) {
		// For example, four leading spaces become four indent characters, while the space after a
		// colon stays, because \G only continues directly after a previously replaced space.
		return text.replaceAll("(?m)(?:^|\\G) ", String.valueOf(indentType.getIndentChar()));
	}
}
