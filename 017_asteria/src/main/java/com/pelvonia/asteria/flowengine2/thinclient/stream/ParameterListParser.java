/*
 * Converts a ParameterList XML document into a map from field name to a Value, or to a Value array
 * for array-typed fields. parse walks each Field element under the root and reads the text of each
 * of its Value elements through getChildText. It converts that text by the field's type attribute
 * and stores the result in the map. Array fields collect their values in document order, while
 * other fields keep only the last one. No state is kept between calls.
 */
package com.pelvonia.asteria.flowengine2.thinclient.stream;

import com.pelvonia.asteria.flowengine2.thinclient.util.Base64;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ParameterListParser
{
	private static final String PARAMETERLIST_NSURI = "http://www.pelvonia.com/asteria/flowlibrary/ParameterList";

	private static final String ELEMENT_PARAMETERLIST = "ParameterList";
	private static final String ELEMENT_FIELD = "Field";
	private static final String ELEMENT_VALUE = "Value";

	private static final String ATTRIBUTE_NAME = "name";
	private static final String ATTRIBUTE_TYPE = "type";
		
	/**
	 * Returns null when the root is not a ParameterList element in the expected namespace;
	 * otherwise it returns a map, which is empty if no Field element carries a Value. Text nodes,
	 * comments and elements with another name or namespace are skipped at both levels.
	 */
	public Map<String,Object> parse(Document doc)
	{
		Element root = doc.getDocumentElement();
		
		// チェック
		if (!(PARAMETERLIST_NSURI.equals(root.getNamespaceURI()) && ELEMENT_PARAMETERLIST.equals(root.getLocalName()))) { return null; }
		
		Map<String,Object> map = new HashMap<String,Object>();
		for (Node node=root.getFirstChild(); node!=null; node=node.getNextSibling())
		{
			// フィールド要素を取得
			if (node.getNodeType() != Node.ELEMENT_NODE) { continue; }
			if (!(PARAMETERLIST_NSURI.equals(node.getNamespaceURI()) && ELEMENT_FIELD.equals(node.getLocalName()))) { continue; }
			
			Element field = (Element)node;
			
			String name= field.getAttribute(ATTRIBUTE_NAME);
			FieldType type = FieldType.strToType(field.getAttribute(ATTRIBUTE_TYPE));
			// A missing or unrecognised type attribute makes the field a plain string field.
			if (type == null) { type = FieldType.STRING; }
			
			// 値要素を取得(0個以上)
			for (Node child=node.getFirstChild(); child!=null; child=child.getNextSibling())
			{
				// 値要素を取得
				if (child.getNodeType() != Node.ELEMENT_NODE) { continue; }
				if (!(PARAMETERLIST_NSURI.equals(child.getNamespaceURI()) && ELEMENT_VALUE.equals(child.getLocalName()))) { continue; }
			
				Element valueElement = (Element)child;
				
				String s = getChildText(valueElement);
				if (s == null) { s = ""; } // 空文字列
								
				// 追加
				try
				{
					Value value=null;
					
					if (type == FieldType.BINARY)
					{
						// Binary text is taken as ASCII Base64 and decoded to the raw bytes.
						value = new Value(Base64.decode(s.getBytes("us-ascii")));					
					}
					else
					{
						value = new Value(type.toValueType(), s);
					}
					
					if (type.isArray()) // 配列の場合
					{
						// Each Value element grows the array by one and keeps document order:
						// three Value children give arrays of length 1, 2 and 3. Field elements
						// that share a name append to the same array.
						Value[] array = (Value[])map.get(name);
						if (array == null)
						{
							array = new Value[1];
							array[0] = value;
						}
						else
						{
							Value[] temp = new Value[array.length+1];
							System.arraycopy(array, 0, temp, 0, array.length);
							temp[array.length] = value;
							array = temp;
						}
						map.put(name, array);
					}
					else
					{
						// For a non-array field each Value overwrites the previous one, so the
						// last one wins. A Field with no Value element adds no map entry.
						map.put(name, value);
					}
				}
				catch (UnsupportedEncodingException ex)
				{
				}
				catch (ValueConvertException ex)
				{
				}
			}
		}
		
		return map;
	}

	/**
	 * Joins only the first contiguous run of text and CDATA children, and returns null when there
	 * is none. Non-text nodes before the run are skipped, and the first one after it ends the
	 * scan. For example, comment, "x", CDATA "y", <b/>, "z" gives "xy". A lone text node is
	 * returned directly, without a buffer.
	 */
	public static String getChildText(Element element)
	{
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
