/*
 * Writes an XML field definition back out as an indented sample document. Field 0 becomes the root
 * element and gets the namespace declarations. Each later field is attached by comparing its depth
 * with that of the most recent element field. The finished DOM is written through XMLWriter, and
 * the output stream is closed afterwards.
 */
package com.pelvonia.asteria.flowbuilder2.stream.field.io;

import com.pelvonia.asteria.flowbuilder2.stream.field.FieldXML;
import com.pelvonia.asteria.flowbuilder2.stream.field.Namespace;
import com.pelvonia.asteria.flowbuilder2.stream.field.XMLFieldDefinition;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.XMLWriter;
import com.pelvonia.ipex.stream.OutputStreamByStream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class XMLExporter {
	
	public void exportTo(XMLFieldDefinition fd, OutputStream os)
	throws IOException {
		Document doc = DOMUtil.newInstance().createDocument();

		// 第一番目のフィールド
		FieldXML f = (FieldXML) fd.getField(0);
		// The definition must contain at least one field, and the first must be an element,
		// because it is cast to Element and used as the document root.
		Element root = (Element) createNode(doc, fd, f);
		
		if (fd.getNamespaceList() != null) {
			for (Iterator it=fd.getNamespaceList().iterator(); it.hasNext(); ) {
				Namespace ns = (Namespace) it.next();
				// The prefix "#default" stands for the unprefixed namespace, so it is written as a
				// plain xmlns attribute.
				if ("#default".equals(ns.getPrefix())) {
					root.setAttribute("xmlns", ns.getURI());
				} else {
					root.setAttribute("xmlns:" + ns.getPrefix(), ns.getURI());
				}
			}
		}
		
		doc.appendChild(root);
		
		// 残っているフィールド
		FieldXML preField = f;
		Element preElement = root;
		for (int i=1; i<fd.size(); i++) {
			f = (FieldXML) fd.getField(i);
			Node newNode = createNode(doc, fd, f);
			Element target=null;
			
			// A field one level deeper than the last element is its child. Otherwise the code
			// climbs one parent per level from the last element's depth down to the field's depth.
			// For example, last element at depth 2 and new field at depth 1: two climbs reach the
			// depth-0 element, which becomes the parent. Attributes sit at their element's depth
			// plus one, so they take the first branch.
			if (f.getDepth() - 1 == preField.getDepth()) {
				target = preElement;
				
			} else {
				// 前のフィールドの深さ >= 今回のフィールドの深さ
				int d = preField.getDepth();
				target = preElement;
				for (; d >= f.getDepth(); d--) {
					target = (Element) target.getParentNode();
				}
			}
			
			if (f.isElement()) {
				target.appendChild(newNode);
			} else {
				target.setAttributeNode((Attr) newNode);
			}
			
			// A repeating field gets a second node with the same name, so the sample shows the
			// repetition.
			if (f.isRepeat()) {
				target.appendChild(createNode(doc, fd, f));
			}

			// Only elements become the reference point; attributes never do, because nothing can
			// nest under them.
			if (f.isElement()) {
				preField = f;
				preElement = (Element) newNode;
			}
		}
		
		OutputStreamByStream oss = new OutputStreamByStream(os);
		try {
			XMLWriter writer = new XMLWriter(oss);
			writer.setIndent(true);
			writer.write(doc);			
		} finally {
			oss.close();
		}
		
	}

	private Node createNode(Document doc, XMLFieldDefinition fd, FieldXML f) {
		String nsuri = null;
		String name = f.getName();
		
		// A prefixed name takes its URI from the definition's prefix table. Unprefixed elements
		// take the default namespace, while unprefixed attributes stay in no namespace, as XML
		// namespace rules require.
		int idx = name.indexOf(':');
		if (idx != -1) {
			String prefix = name.substring(0, idx);
			nsuri = fd.getNamespaceURI(prefix);
		} else {
			if (f.isElement()) {
				nsuri = fd.getDefaultNamespaceURI();
			}
		}
		
		if (f.isElement()) {
			return doc.createElementNS(nsuri, name);
		} else {
			return (Node) doc.createAttributeNS(nsuri, name);
		}
	}
}
