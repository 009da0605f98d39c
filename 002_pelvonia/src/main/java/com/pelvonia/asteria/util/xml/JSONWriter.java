/*
 * Converts a DOM element tree into JSON text written to a Writer. Each public write method opens a
 * brace and calls processElement, which recurses through the tree. For each element,
 * processElement first scans the children to gather the child keys, any repeated keys and the
 * text. It then writes either an object or a plain string or null. In an object, attributes come
 * first through processAttr, then child elements in document order, with each repeated name
 * grouped into one array by processArray. The option fields are read while output is produced, so
 * they must be set before calling write.
 */
package com.pelvonia.asteria.util.xml;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class JSONWriter {
	private Writer _writer;
	/**
	 * When true, indent(n) puts a newline and n tabs before each member; when false all output is
	 * on one line.
	 */
	private boolean _bIndent = true;
	/**
	 * Used around every key and string value; appendContent escapes only this quote kind and
	 * leaves the other quote character as it is.
	 */
	private char _quote = '"';
	/**
	 * When true, keys use the local name and xmlns declarations are skipped; when false, keys use
	 * the qualified name, e.g. "ns:item" instead of "item".
	 */
	private boolean _bIgnorePrefix = true;
	private boolean _omitRootElement = false;

	/**
	 * Text may stay buffered in the OutputStreamWriter until close() is called.
	 */
	public JSONWriter(OutputStream stream) {
		try {
			_writer = new OutputStreamWriter(stream, "utf-8");
		} catch (UnsupportedEncodingException e) {
		}
	}

	public JSONWriter(Writer writer) {
		_writer = writer;
	}

	public boolean isIndent() {
		return _bIndent;
	}

	public void setIndent(boolean b) {
		_bIndent = b;
	}

	public boolean isQuoteIsDQ() {
		return _quote == '"';
	}

	public void setQuoteIsDQ(boolean b) {
		_quote = b ? '"' : '\'';
	}

	public boolean isIgnorePrefix() {
		return _bIgnorePrefix;
	}

	public void setIgnorePrefix(boolean b) {
		_bIgnorePrefix = b;
	}

	public boolean doOmitRootElement() {
		return _omitRootElement;
	}

	public void setOmitRootElement(boolean b) {
		_omitRootElement = b;
	}

	public void close() throws IOException {
		_writer.close();
	}

	/**
	 * The local name is null for nodes built without namespace support, so the node name is used
	 * then.
	 */
	private String getKey(Node node) {
		String key = node.getLocalName();
		if (key == null || _bIgnorePrefix == false) {
			key = node.getNodeName();
		}
		return key;
	}

	private void write(String str) throws IOException {
		_writer.write(str);
	}

	private void writeQuote(String str) throws IOException {
		_writer.write(_quote);
		_writer.write(str);
		_writer.write(_quote);
	}

	private void writeln() throws IOException {
		_writer.write("\n");
	}

	private void indent(int n) throws IOException {
		if (_bIndent) {
			writeln();
			for (int i = 0; i < n; i++) {
				write("\t");
			}
		}
	}

	/**
	 * Escapes backslash, the active quote, newline, carriage return and tab; all other characters
	 * pass through. With double quotes, a"b becomes a\"b, while it's stays it's.
	 */
	private void appendContent(StringBuilder buf, String str) {
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);

			switch (c) {
			case '\\':
				buf.append("\\\\");
				continue;

			case '"':
				if (_quote == '"') {
					buf.append("\\\"");
				} else {
					buf.append(c);
				}
				continue;

			case '\'':
				if (_quote == '\'') {
					buf.append("\\'");
				} else {
					buf.append(c);
				}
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
				buf.append(c);
				continue;
			}
		}
	}

	public void write(Document doc) throws IOException {
		write(doc, _omitRootElement);
	}

	/**
	 * With the root omitted, each element child of the root becomes a member of the top object at
	 * depth 1, and the root's own attributes and text are not written.
	 */
	public void write(Document doc, boolean omitRootElement) throws IOException {
		if (!omitRootElement) {
			write(doc.getDocumentElement());
		} else {
			boolean first = true;
			write("{");
			for (Node node = doc.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
				int type = node.getNodeType();
				if (type != Node.ELEMENT_NODE) {
					continue;
				}
				if (!first) {
					write(",");
				}
				processElement((Element) node, 1, true);
				first = false;
			}
			if (_bIndent) {
				writeln();
			}
			write("}");
		}
	}

	/**
	 * Wraps the element as the only member of an outer object, e.g. <a>x</a> becomes {"a":"x"}
	 * when indentation is off.
	 */
	public void write(Element el) throws IOException {
		write("{");
		processElement(el, 1, true);
		if (_bIndent) {
			writeln();
		}
		write("}");
	}

	/**
	 * outputKey is false for array items, which are written without a key.
	 */
	private void processElement(Element el, int depth, boolean outputKey) throws IOException {
		indent(depth);

		if (outputKey) {
			String key = getKey(el);
			writeQuote(key);
			write(":");
		}

		NamedNodeMap map = el.getAttributes();
		Node node;
		List<String> childList = null;
		Set<String> duplicates = null;
		StringBuilder contentBuf = null;

		// First pass: childList keeps distinct child keys in order, duplicates holds keys seen
		// again, and contentBuf concatenates escaped text and CDATA.
		for (node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
			int type = node.getNodeType();
			if (type == Node.ELEMENT_NODE) {
				String childKey = getKey(node);
				if (childList == null) {
					childList = new ArrayList<String>();
				}
				if (childList.contains(childKey)) {
					if (duplicates == null) {
						duplicates = new HashSet<String>();
					}
					duplicates.add(childKey);
				} else {
					childList.add(childKey);
				}
			} else if (type == Node.CDATA_SECTION_NODE || type == Node.TEXT_NODE) {
				if (contentBuf == null) {
					contentBuf = new StringBuilder();
				}
				appendContent(contentBuf, node.getNodeValue());
			} else if (type == Node.ENTITY_REFERENCE_NODE) {
				if (contentBuf == null) {
					contentBuf = new StringBuilder();
				}
				// Entity references stay in their &name; form and are not expanded.
				contentBuf.append("&");
				contentBuf.append(node.getNodeName());
				contentBuf.append(";");
			}
		}

		// Any attribute or child element makes this an object; otherwise the element becomes its
		// text or null.
		boolean bObject = (map != null && map.getLength() > 0) || childList != null;

		if (bObject) {
			write("{");
			// bAdd records whether a member is already written, so the next member gets a leading
			// comma.
			boolean bAdd = processAttr(map, depth + 1);

			if (childList != null) {
				// 자식 요소를 순서대로 출력한다.
				Set<String> duplicates2 = null;
				// Working copy: a repeated key is removed once its array is written. For children
				// b, c, b, the first b writes ["b1","b2"], c is written normally, and the second b
				// is skipped.
				if (duplicates != null) {
					duplicates2 = new HashSet<String>(duplicates);
				}
				for (node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
					if (node.getNodeType() != Node.ELEMENT_NODE) {
						continue;
					}
					String childKey = getKey(node);
					if (duplicates == null || duplicates.contains(childKey) == false) {
						if (bAdd) {
							write(",");
						}
						processElement((Element) node, depth + 1, true);
						bAdd = true;
					} else {
						if (duplicates2.contains(childKey)) {
							if (bAdd) {
								write(",");
							}
							processArray((Element) node, depth + 1);
							duplicates2.remove(childKey);
							bAdd = true;
						}
					}
				}
			} else if (contentBuf != null) {
				if (bAdd) {
					write(",");
				}
				indent(depth + 1);
				writeQuote("content");
				write(":");
				writeQuote(contentBuf.toString());
			}

			indent(depth);
			write("}");
		} else {
			// Leaf element: <a/> gives "a":null, and <a>x</a> gives "a":"x".
			if (contentBuf != null) {
				writeQuote(contentBuf.toString());
			} else {
				write("null");
			}
		}
	}

	/**
	 * Returns whether any attribute was written, so the caller knows to put a comma before the
	 * first child.
	 */
	private boolean processAttr(NamedNodeMap map, int depth) throws IOException {
		if (map == null || map.getLength() == 0) {
			return false;
		}

		StringBuilder buf = new StringBuilder();
		boolean bAdd = false;

		for (int i = 0; i < map.getLength(); i++) {
			Attr attr = (Attr) map.item(i);
			// ignore xmlns:xx
			if (_bIgnorePrefix && "http://www.w3.org/2000/xmlns/".equals(attr.getNamespaceURI())) {
				continue;
			}
			// The buffer is reused for every attribute, so it is cleared before each value.
			buf.setLength(0);
			if (bAdd) {
				write(",");
			}
			indent(depth);
			String key = getKey(attr);
			appendContent(buf, attr.getValue());
			writeQuote(key);
			write(":");
			writeQuote(buf.toString());
			bAdd = true;
		}

		return bAdd;
	}

	/**
	 * Writes this element and every later sibling with the same key as unkeyed items of one array,
	 * in document order.
	 */
	private void processArray(Element el, int depth) throws IOException {
		indent(depth);

		String key = getKey(el);
		writeQuote(key);
		write(":[");
		processElement(el, depth + 1, false);
		Node node;
		for (node = el.getNextSibling(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE && getKey(node).equals(key)) {
				write(",");
				processElement((Element) node, depth + 1, false);
			}
		}
		indent(depth);
		write("]");
	}

	public static String toString(Document doc, boolean indent) {
		return toString(doc.getDocumentElement(), indent);
	}

	/**
	 * A fresh writer on a StringWriter is used. On an IOException the stack trace is printed and
	 * the partial text is returned.
	 */
	public static String toString(Element el, boolean indent) {
		StringWriter sw = new StringWriter();
		JSONWriter jw = new JSONWriter(sw);
		jw.setIndent(indent);
		try {
			jw.write(el);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sw.toString();
	}

	public static void main(String[] args) throws Exception {

		File f = new File(args[0]);
		boolean indent = true;
		if (args.length > 1) {
			// Any value other than "true" (case-insensitive) turns indentation off.
			indent = Boolean.valueOf(args[1]);
		}
		System.out.println(toString(DOMUtil.newInstance().parse(f), indent));
	}
}
