/*
 * Builds and edits XPath strings for fields of an XML field definition. A field's ancestors are
 * recovered from the flat list by walking backwards and taking the nearest earlier field at each
 * shallower depth. getXPath turns that root-first chain into a path, containsField checks it
 * against an existing path, and addParameter uses it to place a predicate after the matching step.
 * Fields passed in must belong to the definition given to the constructor, because their positions
 * are looked up in it.
 */
package com.pelvonia.asteria.flowbuilder2.property.xpath;

import com.pelvonia.asteria.flowbuilder2.stream.field.FieldXML;
import com.pelvonia.asteria.flowbuilder2.stream.field.XMLFieldDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * XPathを補助するクラス
 */
public class XPathBuilder {

	// XMLフィールド定義
	private XMLFieldDefinition _xml;

	/**
	 * 指定されたXMLフィールド定義に基づいたXPathBuilderのインスタンスを生成
	 * します。
	 * @param xml XMLフィールド定義
	 */
	public XPathBuilder(XMLFieldDefinition xml) {
		_xml = xml;
	}
	
	/**
	 * 指定されたフィールドのXPathを取得します。
	 * @param field フィールド
	 * @return XPath
	 */
	public String getXPath(FieldXML field) {
		// For the chain root, item and the attribute id this gives /root/item/@id.
		List list = getFieldList(field);
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < list.size(); i++) {
			FieldXML listField = (FieldXML)list.get(i);
			buf.append('/');
			if (listField.isAttribute())
				buf.append('@');
			buf.append(listField.getName());
		}
		return buf.toString();
	}

	/**
	 * 指定されたフィールドとその先祖ノードを含むフィールドリストを取得しま
	 * す。リストは上位の階層のフィールドから下位の階層のフィールドの順で要素
	 * を格納しています。
	 * @param field フィールド
	 * @return フィールドリスト
	 */
	private List getFieldList(FieldXML field) {
		List list = new ArrayList();
		list.add(field);
		// Walks back from the field, taking the nearest earlier field at each lower depth as the
		// next ancestor; for [root:0, a:1, item:1, id:2] and id it collects id, item, root and
		// skips a.
		int depth = field.getDepth() - 1;
		if (depth >= 0) {
			for (int i = _xml.indexOf(field) - 1; i >= 0; i--) {
				FieldXML ancestor = (FieldXML)_xml.getField(i);
				if (ancestor.getDepth() == depth) {
					list.add(ancestor);
					depth--;
				}
			}
		}
		// Collected child first, so the list is reversed to run from the root down.
		if (list.size() > 1) {
			List reversed = new ArrayList(list.size());
			for (int i = list.size() - 1; i >= 0; i--) {
				reversed.add(list.get(i));
			}
			list = reversed;
		}
		return list;
	}

	/**
	 * 指定されたXPathが指定されたフィールドを含んでいるかどうかを調べます。
	 * @param xpath XPath
	 * @param field フィールド
	 * @return 指定されたXPathがフィールドを含んでいるかどうか
	 */
	public boolean containsField(String xpath, FieldXML field) {
		List fieldList = getFieldList(field);
		// An attribute has no step of its own in the compared prefix, so only its owning elements
		// are matched.
		if (field.isAttribute())
			fieldList.remove(fieldList.size() - 1);
		List pathNames = new ArrayList();
		StringTokenizer st = new StringTokenizer(xpath, "/");
		while (st.hasMoreTokens()) {
			String s = st.nextToken();
			int idx = s.indexOf('[');
			// Predicates are dropped, so /root/item[@id="1"] still matches the names root and
			// item.
			if (idx != -1)	s = s.substring(0, idx);
			pathNames.add(s);
		}
		// Only the leading steps are compared, so extra trailing steps are allowed but a shorter
		// path cannot match.
		if (fieldList.size() > pathNames.size())
			return false;
		for (int i = 0; i < fieldList.size(); i++) {
			String s = (String)pathNames.get(i);
			FieldXML listField = (FieldXML)fieldList.get(i);
			String name = listField.getName();
			if (!name.equals(s))
				return false;
		}
		return true;
	}
	
	/**
	 * 指定されたXPathに新しくパラメータを加えます。
	 * @param xpath XPath
	 * @param field パラメータフィールド
	 * @param value パラメータ値
	 * @return 新しいXPath
	 */
	public String addParameter(
		String xpath,
		FieldXML field,
		String value)
	{
		// A path that does not run through the field is returned unchanged.
		if (!containsField(xpath, field))
			return xpath;
		List fieldList = getFieldList(field);
		if (field.isAttribute()) {
			fieldList.remove(fieldList.size() - 1);
		}
		StringTokenizer st = new StringTokenizer(xpath, "/");
		StringBuffer buf = new StringBuffer();
		int idx = 0;
		while (st.hasMoreTokens()) {
			String s = st.nextToken();
			buf.append('/').append(s);
			idx++;
			// The predicate goes right after the step of the field's element, or of the
			// attribute's owner. For /root/item/name and the attribute id under item this yields
			// /root/item[@id=v]/name; for the element item it yields /root/item[text()=v]/name.
			if (idx == fieldList.size()) {
				buf.append('[');
				if (field.isAttribute()) {
					buf.append('@').append(field.getName());
				} else {
					buf.append("text()");
				}
				// The value is inserted as given, so any quoting is up to the caller.
				buf.append('=').append(value).
					append(']');
			}
		}
		return buf.toString();
	}
}
