/*
 * Derives an XML field definition from an XML document's structure. processNamespace runs first
 * and fills _nsMap with a prefix for every namespace URI, since getName relies on that map to
 * qualify names. processElement then walks the tree depth-first, adding one field per element and
 * per attribute. When repeat-as-record is set, same-named siblings collapse into one repeating
 * field. The definition is validated, and any failure is rethrown as ImportException.
 */
package com.pelvonia.asteria.flowbuilder2.stream.field.io;

import com.pelvonia.asteria.flowbuilder2.stream.StreamMetaData;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinitionFactory;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldXML;
import com.pelvonia.asteria.flowbuilder2.stream.field.XMLFieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.NodeIterator;
import com.pelvonia.asteria.util.xml.ProcessorException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XMLImporter extends AbstractImporter {
	/**
	 * Maps namespace URI to prefix. It is instance state, cleared at the start of each Document
	 * import, so one instance should not run two imports at once.
	 */
	private Map _nsMap = new HashMap();
	
	public XMLImporter() {
		this("XML", StreamMetaData.getInstance(256).getAcceptFieldTypes());
	}
	
	public XMLImporter(String fdType, FieldType[] acceptFieldTypes) {
		super(fdType, acceptFieldTypes);
	}
	
	public XMLFieldDefinition importFrom(InputStream is, XMLOption option)
	throws IOException, ImportException {
		try {
			Document doc = DOMUtil.newInstance().parse(is);
			return importFrom(doc, option);
		} catch (ProcessorException e) {
			throw new ImportException(e);
		}
	}
	
	public XMLFieldDefinition importFrom(Document doc) throws ImportException {
		return importFrom(doc, new XMLOption());
	}
	
	public XMLFieldDefinition importFrom(Document doc, XMLOption option) throws ImportException {
		_nsMap.clear();
		XMLFieldDefinition ret = (XMLFieldDefinition) FieldDefinitionFactory.getInstance(_fdType, _acceptFieldTypes);
		
		Element root = doc.getDocumentElement();
		processNamespace(ret, root);
		// Depth starts at 0 for the root, and children and attributes take depth plus one.
		processElement(ret, root, 0, option.isRepeatAsRecord());
		
		try {
			ret.validate();
		} catch (Exception e) {
			throw new ImportException(e);
		}
		
		return ret;
	}
	
	private FieldXML processElement(XMLFieldDefinition fd, Element el, int depth, boolean bRepeatAsRecord) {
		// 1: 要素, 2: 属性
		FieldXML f = new FieldXML(getName(el), FieldType.STRING, false, 1, depth);
		fd.add(f);
		
		NamedNodeMap attrs = el.getAttributes();
		if (attrs != null) {
			for (int i=0; i<attrs.getLength(); i++) {
				Attr attr = (Attr) attrs.item(i);
				// Namespace declarations, whether xmlns itself or xmlns:prefix, are not data, so
				// they produce no fields.
				if (! "xmlns".equals(attr.getName()) && 
					! "xmlns".equals(attr.getPrefix())) {
					fd.add(
						new FieldXML(getName(attr), FieldType.STRING, false, 2, depth+1));
				}
			}
		}
			
		Map map = new HashMap();
		for (Node node=el.getFirstChild(); node!=null; node=node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				String name = getName(node);
				
				// The map is local to this element, so the same name under different parents is
				// counted separately. Only the first same-named child is expanded; later ones just
				// mark it repeating. For example, in <r><a x="1"/><a y="2"/></r> the field a is
				// repeating and has attribute x only.
				if (bRepeatAsRecord) {
					FieldXML cf = (FieldXML) map.get(name);
					if (cf != null) {
						cf.setRepeat(true);
					} else {
						map.put(name, processElement(fd, (Element) node, depth+1, bRepeatAsRecord));
					}
				} else {
					processElement(fd, (Element) node, depth+1, bRepeatAsRecord);
				}
			}
		}
		
		return f;
	}
	
	private void processNamespace(XMLFieldDefinition fd, Element elRoot) {
		// XML形式のドキュメントすべての名前空間を取得
		List dnList = new ArrayList();  // プレフィックスがない名前空間用
		NodeIterator it = new NodeIterator(elRoot);
		// currentNode is taken first so the root's own declarations are included.
		for (Node node=it.currentNode(); node!=null; node=it.nextNode()) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {        			
				Element el = (Element) node;
				NamedNodeMap attrs = el.getAttributes();
				if (attrs != null) {
					for (int i=0; i<attrs.getLength(); i++) {
						Attr attr = (Attr) attrs.item(i);
						if ("xmlns".equals(attr.getName())) {
							String nsuri = attr.getNodeValue();
							if (! dnList.contains(nsuri)) {
								dnList.add(nsuri);
							}
							
						} else if ("xmlns".equals(attr.getPrefix())) {
							String nsuri = attr.getNodeValue();
							String prefix = attr.getLocalName();
							// When several prefixes declare one URI, the first one met in document
							// order is kept.
							if (! _nsMap.containsKey(nsuri)) {
								_nsMap.put(nsuri, prefix);
							}
						}
					}
				}
        	}
		}
		
		// プレフィックスがない名前空間プレフィックスを生成
		for (int i=0; i<dnList.size(); i++) {
			// Default-namespace URIs that also have an explicit prefix reuse it; the others get a
			// generated prefix, in the order they were first seen.
			String nsuri = (String) dnList.get(i);
			if (! _nsMap.containsKey(nsuri))
				_nsMap.put(nsuri, generatePrefix());
		}
		
		for (Iterator it2=_nsMap.entrySet().iterator(); it2.hasNext(); ) {
			Map.Entry entry = (Map.Entry) it2.next();
			String prefix = (String) entry.getValue();
			String nsuri = (String) entry.getKey();
			// Registration follows HashMap iteration order, which is unspecified.
			fd.addNamespace(prefix, nsuri);
		}
	}
	
	private String generatePrefix() {
		String prefix = "";
		char c = 'a';
		// c grows by n on each pass, so candidates run a, b, d, g, k, p, v. Once c passes 'z', an
		// "a" is prepended and the run restarts with "aa", "ab" and so on. The first candidate not
		// already used as a prefix is returned.
		for (int n = 0; true; n++) {
			c += n;
			if (c > 'z') {
				prefix = prefix + "a";
				c = 'a';
				n = 0;
			}
			
			String ret = prefix + Character.toString(c);
			if (! _nsMap.containsValue(ret))
				return ret;
		}
	}
	
	private String getName(Node node) {
		String nsuri = node.getNamespaceURI();
		String name = node.getLocalName();
		if (nsuri != null && nsuri.length() > 0) {
			// The xml namespace is bound to the reserved prefix "xml" and is never declared in
			// documents, so it is handled here. Other URIs take their prefix from _nsMap, and
			// names in no namespace stay unqualified.
			if (nsuri.equals("http://www.w3.org/XML/1998/namespace")) {
				name = "xml:" + name;
			} else {
				name = (String) _nsMap.get(nsuri) + ":" + name;
			}
		}
		
		return name;
	}
}
