/*
 * Builds RecordSet XML documents from either a JDBC ResultSet or an array of names with a list of
 * Value arrays. Both paths make a namespace-aware document with one Record per row and one Field
 * per column. Each Field gets a name and type attribute, plus either its text or null="true".
 * Binary values are written as Base64, which RecordParser decodes again. getFieldString reads each
 * column into one Value that the instance reuses, so every read is turned into a string before the
 * next read overwrites it.
 */
package com.pelvonia.asteria.flowengine2.thinclient.stream;

import com.pelvonia.asteria.flowengine2.thinclient.util.Base64;
import com.pelvonia.asteria.util.rdb.ColumnInfo;
import com.pelvonia.asteria.value.Value;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RecordSerializer
{
	private static final String RECORD_NSURI = "http://www.pelvonia.com/asteria/flowlibrary/record";
	
	private static final String ELEMENT_RECORDSET = "RecordSet";
	private static final String ELEMENT_RECORD = "Record";
	private static final String ELEMENT_FIELD = "Field";

	private static final String ATTRIBUTE_NAME = "name";
	private static final String ATTRIBUTE_TYPE = "type";
	private static final String ATTRIBUTE_NULL = "null";
	
	/**
	 * A scratch Value that each getFieldString call overwrites. It is converted to a string at
	 * once, so no result keeps a reference to it.
	 */
	private Value _value = new Value(Value.TYPE_STRING);

	/**
	 * DocumentBuilderを取得します
	 * 
	 * @return DocumentBuilder
	 */
	private static DocumentBuilder getDocumentBuilder()
	{
		try
		{
			// Namespace awareness is turned on so that the document's elements, made with
			// createElementNS, carry the record namespace.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			DocumentBuilder ret = factory.newDocumentBuilder();
			return ret;
		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * ルートノードとして指定された名前のノードを持つ空のDocumentを生成します。
	 * 
	 * @param namespaceURI ネームスペース
	 * @param qname ルート要素の名前
	 * @return 空のDocument
	 */
	private static Document createDocument(String namespaceURI, String qname)
	{
		DocumentBuilder builder = getDocumentBuilder();
		// Creates the document with its root element in the given namespace and no doctype.
		return builder.getDOMImplementation().createDocument(namespaceURI, qname, null);
	}
	
	/**
	 * サポートされているタイプかを取得します
	 * 
	 * @param type SQLタイプ (java.sql.Types)
	 * @return サポートされているタイプならtrue
	 */
	public static boolean isSupportType(int type)
	{
		// A SQL type counts as supported exactly when ColumnInfo maps it to a value type.
		return ColumnInfo.sqlTypeToValueType(type) != null;
	}
	
	/**
	 * ResultSetをRecordSetエレメントを持つXMLドキュメントに変換します
	 * 
	 * @param rs データベースのクエリー結果
	 * @return XMLドキュメント
	 */
	public Document toDocument(ResultSet rs) throws SQLException
	{
		// 文書の作成
		Document doc = createDocument(RECORD_NSURI,ELEMENT_RECORDSET);
		
		// 文書のルート
		Element root = doc.getDocumentElement();
		
		// Declares the record namespace as the default on the root, so that serialized text
		// carries the declaration that the DOM holds only internally.
		root.setAttribute("xmlns",RECORD_NSURI);
		
		// 全フィールドが対応したタイプかを調べる
		ResultSetMetaData meta = rs.getMetaData();
		// Every column type is checked before any row is read. An unsupported column therefore
		// throws IllegalArgumentException before the ResultSet is advanced.
		int cnt = meta.getColumnCount();
		for (int i=0; i<cnt; i++)
		{
			int type = meta.getColumnType(i+1);
			if (!isSupportType(type)) { throw new IllegalArgumentException("Not supported type: "+ColumnInfo.sqlTypeToString(type)); }
		}
		
		// レコードの処理
		while (rs.next())
		{
			// レコードの作成
			Element record = doc.createElementNS(RECORD_NSURI, ELEMENT_RECORD);
			
			for (int i=0; i<cnt; i++)
			{
				int idx = i+1; // カラムの添字は1から
				int type = meta.getColumnType(idx);
				
				// フィールドの作成
				Element field = doc.createElementNS(RECORD_NSURI, ELEMENT_FIELD);
				field.setAttribute(ATTRIBUTE_NAME, meta.getColumnName(idx));
				// The lookup cannot return null here, because the check above already rejected
				// every unmapped column type.
				field.setAttribute(ATTRIBUTE_TYPE, ColumnInfo.sqlTypeToValueType(type).toString());
				
				// Passes the zero-based index; getFieldString adds one for JDBC.
				String s = getFieldString(rs, i, type);
				if (s == null)
				{
					// A SQL NULL is written as null="true" with no text, so it stays distinct from
					// an empty string.
					field.setAttribute(ATTRIBUTE_NULL, Boolean.TRUE.toString());
				}
				else
				{
					field.appendChild(doc.createTextNode(s));
				}
				
				record.appendChild(field);
			}

			root.appendChild(record);
		}
		
		return doc;
	}
	
	/**
	 * idx is zero-based. The typed getter is chosen by the java.sql.Types code, the value is
	 * stored in _value, and then it is converted to a string. The result is null for SQL NULL and
	 * Base64 for binary columns.
	 */
	public String getFieldString(ResultSet rs, int idx, int type) throws SQLException
	{
		Value value = _value;
		
		switch (type)
		{
			case Types.BIT:
				value.setValue(rs.getBoolean(idx+1));
				break;
			
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
			case Types.BIGINT:
				value.setValue(rs.getLong(idx+1));
				break;
			
			case Types.FLOAT:
			case Types.REAL:
			case Types.DOUBLE:
				value.setValue(rs.getDouble(idx+1));
				break;

			case Types.NUMERIC:
			case Types.DECIMAL:
				value.setValue(rs.getBigDecimal(idx+1));
				break;
				
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
			case Types.CHAR:
				value.setValue(rs.getString(idx+1));
				break;

			case Types.BINARY: // バイナリ
			case Types.VARBINARY: // 可変バイナリ
			case Types.LONGVARBINARY: // 可変長バイナリ
				value.setValue(rs.getBytes(idx+1));
				break;
			
			case Types.TIME:
				value.setValue(rs.getTime(idx+1));
				break;
			case Types.DATE:
				value.setValue(rs.getDate(idx+1));
				break;

			case Types.TIMESTAMP:
				Timestamp timestamp = rs.getTimestamp(idx+1);
				// The Timestamp becomes a java.util.Date. For NULL, the wasNull check below sets
				// the value to null.
				if (timestamp != null) { value.setValue(new java.util.Date(timestamp.getTime())); }
				break;

			case Types.BLOB:
				{
					Blob blob = rs.getBlob(idx+1);
					if (blob == null)
					{
						value.setNull();
					}
					else
					{
						long size = blob.length();
						// The array is indexed by int, so a length above Integer.MAX_VALUE is
						// rejected before any allocation.
						if (size > Integer.MAX_VALUE) { throw new IllegalArgumentException("Too large blob: " + idx); }
						
						try
						{
							InputStream stream = blob.getBinaryStream();
							try
							{
								byte[] b = new byte[(int)size];
								// 一度のreadで全部読めるとは限らないので繰り返し読む
								int offset = 0;
								while (offset < b.length)
								{
									// A single read may return fewer bytes: a 10-byte blob can
									// arrive as 6 and then 4. The loop stops when the array is
									// full or at end of stream.
									int n = stream.read(b, offset, b.length - offset);
									if (n < 0) { break; }
									offset += n;
								}
								value.setValue(b);
							}
							finally
							{
								stream.close();
							}
						}
						catch (IOException exception)
						{
							// I/O failures while reading the stream reach the caller as
							// SQLException.
							throw new SQLException(exception.toString());
						}
					}
				}
				break;

			case Types.CLOB:
				{
					Clob clob = rs.getClob(idx+1);
					if (clob == null)
					{
						value.setNull();
					}
					else
					{
						long size = clob.length();
						if (size > Integer.MAX_VALUE) { throw new IllegalArgumentException("Too large clob: " + idx); }
						
						try
						{
							Reader reader = clob.getCharacterStream();
							try
							{
								// CLOB length is counted in characters, so the buffer is sized in
								// chars, and the same read loop fills it.
								char[] c = new char[(int)size];
								// 一度のreadで全部読めるとは限らないので繰り返し読む
								int offset = 0;
								while (offset < c.length)
								{
									int n = reader.read(c, offset, c.length - offset);
									if (n < 0) { break; }
									offset += n;
								}
								value.setValue(new String(c));
							}
							finally
							{
								reader.close();
							}
						}
						catch (IOException exception)
						{
							throw new SQLException(exception.toString());
						}
					}
				}
				break;

			default:
				break;
		}
		
		// SQL_NULLチェック
		if (rs.wasNull())
		{
			// wasNull reports on the last getter called for this column. A NULL that getLong
			// returned as 0, for example, therefore becomes a null value here.
			value.setNull();
		}

		// Value→String
		return toString(value);
	}
	
	private String toString(Value value)
	{
		// A null result tells the callers to write the null attribute instead of text.
		if (value.isNull()) { return null; }
		
		if (value.getType() == Value.TYPE_BINARY)
		{
			// Binary values are Base64-encoded so that they survive as XML text.
			return new String(Base64.encode(value.byteValue()));
		}
		else
		{
			return value.strValue();
		}
	}
	
	/**
	 * 名前の配列とValue配列のリストからXMLドキュメントを生成します
	 * 
	 * @param names 名前の配列
	 * @param list Value配列のリスト
	 * @return 生成されたドキュメント
	 */
	public Document toDocument(String[] names, List<Value[]> list)
	{
		// 文書の作成
		Document doc = createDocument(RECORD_NSURI,ELEMENT_RECORDSET);
		
		// 文書のルート
		Element root = doc.getDocumentElement();
		
		// Declares the default namespace on the root, the same as in the ResultSet variant.
		root.setAttribute("xmlns",RECORD_NSURI);
		
		for (int i=0; i<list.size(); i++)
		{
			// レコードの作成
			Element record = doc.createElementNS(RECORD_NSURI, ELEMENT_RECORD);
			
			Value[] values = list.get(i);
			
			// Only as many fields as both arrays allow are written: 3 names with a 2-element row
			// give 2 fields, and extra names or values are dropped.
			int len = Math.min(names.length, values.length);
			
			for (int j=0; j<len; j++)
			{
				// フィールドの作成
				Element field = doc.createElementNS(RECORD_NSURI, ELEMENT_FIELD);
				field.setAttribute(ATTRIBUTE_NAME, names[j]);
				// The type attribute comes from each Value's own type, not from any column
				// metadata.
				field.setAttribute(ATTRIBUTE_TYPE, values[j].getType().toString());
				
				String s = toString(values[j]);
				if (s == null)
				{
					field.setAttribute(ATTRIBUTE_NULL, Boolean.TRUE.toString());
				}
				else
				{
					field.appendChild(doc.createTextNode(s));
				}
				
				record.appendChild(field);
			}

			root.appendChild(record);
		}
		return doc;
	}
}
