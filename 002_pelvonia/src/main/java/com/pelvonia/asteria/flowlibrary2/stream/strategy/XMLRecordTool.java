package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamType;
import com.pelvonia.asteria.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Reads and writes the internal record XML with StAX. Elements and attributes are matched by exact
 * local name, so these short names must stay the same on both the writer and reader sides.
 */
class XMLRecordTool {

	protected static final String E_RECORDSET = "RS";
	protected static final String E_STREAMTYPE = "ST";
	protected static final String E_FIELDDEF = "FD";
	protected static final String E_FIELD = "F";
	protected static final String E_RECORDDATA = "RD";
	protected static final String E_RECORD = "R";
	protected static final String E_VALUE = "V";

	protected static final String A_NAME = "n";
	protected static final String A_TYPE = "t";
	protected static final String A_INDEX = "i";

	protected static final String A_FIXED_LENGTH_START = "fs";
	protected static final String A_FIXED_LENGTH_FIELDLENGTH = "fl";
	protected static final String A_FIXED_LENGTH_FRACTIONLENGTH = "ffl";
	protected static final String A_BNULL = "nl";

	protected static final String A_BNULL_TRUE = "T";

	/* 内部ファイル */
	protected static final String E_CONTENTFILE = "CF";
	protected static final String E_CONTENTFILEPATH = "CFP";
	protected static final String E_CONTENTFILEENCODING = "CFE";

	/**
	 * StreamType をファイルに出力します。
	 * @param writer
	 * @param streamType
	 * @throws XMLStreamException
	 */
	protected static void writeStreamType(XMLStreamWriter writer, int streamType) throws XMLStreamException {
		String typeAsString = StreamType.toString(streamType);
		writer.writeStartElement(E_STREAMTYPE);
		writer.writeCharacters(typeAsString);
		writer.writeEndElement();
	}

	/**
	 * StreamType を読み込みます。
	 * <P>なお、ファイルの現在カーソルがタグ ST の位置に来ている必要があります。
	 * @param reader
	 * @return 参照値
	 * @throws XMLStreamException
	 */
	protected static int readStreamType(XMLStreamReader reader) throws XMLStreamException {
		String streamType = null;
		// This gives 0 when the cursor is not on an ST start element, or when ST has no text.
		int type = reader.getEventType();
		String name = reader.getLocalName();
		if (type == XMLStreamConstants.START_ELEMENT) {
			if (name.equals(E_STREAMTYPE)) {
				reader.next();
				while (reader.hasNext()) {
					type = reader.getEventType();
					if (type == XMLStreamConstants.CHARACTERS) {
						int s = reader.getTextStart();
						int length = reader.getTextLength();
						// Each text event replaces the value kept from the previous one.
						streamType = new String(reader.getTextCharacters(), s, length);
					} else if (type == XMLStreamConstants.END_ELEMENT) {
						name = reader.getLocalName();
						if (E_STREAMTYPE.equals(name))
							break;
					}
					reader.next();
				}
				if (streamType == null)
					return 0;
				return StreamType.strToType(streamType);
			}
		}
		return 0;
	}

	/**
	 * ファイル情報を出力します。
	 * @param writer
	 * @param contentFilePath
	 * @throws XMLStreamException
	 */
	protected static void writeContentFilePath(XMLStreamWriter writer, String contentFilePath) throws XMLStreamException {
		writer.writeStartElement(E_CONTENTFILEPATH);
		writer.writeCharacters(contentFilePath);
		writer.writeEndElement();
	}

	/**
	 * ファイル情報を出力します。
	 * @param writer
	 * @param encoding
	 * @throws XMLStreamException
	 */
	protected static void writeContentFileEncoding(XMLStreamWriter writer, String encoding) throws XMLStreamException {
		writer.writeStartElement(E_CONTENTFILEENCODING);
		writer.writeCharacters(encoding);
		writer.writeEndElement();
	}

	/**
	 * CF-ELEMENT への読込処理を行います。
	 * なお、ファイルの現在カーソルがタグ CF の位置に来ている必要があります。
	 * @param reader
	 * @return 読み込んだ要素名と値のマップ。現在位置が CF でなければ null
	 * @throws XMLStreamException
	 */
	protected static Map<String, String> readContentFileElement(XMLStreamReader reader) throws XMLStreamException {
		Map<String, String> elements = new HashMap<String, String>();
		int type = reader.getEventType();
		String name = reader.getLocalName();
		// Any other position gives null. A CF with no CFP or CFE child gives an empty map. When a
		// child repeats, the last value is kept.
		if (type == XMLStreamConstants.START_ELEMENT && name.equals(E_CONTENTFILE)) {
			String elementType = null;
			StringBuilder elementValue = new StringBuilder();
			reader.next();
			while (reader.hasNext()) {
				type = reader.getEventType();
				if (type == XMLStreamConstants.START_ELEMENT) {
					name = reader.getLocalName(); /* タグ名を取得 */
					if (E_CONTENTFILEENCODING.equals(name)) {
						elementType = E_CONTENTFILEENCODING;
						elementValue.delete(0, elementValue.length()); /* element内容のバッファクリア */
					} else if (E_CONTENTFILEPATH.equals(name)) {
						elementType = E_CONTENTFILEPATH;
						elementValue.delete(0, elementValue.length()); /* element内容のバッファクリア */
					}
				} else if (type == XMLStreamConstants.CHARACTERS) {
					/* element内容の取得（バッファへ追加） */
					int s = reader.getTextStart();
					int length = reader.getTextLength();
					// Text is collected across several events, because a parser may split one
					// value.
					elementValue.append(reader.getTextCharacters(), s, length);
				} else if (type == XMLStreamConstants.END_ELEMENT) {
					name = reader.getLocalName(); /* タグ名を取得 */
					if (E_CONTENTFILEENCODING.equals(name) || E_CONTENTFILEPATH.equals(name)) {
						elements.put(elementType, elementValue.toString());
					} else if (E_CONTENTFILE.equals(name)) {
						break;
					}
				}
				reader.next();
			}
		} else
			return null;/* CF_ELEMENTが異常(構文エラー発生) */
		return elements;
	}

	/**
	 * ログファイルの１レコード分をファイルから読み込みます。
	 * @param reader
	 * @param fields
	 * @param fbLogFile
	 * @return record
	 * @throws XMLStreamException
	 * @throws StreamException
	 */
	protected static String[] readRecord(XMLStreamReader reader, FieldDefinition fields, boolean fbLogFile) throws XMLStreamException,
			StreamException {
		// Two layouts exist. A log file uses R, V and nl with an index attribute per value.
		// Otherwise the names come from StreamStrategyRecord and values are taken in document
		// order.
		int type = reader.getEventType();
		String name = reader.getLocalName();
		String recordName = E_RECORD;
		String valueName = E_VALUE;
		String nullName = A_BNULL;

		if (!fbLogFile) {
			recordName = StreamStrategyRecord.getElementIdRecord();
			valueName = StreamStrategyRecord.getElementIdField();
			nullName = StreamStrategyRecord.getAttributeIdNull();
		}

		if (type == XMLStreamConstants.START_ELEMENT && name.equals(recordName)) {
			StringBuilder builder = new StringBuilder();
			int size = 0;
			// In log mode the result always has the field count's length, with unset slots left
			// null. With no field definition the size is 0, and every value is dropped.
			if ((fields != null) && (fbLogFile)) {
				size = fields.getFieldCount();
			}
			List<String> values = new ArrayList<String>();

			for (int i = 0; i < size; i++)
				values.add(null);

			int index = -1;
			boolean isNull = false;
			reader.next();

			while (reader.hasNext()) {
				type = reader.getEventType();
				if (type == XMLStreamConstants.START_ELEMENT) {
					// The buffer is cleared at every start element, so a value holds only the text
					// after its last child start tag.
					builder.delete(0, builder.length()); /* element内容の前にバッファクリア */
					name = reader.getLocalName(); /* タグ名を保存 */
					if (valueName.equals(name)) {
						// Outside log mode, a value element from another namespace is rejected
						// with 2078.
						if (!fbLogFile && !StreamStrategyRecord.getNSURI().equals(reader.getNamespaceURI())) {
							throw new StreamException(2078); /* 名前空間が異なる場合は例外 */
						}
						isNull = false;
						try {
							/* インデックス属性を取得 */
							index = getAsIntValue(reader, null, A_INDEX, -1);
						} catch (NumberFormatException e) {
							throw new StreamException(2078);
						}
						isNull = getAsBooleanValue(reader, null, nullName, false);
					}
				} else if (type == XMLStreamConstants.CHARACTERS) {
					/* element内容を取得（バッファへ追加） */
					int s = reader.getTextStart();
					int length = reader.getTextLength(); /* 今回読み込んだカーソル数が戻る（空白・CRを含んだもの） */
					builder.append(reader.getTextCharacters(), s, length);
				} else if (type == XMLStreamConstants.END_ELEMENT) {
					name = reader.getLocalName();
					if (recordName.equals(name)) {
						break;
					} else if (valueName.equals(name)) {
						if (fbLogFile) {
							if (!isNull) {
								// An out-of-range index or a null flag leaves that slot null. A
								// repeated index overwrites the earlier value.
								if ((index >= 0) && (index < size)) {
									values.set(index, builder.toString());
								}
							}
						} else {
							if (isNull) {
								values.add(null);
							} else {
								values.add(builder.toString());
							}
						}
						builder.delete(0, builder.length());
					}
				}
				reader.next();
			}
			return values.toArray(new String[values.size()]);
		}
		// This gives null when the cursor is not on a record start element.
		return null;
	}

	/**
	 * Gets an attribute value as an integer.
	 * @param reader the reader positioned on the element
	 * @param namespaceURI the URI of the namespace of the attribute
	 * @param attributeName local name of attribute (the "foo" part of
	 *          "xens:foo")
	 * @param defaultValue the default value
	 * @return the specified attribute as a int, if present otherwise
	 *         <code>defaultValue</code>
	 */
	private static int getAsIntValue(XMLStreamReader reader, String namespaceURI, String attributeName, int defaultValue) throws NumberFormatException {
		String stringValue = reader.getAttributeValue(namespaceURI, attributeName);
		if (StringUtil.isEmpty(stringValue)) {
			return defaultValue;
		}

		// A value such as "x" throws NumberFormatException, and the caller turns it into
		// StreamException 2078.
		return Integer.valueOf(stringValue);
	}

	/**
	 * Gets an attribute value as a boolean.
	 * @param reader the reader positioned on the element
	 * @param namespaceURI the URI of the namespace of the attribute
	 * @param attributeName local name of attribute (the "foo" part of
	 *          "xens:foo")
	 * @param defaultValue the default value
	 * @return the specified attribute as a boolean, if present otherwise
	 *         <code>defaultValue</code>
	 */
	private static boolean getAsBooleanValue(XMLStreamReader reader, String namespaceURI, String attributeName, boolean defaultValue) {
		String stringValue = reader.getAttributeValue(namespaceURI, attributeName);
		if (StringUtil.isEmpty(stringValue)) {
			return defaultValue;
		}

		// Only "T" or exactly "true" count as true. Any other non-empty value, including "TRUE",
		// gives false.
		if (stringValue.equals(A_BNULL_TRUE) || stringValue.equals(Boolean.TRUE.toString())) {
			return true;
		} else {
			return false;
		}
	}

}
