package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamDataStrategy;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.StreamStrategyJSON;
import org.json.JSONObject;

/**
 * A JSON type StreamTask object.
 */
public class StreamDataJSON extends StreamDataText {
	/** Indent Property */
	public static final String PROPERTY_INDENT			= "Indent";
	/** Indent Character Property */
	public static final String PROPERTY_INDENT_CHAR		= "IndentChar";
	/** Serial Version UID */
	static final long	serialVersionUID = -5162922943732861219L;
	/** Indent Types */
	public enum INDENT_TYPE {
		/**
		 * Each constant pairs the indent character with how many of it are written.
		 */
		TAB('\t', 1),
		SPACE2(' ', 2),
		SPACE4(' ', 4);

		private char	_indentChar;
		private int		_indentCount;

		/** Setting of Indentation Mode */
		private INDENT_TYPE(char indentChar, int indentCount) {
			_indentChar = indentChar;
			_indentCount = indentCount;
		}

		public char getIndentChar() {
			return _indentChar;
		}

		public int getIndentCount() {
			return _indentCount;
		}
	}

	/**
	 * Creates the JSON object.
	 */
	public StreamDataJSON() {
		// Starts from an empty byte array, not a null value.
		this(new byte[0]);
	}

	/**
	 * Creates the JSON object from the string.
	 *
	 * @param str String
	 */
	public StreamDataJSON(String str) {
		// All constructors pass type code 512.
		super(512);
		((StreamContentDefault) _streamContent).setStrValue(str);
	}

	/**
	 * Creates the JSON object from the byte array.
	 *
	 * @param b byte array
	 */
	public StreamDataJSON(byte[] b) {
		super(512);
		((StreamContentDefault) _streamContent).setByteValue(b);
	}

	/**
	 * Creates the JSON object from the JSONObject.
	 *
	 * @param json JSONObject
	 */
	public StreamDataJSON(JSONObject json) {
		super(512);
		((StreamContentDefaultJSON) _streamContent).setJson(json);
	}

	private void parse() throws StreamException {
		((StreamStrategyJSON) getStrategy()).parse(_streamContent, getStreamDataProperties());
	}
	/**
	 * Parses only while no JSONObject is held; later calls return the same object without parsing
	 * again.
	 */
	public JSONObject getJson() throws StreamException {
		if (((StreamContentDefaultJSON) _streamContent).getJson() == null) {
			parse();
		}
		return ((StreamContentDefaultJSON) _streamContent).getJson();
	}

	public String strValueWithIndent() throws StreamException {
		return ((StreamStrategyJSON) getStrategy()).strValueWithIndent(_streamContent, (StreamPropertiesJSON) getStreamDataProperties());
	}

	/**
	 * Users can set whether to reflect the Indent setting to the output result.
	 * <br>
	 * 日本語(ja) ⇓ JSONデータ（マップの内包情報）をインデントして出力するか否か。       <br>
	 * English(en) ⇓ Specifies whether to indent the JSON data (containing data) to be output. <br>
	 *
	 * @param value true: Application of Indent Setting
	 */
	void setIndent(boolean value) {
		getJsonStreamProperties().setIndent(value);
	}
	/**
	 * Users can set the Types of Indentation performed.
	 * <br>
	 * When the indent settings are available(true) in the Output for the StreamDataJSON object,<br>
	 * the indentation type set here will be used.
	 *
	 * The indentation can be set with 'Tab' or 'Space' and the Space is set the number with 2 or 4.
	 *
	 * @param value Indent Type
	 *
	 */
	void setIndentType(INDENT_TYPE value) {
		getJsonStreamProperties().setIndentType(value);
	}

	public boolean isIndent() {
		return getJsonStreamProperties().isIndent();
	}

	public INDENT_TYPE getIndentType() {
		return getJsonStreamProperties().getIndentType();
	}

	protected void applyProperties() throws StreamException {
		if (isPropertySet()) {
			return;
		}
		getStrategy().applyProperties(_streamContent, getStreamDataProperties());
	}

	public Record getRecord() throws StreamException {
		return getStrategy().getRecord(_streamContent, getStreamDataProperties());
	}

	/**
	 * Forces a parse through getJson; the record starts at the definition's root field.
	 */
	public Record getRecord(JSONFieldDefinition fd) throws StreamException {
		RecordJSON record = new RecordJSON(fd.getRootField());
		record.setHolder(getJson());
		return record;
	}
	/**
	 * Returns the Record Count of the JSON object.
	 * <br>
	 * Returns 0 if the Record Count cannot be obtained.<br>
	 *
	 * @return Record Count
	 */
	public int getRecordCount() {
		try {
			return super.getRecordCount();
		}
		catch (StreamException e) {
			return 0;
		}
	}
	/**
	 * A null record from the strategy counts as 0 records.
	 */
	protected int doGetRecordCount() throws StreamException {
		RecordJSON record = (RecordJSON) getRecord();
		if (record == null) {
			return 0;
		}
		return record.getRecordCount();
	}

	protected StreamContent getDefaultStreamContent() {
		return new StreamContentDefaultJSON();
	}

	protected IStreamDataStrategy getDefaultStrategy() {
		return new StreamStrategyJSON();
	}

	protected StreamProperties getDefaultStreamDataProperties() {
		return new StreamPropertiesJSON();
	}
	private StreamPropertiesJSON getJsonStreamProperties() {
		return (StreamPropertiesJSON) getStreamDataProperties();
	}
}
