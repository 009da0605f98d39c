/*
 * Builds a field definition from an HTML form. Tidy parses the input into a DOM, after any
 * non-UTF-8 input has been re-encoded to UTF-8. The DOM is walked for input, textarea and select
 * elements. Each distinct name attribute becomes one field, a file input also gets a companion
 * filename field, and a repeated checkbox name is widened to a string array. The result is
 * validated before it is returned, and any validation failure is rethrown as ImportException.
 */
package com.pelvonia.asteria.flowbuilder2.stream.field.io;

import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinitionFactory;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.util.xml.NodeIterator;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.tidy.Configuration;
import org.w3c.tidy.Tidy;

class HTMLImporter extends AbstractImporter {
	
	public HTMLImporter(String fdType, FieldType[] acceptFieldTypes) {
		super(fdType, acceptFieldTypes);
	}

	public FieldDefinition importFrom(InputStream is, TextOption option) throws IOException, ImportException {
		// Tidy で HTML を解析して DOM ツリーを取得
		Tidy tidy = new Tidy();
		tidy.setTidyMark(false);  // Tidyに関するコメントを出力しない。
		tidy.setQuiet(true);
		tidy.setShowWarnings(false);
		
		// UTF-8 以外のエンコーディングは UTF-8 に変換
		if(! option.getEncoding().equalsIgnoreCase("utf-8")) {
			// Tidy is always configured for UTF-8 below, so other encodings are decoded here line
			// by line and re-encoded as UTF-8 in memory. Every line, including the last, ends with
			// '\n' whatever separator the source used.
			InputStream nis = null;
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, option.getEncoding()));
				StringWriter writer = new StringWriter();
				String line;
				for (line = reader.readLine(); line != null; line = reader.readLine()) {
					writer.write(line);
					writer.write('\n');
				}
				nis = new ByteArrayInputStream(writer.toString().getBytes("utf-8"));
			} finally {
				// The original stream is closed here, once it has been fully read; the in-memory
				// copy is the stream that the close after parsing covers.
				is.close();
			}
			
			is = nis;
		}
		
		tidy.setCharEncoding(Configuration.UTF8);
		
		Document doc = null;
		try {
			doc = tidy.parseDOM(is, null);
		} finally {
			is.close();
		}
		
		if (doc == null)
			throw new ImportException(BuilderInfo.getInstance().getFormatString(2210));
		
		// Matching is case-insensitive and keeps document order, so fields are created in the
		// order the controls appear.
		List list = new ArrayList();
		String[] target = { "input", "textarea", "select" };
		
		NodeIterator it = new NodeIterator(doc);
		for (Node node=it.nextNode(); node!=null; node=it.nextNode()) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				String name = getNodeName(node);
				for (int i=0; i<target.length; i++) {
					if (target[i].equalsIgnoreCase(name)) {
						list.add(node);
						break;
					}
				}
			}
		}
		
		if (list.size() == 0)
			throw new ImportException(BuilderInfo.getInstance().getFormatString(2211));
		
		// フィールド定義を作成
		FieldDefinition fd = FieldDefinitionFactory.getInstance(_fdType, _acceptFieldTypes);
		// Keyed by field name, so the first element with a given name creates the field and later
		// ones can only change its type; elements without a name attribute are skipped.
		Map map = new HashMap();
		
		for (int i=0; i<list.size(); i++) {
			Element el = (Element) list.get(i);
			String name = getAttribute(el, "name");
			String type = getAttribute(el, "type");
			
			if (name != null) {
				Field f = (Field) map.get(name);
				if (f == null) {
					f = fd.createField(name);
					fd.add(f);
					map.put(name, f);
					
					// "input" タグの "file" タイプはファイル名用のフィールドも作成
					if ("input".equalsIgnoreCase(getNodeName(el)) &&
						"file".equalsIgnoreCase(getAttribute(el, "type"))) {
						// For example, an input of type file named "doc" yields the fields "doc"
						// and "doc_filename", in that order.
						String filenameKey = name + "_filename";
						Field filenameField = (Field) map.get(filenameKey);
						if (filenameField == null) {
							filenameField = fd.createField(filenameKey);
							fd.add(filenameField);
							map.put(filenameKey, filenameField);
						}
					}
				} else {
					// For example, two checkboxes named "c" give one field "c", which the second
					// one turns into STRING_ARRAY if the definition accepts that type. A repeated
					// radio or text name leaves the field's type unchanged.
					if (fd.isAcceptType(FieldType.STRING_ARRAY) &&
						"checkbox".equalsIgnoreCase(type)) {
						f.setType(FieldType.STRING_ARRAY);  // 2つ以上のチェックボックスは"STRING_ARRAY"。
					}
				}
			}
		}
		
		// フィールド定義を検証
		try {
			fd.validate();
		} catch (Exception e) {
			throw new ImportException(e);
		}
		return fd;
	}
	
	/**
	 * DOM nodes built without namespace support have a null local name, so this falls back to the
	 * plain node name.
	 */
	private static String getNodeName(Node node) {
		String name = node.getLocalName();
		if (name == null)
			name = node.getNodeName();
		return name;
	}
	
	/**
	 * Matches the attribute name case-insensitively, so NAME and name are treated alike; returns
	 * null when the element has no such attribute.
	 */
	private static String getAttribute(Element el, String name) {
		NamedNodeMap attrs = el.getAttributes();
		if (attrs == null) return null;
		
		for (int i=0; i<attrs.getLength(); i++) {
			if (name.equalsIgnoreCase(attrs.item(i).getNodeName())) {
				return attrs.item(i).getNodeValue();
			}
		}
		return null;
	}
}
