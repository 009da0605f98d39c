/*
 * Collects flat lists of mapped field values into a tree grouped by repeatable fields, then
 * renders that tree as a DOM document. The constructor sorts every field of the definition into
 * single-occurrence slots or a tree of repeatable entries. Each append call consumes one list of
 * values: it fills the sole slots first, then routes the rest down the entries, where rows whose
 * key fields match share one ValueTree. getDocument walks the slots and entries in definition
 * order, creating or reusing elements and attributes in the seed document or in a new one. clear
 * resets the collected values but keeps the entry structure built by the constructor.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import com.pelvonia.asteria.flowlibrary2.stream.FieldXML;
import com.pelvonia.asteria.flowlibrary2.stream.XMLFieldDefinition;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.value.Value;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RecordTree {

	private XMLFieldDefinition _fieldDef;
	/**
	 * Fields that occur once per document, keyed by field name. Each Trio holds the latest
	 * non-null value appended and, after getDocument, the node it was written to.
	 */
	private Map<String,Trio> _soleMap = new HashMap<>();
	/**
	 * Top-level repeatable groups. Every element is a ValueEntry, which the casts in append, clear
	 * and getDocument depend on.
	 */
	private List<FieldEntry> _repeatableList = new ArrayList<>();
	// attributes in the void namespace, removed once the document is built
	private LinkedList<Attr> _stripAttrList = null;
	private Document _doc;

	/**
	 * Node of the definition-side tree: a repeatable field and the repeatable fields nested
	 * directly under it.
	 */
	private static class FieldEntry {

		protected FieldXML _field = null;
		private List<FieldEntry> _repeatableList = null;
		/**
		 * Reused lookup key, refilled on each ValueEntry.append call.
		 */
		protected FieldHash _hashKey = new FieldHash();

		public FieldEntry(FieldXML field) {
			_field = field;
			_repeatableList = new ArrayList<>();
		}

		/**
		 * Shares the nested entry list with the source, so a ValueEntry made per ValueTree points
		 * at the same definition structure. Each instance still gets its own _hashKey from the
		 * field initializer.
		 */
		protected FieldEntry(FieldEntry entry) {
			_field = entry._field;
			_repeatableList = entry._repeatableList;
		}

		public FieldXML getField() {
			return _field;
		}

		public List<FieldEntry> getRepeatableList() {
			return _repeatableList;
		}

		/**
		 * Only repeatable fields become nested entries; other fields are ignored here.
		 */
		public void addField(FieldXML field) {
			if(field.isRepeat()) {
				_repeatableList.add(new FieldEntry(field));
			}
		}

	}

	/**
	 * Value-side counterpart of a FieldEntry. It holds one ValueTree per distinct combination of
	 * key-field values seen for its repeatable field, kept in first-seen order in _valueList.
	 */
	private class ValueEntry extends FieldEntry {

		private Map<Object,ValueTree> _valueMap = new HashMap<>();
		private List<ValueTree> _valueList = new ArrayList<>();

		public ValueEntry(FieldXML field) {
			super(field);
		}

		public ValueEntry(FieldEntry entry) {
			super(entry);
		}

		/**
		 * Takes from the list every item whose nearest repeatable ancestor or self is this entry's
		 * field, nulling each one so outer loops treat it as consumed, and groups those items by
		 * their key values. Example: two rows with the same key value land in one tree, whose
		 * nested entries then receive the remaining items of both rows.
		 */
		public void append(ArrayListEx list) {
			_hashKey.clear();
			int len = list.size();
			for(int i = 0; i < len; ++i) {
				FieldValue item = list.get(i);
				if(item != null) {
					FieldXML f = (FieldXML)item.getField();
					Value v = item.getFinalValue();
					String str = null;
					if(v != null && !v.isNull()) {
						str = v.strValue();
					}
					// Items belonging to deeper repeatables are left in the list for the matching
					// tree's nested entries.
					if(f.getRepeatableAncestorOrSelf() == _field) {
						_hashKey.add(f, str);
						if(list.setNull(i) == 0) {
							break;
						}
					}
				}
			}
			// HashMap calls _hashKey.equals on the stored ValueTrees. FieldHash and ValueTree
			// compare to each other by key-field values and hash the same way, so the reused key
			// finds a tree without allocating.
			ValueTree vt = _valueMap.get(_hashKey);
			if(vt == null) {
				// The tree copies the key's trios, since _hashKey is overwritten on the next call.
				vt = new ValueTree(this, _hashKey);
				_valueMap.put(vt, vt);
				_valueList.add(vt);
			}
			if(list.getCurrentSize() > 0) {
				vt.append(list);
			}
		}

		public void clear() {
			_valueMap.clear();
			_valueList.clear();
		}

		/**
		 * Occurrence indices count only trees that have a value, so an empty tree leaves no gap:
		 * with trees A (empty), B and C, B goes to position 1 and C to position 2.
		 */
		public void buildDocument(FieldXML targetField, Element targetElement) {
			int len = _valueList.size();
			int idx = 1;
			for(int i = 0; i < len; ++i) {
				ValueTree vt = _valueList.get(i);
				if(vt.hasValue()) {
					vt.buildDocument(targetField, targetElement, idx++);
				}
			}
		}

		public boolean hasValue() {
			int len = _valueList.size();
			for(int i = 0; i < len; ++i) {
				ValueTree vt = _valueList.get(i);
				if(vt.hasValue()) {
					return true;
				}
			}
			return false;
		}

	}

	/**
	 * Growable buffer of field/value pairs whose Trio objects are reused across clear calls; _size
	 * marks how many are current.
	 */
	private static class FieldHash {

		private List<Trio> _list = null;
		private int _size = 0;

		public FieldHash() {
			this(10);
		}

		public FieldHash(int capacity) {
			_list = new ArrayList<>(capacity);
		}

		public void clear() {
			_size = 0;
		}

		public int size() {
			return _size;
		}

		public Trio getTrio(int idx) {
			return _list.get(idx);
		}

		public void add(FieldXML field, String value) {
			int idx = _size++;
			if(idx >= _list.size()) {
				_list.add(new Trio(field, value, null));
			} else {
				Trio trio = _list.get(idx);
				trio.field = field;
				trio.value = value;
			}
		}

		public String getValue(FieldXML f) {
			int len = _list.size();
			for(int i = 0; i < len; ++i) {
				Trio trio = _list.get(i);
				if(trio.field == f) {
					return trio.value;
				}
			}
			return null;
		}

		/**
		 * Sum over key fields of the field hash times the value hash (1 for null), matching
		 * ValueTree.calcHashCode. Without key fields it falls back to the identity hash, so
		 * key-less rows normally each start a new tree.
		 */
		@Override
		public int hashCode() {
			int ret = 0;
			int cnt = 0;
			for(int i = 0; i < _size; ++i) {
				Trio trio = _list.get(i);
				if(trio.field.isKey()) {
					++cnt;
					ret += trio.field.hashCode() * (trio.value == null ? 1 : trio.value.hashCode());
				}
			}
			if(cnt > 0) {
				return ret;
			}
			return super.hashCode();
		}

		@Override
		public boolean equals(Object o) {
			if(o == this) {
				return true;
			}
			if(!(o instanceof ValueTree)) {
				return false;
			}
			ValueTree vt = (ValueTree)o;
			List<Trio> list = vt.getFieldList();
			int len = list.size();
			for(int i = 0; i < len; ++i) {
				Trio trio = list.get(i);
				if(trio.field.isKey()) {
					String value = getValue(trio.field);
					if(value == null) {
						if(trio.value != null) {
							return false;
						}
					} else {
						if(!value.equals(trio.value)) {
							return false;
						}
					}
				}
			}
			return true;
		}

	}

	/**
	 * One occurrence of a repeatable field: its own non-repeatable values plus a ValueEntry for
	 * each repeatable nested under it.
	 */
	private class ValueTree {

		private FieldEntry _entry = null;
		private List<Trio> _fieldList = null;
		private List<ValueEntry> _repeatableList = null;
		private List<ValueTreeBuildNode> _buildNodes = null;
		private int _hash;

		public ValueTree(FieldEntry entry, FieldHash key) {
			_entry = entry;
			List<FieldEntry> list = entry.getRepeatableList();
			int len = key.size();
			// Build nodes cover both plain values and nested entries, so the two kinds can be
			// emitted interleaved in one order.
			_buildNodes = new ArrayList<>(len + list.size());
			_fieldList = new ArrayList<>(len);
			for(int i = 0; i < len; ++i) {
				Trio t = new Trio(key.getTrio(i));
				_fieldList.add(t);
				_buildNodes.add(new ValueTreeBuildNode(t));
			}
			// The hash is fixed at construction because the tree serves as a HashMap key; nothing
			// here changes its trios' values afterwards.
			calcHashCode();
			len = list.size();
			if(len != 0) {
				_repeatableList = new ArrayList<>(len);
				for(int i = 0; i < len; ++i) {
					ValueEntry ent = new ValueEntry(list.get(i));
					_repeatableList.add(ent);
					_buildNodes.add(new ValueTreeBuildNode(ent));
				}
			}
			// Orders output by the position of each field's name in the definition, so children
			// are appended in definition order.
			Collections.sort(_buildNodes, new ValueTreeBuildNodeComparator(_fieldDef));
		}

		public List<Trio> getFieldList() {
			return _fieldList;
		}

		/**
		 * True if any own value is non-null or any nested entry has a tree with a value. An empty
		 * string counts as a value.
		 */
		public boolean hasValue() {
			int len = _fieldList.size();
			for(int i = 0; i < len; ++i) {
				Trio trio = _fieldList.get(i);
				if(trio.value != null) {
					return true;
				}
			}
			if(_repeatableList == null) {
				return false;
			}
			len = _repeatableList.size();
			for(int i = 0; i < len; ++i) {
				ValueEntry entry = _repeatableList.get(i);
				if(entry.hasValue()) {
					return true;
				}
			}
			return false;
		}

		@Override
		public int hashCode() {
			return _hash;
		}

		private void calcHashCode() {
			int ret = 0;
			int cnt = 0;
			int len = _fieldList.size();
			for(int i = 0; i < len; ++i) {
				Trio trio = _fieldList.get(i);
				if(trio.field.isKey()) {
					++cnt;
					ret += trio.field.hashCode() * (trio.value == null ? 1 : trio.value.hashCode());
				}
			}
			if(cnt > 0) {
				_hash = ret;
			} else {
				_hash = super.hashCode();
			}
		}

		@Override
		public boolean equals(Object o) {
			if(o == this) {
				return true;
			}
			if(!(o instanceof FieldHash)) {
				return false;
			}
			FieldHash key = (FieldHash)o;
			int len = _fieldList.size();
			for(int i = 0; i < len; ++i) {
				Trio trio = _fieldList.get(i);
				if(trio.field.isKey()) {
					String value = key.getValue(trio.field);
					if(value == null) {
						if(trio.value != null) {
							return false;
						}
					} else {
						if(!value.equals(trio.value)) {
							return false;
						}
					}
				}
			}
			return true;
		}

		/**
		 * Passes the remaining items to each nested entry in turn and stops once the list is
		 * empty.
		 */
		public void append(ArrayListEx list) {
			if(_repeatableList == null) {
				return;
			}
			int len = _repeatableList.size();
			for(int i = 0; i < len; ++i) {
				ValueEntry entry = _repeatableList.get(i);
				entry.append(list);
				if(list.getCurrentSize() == 0) {
					return;
				}
			}
		}

		/**
		 * Resolves or creates the index-th element for this repeatable under targetElement, then
		 * writes its children in build-node order. An empty-string value still creates its node
		 * but adds no text.
		 */
		public void buildDocument(FieldXML targetField, Element targetElement, int index) {
			Document doc = targetElement.getOwnerDocument();
			FieldXML field = _entry.getField();
			Element el = (Element)getTargetNode(targetElement, targetField, field, index);
			int len = _buildNodes.size();
			for(int i = 0; i < len; ++i) {
				ValueTreeBuildNode bn = _buildNodes.get(i);
				if(bn.trio == null) {
					bn.entry.buildDocument(field, el);
				} else if(bn.trio.value != null) {
					Node node = getTargetNode(el,
							field,
							bn.trio.field,
							bn.trio.field.getIndex());
					if(bn.trio.value.length() > 0) {
						setChildText(doc, node, bn.trio.value);
					}
					bn.trio.node = node;
				}
			}
		}

	}

	/**
	 * Holds either a value (trio set) or a nested entry (entry set), as chosen by the constructor
	 * used.
	 */
	private class ValueTreeBuildNode {
		public Trio trio = null;
		public ValueEntry entry = null;

		public ValueTreeBuildNode(Trio t) {
			trio = t;
		}

		public ValueTreeBuildNode(ValueEntry e) {
			entry = e;
		}

		public FieldXML getField() {
			return trio == null ? entry._field : trio.field;
		}

	}

	/**
	 * Sorts build nodes by the position of their field's name in the field definition.
	 */
	private class ValueTreeBuildNodeComparator implements Comparator<ValueTreeBuildNode> {

		private XMLFieldDefinition _fd;

		public ValueTreeBuildNodeComparator(XMLFieldDefinition xfd) {
			_fd = xfd;
		}

		@Override
		public int compare(ValueTreeBuildNode bn1, ValueTreeBuildNode bn2) {
			return _fd.indexOfName(bn1.getField().getName()) < _fd.indexOfName(bn2.getField().getName()) ? -1 : 1;
		}

	}

	/**
	 * A field, its current string value, and the DOM node it was last written to.
	 */
	private static class Trio {
		public FieldXML field = null;
		public String value = null;
		public Node node = null;

		public Trio(FieldXML f, String v, Node n) {
			field = f;
			value = v;
			node = n;
		}

		public Trio(Trio t) {
			field = t.field;
			value = t.value;
			node = t.node;
		}
	}


	/**
	 * Copy of one append call's value list that counts its non-null items, so callers can stop as
	 * soon as every item is consumed. Example: [a, null, b] starts at 2, and two setNull calls
	 * bring it to 0.
	 */
	private static class ArrayListEx extends ArrayList<FieldValue> {

		private static final long serialVersionUID = 4495024790720574778L;
		private int _curSize;

		public ArrayListEx(List<? extends FieldValue> list) {
			super(list);
			int n = 0;
			for(int i = 0; i < list.size(); ++i) {
				if(list.get(i) == null) {
					++n;
				}
			}
			_curSize = list.size() - n;
		}

		/**
		 * Returns the count still pending. Callers only pass indices of non-null items, so the
		 * count stays exact.
		 */
		public int setNull(int i) {
			set(i, null);
			return --_curSize;
		}

		public int getCurrentSize() {
			return _curSize;
		}

	}


	/**
	 * Registers fields in definition order. addRepeatableField reuses an entry for a field that
	 * was already registered along another field's ancestor chain.
	 */
	public RecordTree(XMLFieldDefinition fieldDef) {
		_fieldDef = fieldDef;
		for(int i = 0; i < _fieldDef.getFieldCount(); ++i) {
			addField((FieldXML)_fieldDef.getField(i));
		}
	}

	public RecordTree(XMLFieldDefinition fieldDef,
			Document doc) {
		this(fieldDef);
		_doc = doc;
	}

	public XMLFieldDefinition getFieldDefinition() {
		return _fieldDef;
	}

	public Document getSeedDocument() {
		return _doc;
	}

	public void setSeedDocument(Document doc) {
		_doc = doc;
	}

	/**
	 * Sole nodes get a slot, and fields without a repeatable ancestor become top-level entries.
	 * All other fields get their chain of repeatable ancestors built from the outermost down.
	 */
	private void addField(FieldXML field) {
		if(field.isSoleNode()) {
			_soleMap.put(field.getName(), new Trio(field, null, null));
			return;
		}
		FieldXML parent = field.getRepeatableAncestor();
		if(parent == null) {
			_repeatableList.add(new ValueEntry(field));
			return;
		}
		// Collects repeatable fields from the field itself up to the root, innermost first; the
		// loop below walks the list backwards so it starts at the outermost.
		List<FieldXML> list = new ArrayList<>();
		FieldXML rf = field;
		while(rf != null) {
			if(rf.isRepeat()) {
				list.add(rf);
			}
			rf = rf.getParent();
		}
		FieldEntry target = null;
		for(int i = list.size() - 1; i >= 0; --i) {
			target = addRepeatableField(target, list.get(i));
		}
		if(!field.isRepeat()) {
			target.addField(field);
		}
	}

	/**
	 * Finds by identity, or adds, the entry for field under parent, or at top level when parent is
	 * null. Top-level entries are ValueEntry so they can collect values directly.
	 */
	private FieldEntry addRepeatableField(FieldEntry parent, FieldXML field) {
		List<FieldEntry> list = null;
		if(parent == null) {
			list = _repeatableList;
		} else {
			list = parent.getRepeatableList();
		}
		for(int i = 0; i < list.size(); ++i) {
			FieldEntry entry = list.get(i);
			if(entry.getField() == field) {
				return entry;
			}
		}
		FieldEntry ret = null;
		if(list == _repeatableList) {
			ret = new ValueEntry(field);
		} else {
			ret = new FieldEntry(field);
		}
		list.add(ret);
		return ret;
	}

	/**
	 * Consumes one record. Sole fields go first, and each is removed from the list even when its
	 * value is null, which leaves the stored value unchanged. The rest are offered to each
	 * top-level entry until nothing is left.
	 */
	public void append(List<? extends FieldValue> mappings) {
		ArrayListEx list = new ArrayListEx(mappings);
		int len = list.size();
		for(int i = 0; i < len; ++i) {
			FieldValue item = list.get(i);
			if(item != null) {
				FieldXML f = (FieldXML)item.getField();
				if(f.isSoleNode()) {
					Value v = item.getFinalValue();
					if(v != null && !v.isNull()) {
						Trio trio = _soleMap.get(f.getName());
						trio.value = v.strValue();
					}
					if(list.setNull(i) == 0) {
						return;
					}
				}
			}
		}
		len = _repeatableList.size();
		for(int i = 0; i < len; ++i) {
			ValueEntry entry = (ValueEntry)_repeatableList.get(i);
			entry.append(list);
			if(list.getCurrentSize() == 0) {
				return;
			}
		}
	}

	/**
	 * Resets collected values so the tree can take the next set of records; the entry structure
	 * from the constructor is kept.
	 */
	public void clear() {
		Iterator<Trio> it = _soleMap.values().iterator();
		while(it.hasNext()) {
			Trio trio = it.next();
			trio.value = null;
			trio.node = null;
		}
		for(int i = 0; i < _repeatableList.size(); ++i) {
			ValueEntry entry = (ValueEntry)_repeatableList.get(i);
			entry.clear();
		}
		if(_stripAttrList != null) {
			_stripAttrList.clear();
		}
	}

	/**
	 * Builds into the seed document's root when one is set, otherwise into a new document whose
	 * root element and namespace declarations come from the definition.
	 */
	public Document getDocument() {
		FieldXML rf = _fieldDef.getRootField();
		Element root;
		Document doc = _doc;
		if(doc != null) {
			root = doc.getDocumentElement();
		} else {
			root = null;
		}
		if(doc == null) {
			doc = DOMUtil.newInstance().createDocument();
			root = doc.createElementNS(rf.getNamespaceURI(), rf.getNodeName());
			_fieldDef.setNamespaceDeclaration(root);
			doc.appendChild(root);
		}
		List<Object> list = new ArrayList<>();
		list.addAll(_soleMap.values());
		list.addAll(_repeatableList);
		// Sole slots and top-level entries are merged into one definition order, so their nodes
		// are appended in that order.
		Collections.sort(list, new Comparator<Object>() {
			@Override
			public int compare(Object o1, Object o2) {
				FieldXML f1 = null;
				FieldXML f2 = null;
				if(o1 instanceof Trio) {
					f1 = ((Trio)o1).field;
				} else {
					f1 = ((FieldEntry)o1).getField();
				}
				if(o2 instanceof Trio) {
					f2 = ((Trio)o2).field;
				} else {
					f2 = ((FieldEntry)o2).getField();
				}
				return _fieldDef.compare(f1, f2);
			}
		});
		int len = list.size();
		for(int i = 0; i < len; ++i) {
			if(list.get(i) instanceof Trio) {
				Trio trio = (Trio)list.get(i);
				if(trio.value != null) {
					Node node1 = getTargetNode(root,
							rf,
							trio.field,
							trio.field.getIndex());
					if(trio.value.length() > 0) {
						setChildText(doc, node1, trio.value);
					}
					trio.node = node1;
				}
			} else {
				ValueEntry entry = (ValueEntry)list.get(i);
				entry.buildDocument(rf, root);
			}
		}
		// Attributes in the void namespace served only as write targets during building and are
		// removed before returning.
		if(_stripAttrList != null) {
			Iterator<Attr> it = _stripAttrList.iterator();
			while(it.hasNext()) {
				Attr attr = it.next();
				if(attr.getOwnerElement() != null) {
					attr.getOwnerElement().removeAttributeNode(attr);
				}
			}
		}
		return doc;
	}

	/**
	 * Returns the node for field below rootEl, creating whatever is missing. Each ancestor up to
	 * rootF is resolved recursively using that ancestor's own index.
	 */
	private Node getTargetNode(Element rootEl,
			FieldXML rootF,
			FieldXML field,
			int idx) {
		if(rootF == field) {
			return rootEl;
		}
		Document doc = rootEl.getOwnerDocument();
		FieldXML parent = field.getParent();
		Element target = null;
		if(parent == rootF) {
			target = rootEl;
		} else {
			target = (Element)getTargetNode(rootEl,
					rootF,
					parent,
					parent.getIndex());
		}
		// Attributes are looked up by node name and created once. Those in the void namespace are
		// remembered for removal in getDocument.
		if(field.getNodeType() == Node.ATTRIBUTE_NODE) {
			String nodename = field.getNodeName();
			Attr ret = target.getAttributeNode(nodename);
			if(ret != null) {
				return ret;
			}
			if(field.getNamespaceURI() != null) {
				ret = doc.createAttributeNS(field.getNamespaceURI(), nodename);
				if(field.getNamespaceURI().equals("http://www.pelvonia.com/asteria/mapper/void")) {
					if(_stripAttrList == null) {
						_stripAttrList = new LinkedList<>();
					}
					_stripAttrList.add(ret);
				}
			} else {
				ret = doc.createAttribute(nodename);
			}
			target.setAttributeNode(ret);
			return ret;
		}
		String nsuri = field.getNamespaceURI();
		String localname = field.getLocalName();
		// Matches the idx-th child element with the field's namespace and local name; an idx of 0
		// or 1 means the first match.
		int cnt = 0;
		Node child = target.getFirstChild();
		while(child != null) {
			if(child.getNodeType() == Node.ELEMENT_NODE) {
				if(DOMUtil.isQName(child, nsuri, localname)) {
					if(idx <= 1) {
						return child;
					} else {
						++cnt;
						if(cnt == idx) {
							return child;
						}
					}
				}
			}
			child = child.getNextSibling();
		}
		// Appends enough elements to reach the requested position. Example: idx 3 with one
		// existing match creates two elements and returns the second of them, the third match
		// overall.
		int cnt2 = idx <= 1 ? 1 : idx - cnt;
		for(int i = 0; i < cnt2; ++i) {
			child = doc.createElementNS(field.getNamespaceURI(),
					field.getNodeName());
			target.appendChild(child);
		}
		return child;
	}

	/**
	 * Without a seed document the text is appended to the node. With a seed, the first existing
	 * text child is overwritten, so text already in the seed is replaced rather than added to.
	 */
	private void setChildText(Document doc, Node node, String value) {
		if(_doc == null) {
			node.appendChild(doc.createTextNode(value));
		} else {
			Node child = node.getFirstChild();
			while(child != null) {
				if(child.getNodeType() == Node.TEXT_NODE) {
					break;
				}
				child = child.getNextSibling();
			}
			if(child == null) {
				child = doc.createTextNode(value);
				node.appendChild(child);
			} else {
				child.setNodeValue(value);
			}
		}
	}

}
