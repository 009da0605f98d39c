/*
 * Holds an XML stream's field layout as a flat list of FieldXML entries, each with a depth, plus
 * an optional list of namespace prefix/URI pairs. The tree shape comes from depth alone. assignTo
 * walks the flat list and rebuilds the nesting in the DOM, while assign and processNode flatten a
 * saved Field tree back into the list in depth-first document order. validate checks namespaces,
 * the root and each field's rules, and gathers every problem into one exception message. Namespace
 * changes made through setNamespaceList produce undoable edits, and importFieldDefinition combines
 * such an edit with the inherited field import.
 */
package com.pelvonia.asteria.flowbuilder2.stream.field;

import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.stream.StreamMetaData;
import com.pelvonia.asteria.flowbuilder2.stream.command.NamespaceChangeCommand;
import com.pelvonia.asteria.flowbuilder2.stream.field.io.IOType;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.ipex.util.NameCharacter;

import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLFieldDefinition extends NestedFieldDefinition {
	public static final String XML_NAMESPACE = "http://www.w3.org/XML/1998/namespace";
	public static final String XMLNS_NAMESPACE = "http://www.w3.org/2000/xmlns/";

	private static final String E_NAMESPACE = "Namespace";
	private static final String A_PREFIX = "prefix";
	private static final String A_URI = "uri";
	private static final String A_NODETYPE = "nodeType";

	public static final String DEFAULT_NAMESPACE_PREFIX = "#default";
	public static final String COLNAME_NODE_TYPE = "NodeType";
	
	/**
	 * Stays null until a namespace is added or set. It holds Namespace objects in insertion order,
	 * and prefix lookups return the first match.
	 */
	private List _nsList; // Element=Namespace
	
	/**
	 * Uses the accept types from StreamMetaData when an instance is returned, and otherwise falls
	 * back to a fixed set of six scalar types.
	 */
	private static FieldType[] getDefaultAcceptTypes() {
		StreamMetaData meta = StreamMetaData.getInstance(256);
		if(meta != null) {
			return meta.getAcceptFieldTypes();
		}else{
			return new FieldType[] {
				FieldType.STRING,
				FieldType.BOOLEAN,
				FieldType.INTEGER,
				FieldType.DOUBLE,
				FieldType.DECIMAL,
				FieldType.DATETIME,
			};
		}
	}
	
	public XMLFieldDefinition() {
		super(getDefaultAcceptTypes());
	}
	
	public XMLFieldDefinition(FieldType[] acceptTypes) {
		super(acceptTypes);
	}
	
	public String getType() {
		return "XML";
	}
	
	public FieldTableModel getModel() {
		return new XMLFieldTableModel(this);
	}
	public FieldXML getFieldXML(int idx){
		return (FieldXML) _list.get(idx);
	}
	/**
	 * A field can move down a level only if an earlier row can take it as a child, so row 0 and
	 * fields not in the list never can. When the previous row has the same depth, it must be an
	 * element (node type 1). When the previous row is deeper, true is returned. Example: an
	 * element at depth 1 before f at depth 1 gives true, an attribute there gives false, and a
	 * depth 0 row before f at depth 1 gives false.
	 */
	public boolean canBranchDown(Field f){
		int idx = _list.indexOf(f);
		if(idx <= 0) return false;
		FieldXML fx = (FieldXML)f;
		FieldXML prev = (FieldXML) _list.get(--idx);
		if(prev == null) return false;
		if(prev.getDepth() == fx.getDepth()){
			return (prev.getNodeType() == 1);
		}else if(prev.getDepth()> fx.getDepth()){
			return true;
		}
		return false;
	}
	
	/**
	 * New fields are non-repeating elements (node type 1) at depth 0.
	 */
	public Field createField(String name, FieldType type) {
		return new FieldXML(name, type, false, 1, 0);
	}
	
	/**
	 * The reserved xml and xmlns prefixes count as declared without being in the list. Any other
	 * prefix must match an entry exactly, and the #default entry matches like any other prefix.
	 */
	public boolean containsPrefix(String prefix) {
		if("xml".equals(prefix) || "xmlns".equals(prefix)) return true;
		if(_nsList == null) return false;
		for(int i=0;i<_nsList.size();i++) {
			Namespace ns = (Namespace) _nsList.get(i);
			if(ns.getPrefix().equals(prefix)) return true;
		}
		return false;
	}
	public List getNamespaceList() {
		return _nsList;
	}
	public UndoableEdit setNamespaceList(List list) {
		// Returns null, with no event and no edit, when both lists are null or are equal by
		// List.equals. The given list is stored by reference.
		if((list == null && _nsList == null) || (list != null && list.equals(_nsList))) return null;
		List old = _nsList;
		_nsList = list;
		UndoableEdit undo = new NamespaceChangeCommand(this, old, list);
		// The edit is passed through fireEvent, and whatever that returns is what the caller
		// receives.
		undo = fireEvent(24, null, -1, undo, old);
		return undo;
	}
	
	public boolean validName(String name) {
		if(name == null || name.length() == 0) return false;
		return NameCharacter.validQName(name);
	}

	public static boolean validNamespacePrefix(String prefix) {
		// The #default placeholder is accepted even though it is not an NCName. Any other prefix
		// must be a valid NCName.
		return(prefix.equals(DEFAULT_NAMESPACE_PREFIX) || NameCharacter.validNCName(prefix));
	}
	
	public void addNamespace(String prefix, String uri) {
		addNamespace(new Namespace(prefix, uri));
	}
	public void addNamespace(Namespace ns) {
		if(_nsList == null) _nsList = new ArrayList();
		_nsList.add(ns);
	}
	/**
	 * Resolves xml and xmlns to their fixed W3C URIs, then searches the declared list. It returns
	 * null when nothing matches or no list exists.
	 */
	public String getNamespaceURI(String prefix) {
		if(prefix.equals("xml")) return XML_NAMESPACE;
		if(prefix.equals("xmlns")) return XMLNS_NAMESPACE;
		if(_nsList == null) return null;
		for(int i=0;i<_nsList.size();i++) {
			Namespace ns = (Namespace) _nsList.get(i);
			if(ns.getPrefix().equals(prefix)) return ns.getURI();
		}
		return null;
	}
	
	/**
	 * The default namespace is stored as an ordinary entry under the #default prefix.
	 */
	public String getDefaultNamespaceURI() {
		return getNamespaceURI(DEFAULT_NAMESPACE_PREFIX);
	}
	
	public IOType[] supportImportTypes() {
		IOType[] ret = new IOType[]{
			IOType.XML,
			IOType.JSON,
			IOType.FFT
		};
		return ret;
	}
	public IOType[] supportExportTypes() {
		IOType[] ret = new IOType[]{
			IOType.FFT,
			IOType.XML
		};
		return ret;
	}
	
	/**
	 * Each failed check appends a formatted message to buf, with a newline between messages, and
	 * checking goes on. A single exception therefore lists every problem found. An empty field
	 * list still throws if any namespace errors were found.
	 */
	public void validate() throws Exception {
		BuilderInfo MF = BuilderInfo.getInstance();
		
		StringBuffer buf = null;
		if(_nsList != null) {
			for(int i=0;i<_nsList.size();i++) {
				Namespace ns = (Namespace)_nsList.get(i);
				if(!validNamespacePrefix(ns.getPrefix())) {
					if(buf == null) {
						buf = new StringBuffer();
					}else{
						buf.append("\n");
					}
					buf.append(
						MF.getFormatString(2204,ns.getPrefix())
					);
				}
				//check duplication
				for(int j=0;j<i;j++) {
					// Each entry is compared only with the entries before it. A prefix used three
					// times therefore yields one message at its second use and two at its third.
					Namespace other = (Namespace)_nsList.get(j);
					if(ns.getPrefix().equals(other.getPrefix())) {
						if(buf == null) {
							buf = new StringBuffer();
						}else{
							buf.append("\n");
						}
						buf.append(
							MF.getFormatString(2205,ns.getPrefix())
						);
					}
				}
			}
		}
		
		if(size() == 0) {
			if(buf != null) throw new Exception(buf.toString());
			return;
		}
		FieldXML root = (FieldXML) _list.get(0);
		// The first field is the document root. It must be at depth 0, must not repeat and must
		// not be an attribute.
		if(root.getDepth() != 0 || root.isRepeat() || root.isAttribute()) {
			if(buf == null) {
				buf = new StringBuffer();
			}else{
				buf.append("\n");
			}
			buf.append(
				MF.getFormatString(2207,root.getName())
			);
		}
		
		FieldXML pre = null;
		for(int i=0;i<size();i++) {
			FieldXML f = (FieldXML) _list.get(i);
			//check name
			if(!validName(f.getName())) {
				if(buf == null) {
					buf = new StringBuffer();
				}else{
					buf.append("\n");
				}
				buf.append(
					MF.getFormatString(2000,UI.LABEL_FIELD,f.getName())
				);
			}
			//check acceptable type
			if(!isAcceptType(f.getType())) {
				if(buf == null) {
					buf = new StringBuffer();
				}else{
					buf.append("\n");
				}
				buf.append(
					MF.getFormatString(2206,f.getName(),f.getType())
				);
			}
			//prefix check
			if(f.getName().indexOf(':') != -1) {
				// The text before the first colon is the prefix. For example, ns:item checks ns,
				// which must be xml, xmlns or a declared prefix.
				int idx = f.getName().indexOf(':');
				String prefix = f.getName().substring(0,idx);
				if(!containsPrefix(prefix)) {
					if(buf == null) {
						buf = new StringBuffer();
					}else{
						buf.append("\n");
					}
					buf.append(
						MF.getFormatString(2208,f.getName())
					);
				}
			}
			//descendant check
			if(pre != null) {
				// pre is the last element seen, so attributes are ignored when judging nesting.
				// Only the root may sit at depth 0, and a field may sit at most one level below
				// pre. Example: after an element at depth 1, a field at depth 3 is reported.
				if(f.getDepth() == 0 || pre.getDepth() < f.getDepth() - 1) {
					if(buf == null) {
						buf = new StringBuffer();
					}else{
						buf.append("\n");
					}
					buf.append(
						MF.getFormatString(2209,f.getName())
					);
				}
			}
			// attributes cannot repeat
			if(f.isAttribute() && f.isRepeat()) {
				if(buf == null) {
					buf = new StringBuffer();
				}else{
					buf.append("\n");
				}
				buf.append(
					MF.getFormatString(2015,f.getName())
				);
			}
			// Only elements update pre, so a field that follows an attribute is measured against
			// the nearest element before it.
			if(f.isElement()) pre = f;
		}

		if(buf != null) throw new Exception(buf.toString());
	}

	public Object clone() {
		// The namespace list is rebuilt from new Namespace objects, so changing one definition's
		// list does not touch the other's.
		XMLFieldDefinition ret = (XMLFieldDefinition)super.clone();
		if(_nsList != null) {
			ret._nsList = new ArrayList(_nsList.size());
			for(int i=0;i<_nsList.size();i++) {
				Namespace ns = (Namespace)_nsList.get(i);
				ret.addNamespace(ns.getPrefix(), ns.getURI());
			}	
		}
		return ret;
	}
	/**
	 * Requires inherited equality first, then compares the namespace lists, where null equals only
	 * null.
	 */
	public boolean equals(Object o) {
		if(!super.equals(o)) return false;
		if(o instanceof XMLFieldDefinition) {
			XMLFieldDefinition fd = (XMLFieldDefinition)o;
			if(_nsList == null) {
				return (fd.getNamespaceList() == null);
			}else{
				return _nsList.equals(fd.getNamespaceList());
			}
		}
		return false;
	}
	
	/**
	 * Writes the Namespace children first, then the Field tree, and gives every created element
	 * el's namespace URI and prefix. nodeTarget is the parent for the current field. A deeper step
	 * makes the previous Field element the parent, and a shallower step climbs one parent per
	 * level. Example: depths 0, 1, 1, 0 attach the first Field to el, the next two under that
	 * Field, and the last back under el.
	 */
	public void assignTo(Element el) {
		Document doc = el.getOwnerDocument();
		String nsuri = el.getNamespaceURI();
		String nameField = "Field";
		if(el.getPrefix() != null) {
			nameField = el.getPrefix() + ":" + nameField; 
		}
		if(_nsList != null) {
			for(int i=0;i<_nsList.size();i++) {
				String nameNS = E_NAMESPACE;
				if(el.getPrefix() != null) {
					nameNS = el.getPrefix() + ":" + nameNS; 
				}
				Namespace ns = (Namespace)_nsList.get(i);
				Element elNamespace = doc.createElementNS(nsuri, nameNS);
				elNamespace.setAttribute(A_PREFIX, ns.getPrefix());
				elNamespace.setAttribute(A_URI, ns.getURI());
				el.appendChild(elNamespace);
			}
		}
		
		Node nodeTarget = el;
		Node nodePrev = null;
		int prevDepth = 0;
		for(int i=0;i<_list.size();i++) {
			FieldXML f = (FieldXML) _list.get(i);
			if(prevDepth < f.getDepth()) {
				nodeTarget = nodePrev;
			}else if(prevDepth > f.getDepth()) {
				for(int n = prevDepth;n > f.getDepth();n--) {
					nodeTarget = nodeTarget.getParentNode();
				}
			}
			
			Element elField = doc.createElementNS(nsuri, nameField); 
			elField.setAttribute("name", f.getName());
			elField.setAttribute("type", f.getType().toString());
			elField.setAttribute("repeat", Boolean.toString(f.isRepeat()));
			elField.setAttribute(A_NODETYPE, FieldXML.nodeType2Str(f.getNodeType()));
			if(isSerializeFieldId()) {
				elField.setAttribute("id", f.getId());
			}
			if(f.getLabel() != null) elField.setAttribute("label", f.getLabel());
			// The expanded attribute is written only for fields that have children.
			if(hasChild(f)){
				elField.setAttribute("expanded", Boolean.toString(f.isExpand()));
			}
			
			nodeTarget.appendChild(elField);
			nodePrev = elField;
			prevDepth = f.getDepth();
		}
	}
	/**
	 * Clears both lists, adds each Namespace child it meets, and stops at the first Field child,
	 * which it reads as the root. Any children after that root, including further Namespace or
	 * Field elements, are not read.
	 */
	public void assign(Element el) {
		_list.clear();
		_nsList = null;
		
		String nsuri = el.getNamespaceURI();		
		for(Node node = el.getFirstChild();node != null;node = node.getNextSibling()) {
			if(node.getNodeType() == Node.ELEMENT_NODE &&
				DOMUtil.isQName(node, nsuri, E_NAMESPACE) ) {
				
				Element ns = (Element)node;
				String prefix = ns.getAttribute(A_PREFIX);
				String uri = ns.getAttribute(A_URI);
				addNamespace(prefix, uri);
			}else if(node.getNodeType() == Node.ELEMENT_NODE &&
				DOMUtil.isQName(node, el.getNamespaceURI(), "Field") ) {
				
				processNode((Element)node, 0);
				return;
			}
		}
	}
	/**
	 * Adds the field before recursing into its Field children, so the list comes out in pre-order
	 * with depth counted from the root at 0. A missing or unknown type becomes STRING. A missing
	 * repeat or expanded attribute parses as false through Boolean.valueOf.
	 */
	private void processNode(Element el, int depth) {
		String name = el.getAttribute("name");
		FieldType ft = FieldType.strToType(el.getAttribute("type"));
		if(ft == null) ft = FieldType.STRING;
		boolean bRepeat = Boolean.valueOf(el.getAttribute("repeat")).booleanValue();
		int nodeType = FieldXML.str2NodeType(el.getAttribute(A_NODETYPE));
		
		boolean bExpand = Boolean.valueOf(el.getAttribute("expanded")).booleanValue();
		//Force the expansion status to be true when there are no child nodes.
		if(!el.hasChildNodes()) bExpand = true;
	
		FieldXML f = new FieldXML(name, ft, bRepeat, nodeType, depth);
		// An id is set only when the attribute is present; otherwise the id from construction
		// stays.
		if(el.hasAttribute("id")) {
			f._id = el.getAttribute("id");
		}
		if(el.getAttributeNode("label") != null) {
			f.setLabel(el.getAttribute("label"));
		}
		f.setExpand(bExpand);
		f.setOwner(this);
		_list.add(f);

		for(Node node = el.getFirstChild();node != null;node = node.getNextSibling()) {
			if(node.getNodeType() == Node.ELEMENT_NODE &&
				DOMUtil.isQName(node, el.getNamespaceURI(), "Field") ) {
				
				processNode((Element)node, depth + 1);
			}

		}
	}
	/**
	 * Returns a 1-based position among same-named siblings that are non-repeating elements. It
	 * returns 0 when the field is an attribute, repeats, or has no such namesake. Siblings are
	 * rows at the same depth: deeper rows are skipped as descendants, and a shallower row ends the
	 * scan. Earlier matches give their count plus one, and otherwise any later match gives 1.
	 * Example: siblings a, b, a give 1, 0, 2.
	 */
	public int getFieldIndex(FieldXML f) {
		if(f.isAttribute() || f.isRepeat()) return 0;
		int idx = indexOf(f);
		int depth = f.getDepth();
		int cnt = 0;
		for(int i = idx - 1;i>=0;i--) {
			FieldXML prev = getFieldXML(i);
			if(prev.getDepth() > depth) continue;
			if(prev.getDepth() != depth) break;
			if(!prev.isAttribute() &&
				!prev.isRepeat() &&
				prev.getName().equals(f.getName()))
			{
				cnt++;
			}
		}
		if(cnt > 0) return cnt+1;
		
		for(int i = idx + 1 ;i<_list.size() ;i++ ) {
			FieldXML next = getFieldXML(i);
			if(next.getDepth() > depth) continue;
			if(next.getDepth() != depth) break;
			if(!next.isAttribute() &&
				!next.isRepeat() &&
				next.getName().equals(f.getName()))
			{
				return 1;
			}
		}
		return 0;
	}
	public UndoableEdit importFieldDefinition(FieldDefinition fd,
		boolean keepFieldId, String oldName) 
	{
		// Only another XMLFieldDefinition can be imported.
		if(!(fd instanceof XMLFieldDefinition)) {
			throw new IllegalStateException(); 
		}
		
		List nsList = ((XMLFieldDefinition)fd).getNamespaceList();
		if(nsList != null) {
			// Each Namespace is cloned, so the two definitions do not share namespace objects.
			List list = new ArrayList(nsList.size());
			for(int i=0;i<nsList.size();i++) {
				list.add(((Namespace)nsList.get(i)).clone());
			}
			nsList = list;
		}
		UndoableEdit nsUndo = setNamespaceList(nsList);
		
		UndoableEdit fieldUndo = super.importFieldDefinition(fd, keepFieldId, oldName);
		
		// When the namespace list was unchanged, only the field edit is returned. Otherwise both
		// edits go into one CompoundEdit, namespaces first, so a single undo reverts them
		// together.
		if(nsUndo == null) {
			return fieldUndo;
		}else{
			CompoundEdit ce = new CompoundEdit();
			ce.addEdit(nsUndo);
			ce.addEdit(fieldUndo);
			ce.end();
			return ce;
		}
	}
}
