/*
 * Turns a RecordSet XML document into a list of Value arrays, one array per Record element, in
 * document order. Within a record, the order of the Field elements gives the array positions, and
 * field names are not read. Each field's text is fetched by getChildText and converted by its type
 * attribute, with Base64 decoding for binary. A field that carries a null attribute becomes a
 * typed null Value. Element names and the namespace match what RecordSerializer writes.
 */
package com.pelvonia.asteria.flowengine2.thinclient.stream;

import com.pelvonia.asteria.flowengine2.thinclient.util.Base64;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * 
 * XMLをレコードにパースするクラス
 * 
 */
public class RecordParser
{
	private static final String RECORD_NSURI = "http://www.pelvonia.com/asteria/flowlibrary/record";
	
	private static final String ELEMENT_RECORDSET = "RecordSet";
	private static final String ELEMENT_RECORD = "Record";
	private static final String ELEMENT_FIELD = "Field";

	private static final String ATTRIBUTE_TYPE = "type";
	private static final String ATTRIBUTE_NULL = "null";

	/**
	 * XML文書からレコードオブジェクトのリストを生成します
	 * 
	 * @param doc RecordSetをルートに持つXML文書
	 * @return リストの各オブジェクトは1レコード分のValue配列です
	 */
	public List<Value[]> parse(Document doc)
	{
		// Unlike ParameterListParser, which returns null for a wrong root, this method throws
		// IllegalStateException when the root is not a RecordSet in the record namespace.
		Element root = doc.getDocumentElement();
		
		// チェック
		if (!(RECORD_NSURI.equals(root.getNamespaceURI()) && ELEMENT_RECORDSET.equals(root.getLocalName()))) { throw new IllegalStateException(); }
		
		List<Value[]> ret = new ArrayList<Value[]>();
		for (Node node=root.getFirstChild(); node!=null; node=node.getNextSibling())
		{
			// Record要素を取得
			if (node.getNodeType() != Node.ELEMENT_NODE) { continue; }
			if (!(RECORD_NSURI.equals(node.getNamespaceURI()) && ELEMENT_RECORD.equals(node.getLocalName()))) { continue; }
			
			// Collects one record's values in Field order. A Record that has no Field elements
			// yields an empty array.
			List<Value> values = new ArrayList<Value>();
			
			// Field要素を取得
			for (Node child=node.getFirstChild(); child!=null; child=child.getNextSibling())
			{
				// Field要素を取得
				if (child.getNodeType() != Node.ELEMENT_NODE) { continue; }
				if (!(RECORD_NSURI.equals(child.getNamespaceURI()) && ELEMENT_FIELD.equals(child.getLocalName()))) { continue; }

				Element field = (Element)child;
				
				FieldType type = FieldType.strToType(field.getAttribute(ATTRIBUTE_TYPE));
				// An absent or unknown type falls back to a string field.
				if (type == null) { type = FieldType.STRING; }

				Value value = null;
				
				// Only the presence of the null attribute counts, not its value, so null="false"
				// still gives a null. The field's text is then ignored.
				if (field.getAttributeNode(ATTRIBUTE_NULL) == null)
				{
					String s = getChildText(field);
					if (s == null) { s = ""; } // 空文字列
									
					// 追加
					try
					{
						if (type == FieldType.BINARY)
						{
							try
							{
								// The text is read as ASCII Base64 and decoded into a binary
								// Value.
								value = new Value(Base64.decode(s.getBytes("us-ascii")));
							}
							catch (UnsupportedEncodingException e)
							{
								e.printStackTrace();
							}
						}
						else
						{
							value = new Value(FieldType.toValueType(type), s);
						}
					}
					catch (ValueConvertException exception)
					{
						new IllegalStateException(exception.toString());
					}
				}
				else
				{
					// Builds a null Value that still carries the field's value type.
					value = new Value(FieldType.toValueType(type));
				}
				
				values.add(value);
			}

			Value[] array = new Value[values.size()];
			// The presized array is filled by toArray and is added as this record's entry.
			ret.add(values.toArray(array));
		}
		
		return ret;
	}

	/**
	 *	子テキストノードを取得して結合します
	 * 
	 * 
	 * @param element 対応する要素
	 * @return テキスト
	 */
	public static String getChildText(Element element)
	{
		// Follows the same logic as ParameterListParser.getChildText. It concatenates the first
		// contiguous run of text and CDATA children and stops at the first non-text node after
		// that run. It returns null when the element has no text child.
		StringBuffer buf = null;
		Node first = null;
		for (Node child=element.getFirstChild(); child!=null; child=child.getNextSibling())
		{
			if (child.getNodeType() != Node.TEXT_NODE && child.getNodeType() != Node.CDATA_SECTION_NODE)
			{
				if (first != null)
				{
					break;
				}
			}
			else
			{
				if (first == null)
				{
					first = child;
				}
				else
				{
					if (buf == null)
					{
						buf = new StringBuffer();
						buf.append(first.getNodeValue());
					}
					buf.append(child.getNodeValue());
				}
			}
		}
		
		if (first == null) { return null; }
		
		if (buf != null) { return buf.toString(); }
		
		return first.getNodeValue();
	}
}
