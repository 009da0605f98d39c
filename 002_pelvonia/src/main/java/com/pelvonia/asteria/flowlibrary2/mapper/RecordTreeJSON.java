/*
 * Collects rows of field values and turns them into a JSON object tree shaped by a JSON field
 * definition. The constructor splits definition fields into sole-node values kept by name and a
 * tree of repeatable entries. append routes each row's items to the sole slots first and then down
 * that tree, where each ValueEntry groups rows into ValueTree objects by their key-field values.
 * getJson walks the sole values and top-level entries in definition order, creating intermediate
 * objects and arrays under the base or a new root. clear empties the gathered values so the same
 * structure can take a new batch.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import com.pelvonia.asteria.flowlibrary2.stream.FieldJSON;
import com.pelvonia.asteria.flowlibrary2.stream.JSONFieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import org.json.JSONObject;
import com.pelvonia.asteria.value.Value;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RecordTreeJSON {

	private JSONFieldDefinition _fieldDef;
	/**
	 * Sole-node fields by name; each Trio holds the latest non-null value appended and, after
	 * getJson, the object it was written into.
	 */
	private Map<String, Trio> _soleMap = new HashMap<>();
	/**
	 * Top-level repeatable entries; only ValueEntry objects are created at this level, so the
	 * casts to ValueEntry in append, clear and getJson hold.
	 */
	private List<FieldEntry> _repeatableList = new ArrayList<>();
	/**
	 * Optional base object; when set, getJson writes into it instead of a new object.
	 */
	private JSONObject _json;

	public RecordTreeJSON(JSONFieldDefinition fieldDef) {
		_fieldDef = fieldDef;
		for (int i = 0; i < _fieldDef.getFieldCount(); i++) {
			addField((FieldJSON) _fieldDef.getField(i));
		}
	}

	public RecordTreeJSON(JSONFieldDefinition fieldDef, JSONObject json) {
		this(fieldDef);
		_json = json;
	}

	public JSONFieldDefinition getFieldDefinition() {
		return _fieldDef;
	}

	public FieldJSON getRootField() {
		return _fieldDef.getRootField();
	}

	public JSONObject getRootJson() {
		return _json;
	}

	public void setRootJson(JSONObject json) {
		_json = json;
	}

	/**
	 * Sole-node fields get a map slot, fields without a repeatable ancestor become a top-level
	 * entry, and any other field gets the chain of repeatable entries from its outermost
	 * repeatable ancestor down, reusing entries already made.
	 */
	private void addField(FieldJSON field) {
		if (field.isSoleNode()) {
			_soleMap.put(field.getName(), new Trio(field, null, null));
			return;
		}
		FieldJSON parent = field.getRepeatableAncestor();
		if (parent == null) {
			_repeatableList.add(new ValueEntry(field));
			return;
		}
		// collect repeatable fields from this field up to the root
		List<FieldJSON> list = new ArrayList<>();
		for (FieldJSON rf = field; rf != null; rf = rf.getParent()) {
			if (rf.isRepeat()) {
				list.add(rf);
			}
		}
		FieldEntry target = null;
		// Walks backwards so the outermost repeatable field is placed first and each inner one
		// nests under it; for leaf b under repeating items under repeating order, the list is
		// [items, order], giving order at top level with items inside it.
		for (int i = list.size() - 1; i >= 0; i--) {
			target = addRepeatableField(target, list.get(i));
		}
		if (!field.isRepeat()) {
			target.addField(field);
		}
	}

	/**
	 * Finds the entry for field by identity in the parent's nested list, or in the top-level list
	 * when parent is null, so a field gets at most one entry per list.
	 */
	private FieldEntry addRepeatableField(FieldEntry parent, FieldJSON field) {
		List<FieldEntry> list = null;
		if (parent == null) {
			list = _repeatableList;
		} else {
			list = parent.getRepeatableList();
		}
		for (int i = 0; i < list.size(); i++) {
			FieldEntry entry = list.get(i);
			if (entry.getField() == field) {
				return entry;
			}
		}
		FieldEntry ret = null;
		// Top-level entries need ValueEntry's value map; nested ones are templates that each
		// ValueTree copies into its own ValueEntry.
		if (list == _repeatableList) {
			ret = new ValueEntry(field);
		} else {
			ret = new FieldEntry(field);
		}
		list.add(ret);
		return ret;
	}

	/**
	 * Each used item is nulled out of a working copy, and both passes stop once none remain, so
	 * later entries see only unclaimed items. Mapping fields must come from this definition, since
	 * a sole field's name is looked up in _soleMap without a null check.
	 */
	public void append(List<? extends FieldValue> mappings) {
		ArrayListEx list = new ArrayListEx(mappings);
		int len = list.size();
		for (int i = 0; i < len; i++) {
			FieldValue item = list.get(i);
			if (item != null) {
				FieldJSON f = (FieldJSON) item.getField();
				if (f.isSoleNode()) {
					Value v = item.getFinalValue();
					// A null or null-valued item keeps the earlier sole value but still counts as
					// consumed.
					if (v != null && !v.isNull()) {
						Trio trio = _soleMap.get(f.getName());
						trio.value = v.getValue();
					}
					if (list.setNull(i) == 0) {
						return;
					}
				}
			}
		}
		len = _repeatableList.size();
		for (int i = 0; i < len; i++) {
			ValueEntry entry = (ValueEntry) _repeatableList.get(i);
			entry.append(list);
			if (list.getCurrentSize() == 0) {
				return;
			}
		}
	}

	/**
	 * Keeps the structure built by the constructor; nested entries live inside the value trees and
	 * are dropped with them.
	 */
	public void clear() {
		Iterator<Trio> it = _soleMap.values().iterator();
		while (it.hasNext()) {
			Trio trio = it.next();
			trio.value = null;
			trio.node = null;
		}
		for (int i = 0; i < _repeatableList.size(); i++) {
			ValueEntry entry = (ValueEntry) _repeatableList.get(i);
			entry.clear();
		}
	}

	/**
	 * Does not clear what was appended, so a second call with a base object set puts the sole
	 * values again and appends the repeated ones to the same arrays.
	 */
	public JSONObject getJson() throws StreamException {
		FieldJSON rf = _fieldDef.getRootField();
		JSONObject root = _json;
		if (root == null) {
			root = new JSONObject();
		}
		List<Object> list = new ArrayList<>();
		list.addAll(_soleMap.values());
		list.addAll(_repeatableList);
		// order sole values and repeatable entries by field definition order
		Collections.sort(list, new Comparator<Object>() {
			@Override
			public int compare(Object o1, Object o2) {
				FieldJSON f1 = null;
				FieldJSON f2 = null;
				if (o1 instanceof Trio) {
					f1 = ((Trio) o1).field;
				} else {
					f1 = ((FieldEntry) o1).getField();
				}
				if (o2 instanceof Trio) {
					f2 = ((Trio) o2).field;
				} else {
					f2 = ((FieldEntry) o2).getField();
				}
				return RecordTreeJSON.this._fieldDef.compare(f1, f2);
			}
		});
		// Sole fields without a value are skipped, so their parent objects are only created when a
		// value exists.
		int len = list.size();
		for (int i = 0; i < len; i++) {
			if (list.get(i) instanceof Trio) {
				Trio trio = (Trio) list.get(i);
				if (trio.value != null) {
					JSONObject node = getParentNode(root, rf, trio.field);
					node.put(trio.field.getShortName(), trio.value);
					trio.node = node;
				}
			} else {
				ValueEntry entry = (ValueEntry) list.get(i);
				// pair.field is the parent or repeating ancestor the entry hangs under, and
				// pair.node the object standing for it.
				Pair pair = getParentPair(root, rf, entry.getField());
				entry.buildJson(pair.field, pair.node);
			}
		}
		return root;
	}

	private JSONObject getParentNode(JSONObject rootNode, FieldJSON rootF, FieldJSON field) throws StreamException {
		return getParentPair(rootNode, rootF, field).node;
	}

	/**
	 * Recursively walks up to rootF, whose container is rootNode, creating objects as needed; with
	 * root R, group A and leaf b it returns rootNode["R"]["A"], giving {"R":{"A":{"b":...}}}.
	 */
	private Pair getParentPair(JSONObject rootNode, FieldJSON rootF, FieldJSON field) throws StreamException {
		if (rootF == field) {
			return new Pair(field, rootNode);
		}
		FieldJSON parentF = field.getParent();
		JSONObject parentNode = getParentNode(rootNode, rootF, parentF);
		// A repeating parent stands for the current array element, which callers pass in as
		// rootNode, so no named child object is made for it.
		if (parentF.isRepeat()) {
			return new Pair(parentF, parentNode);
		}
		if (!parentNode.has(parentF.getShortName())) {
			JSONObject child = new JSONObject();
			parentNode.put(parentF.getShortName(), child);
		}
		Object ret = parentNode.get(parentF.getShortName());
		// An existing non-object value under that name cannot hold children, so the build fails.
		if (!(ret instanceof JSONObject)) {
			throw new StreamException(2082);
		}
		return new Pair(parentF, (JSONObject) ret);
	}

	/**
	 * Template node of the repeatable tree: a repeating field plus the repeatable fields nested
	 * under it.
	 */
	private static class FieldEntry {
		protected FieldJSON _field = null;
		private List<FieldEntry> _repeatableList = null;
		/**
		 * Scratch key, reset and refilled by each ValueEntry.append call.
		 */
		protected FieldHash _hashKey = new FieldHash();

		public FieldEntry(FieldJSON field) {
			_field = field;
			_repeatableList = new ArrayList<>();
		}

		/**
		 * Shares the template's nested list, so a ValueEntry made from it sees the same nested
		 * fields.
		 */
		protected FieldEntry(FieldEntry entry) {
			_field = entry._field;
			_repeatableList = entry._repeatableList;
		}

		public FieldJSON getField() {
			return _field;
		}

		public List<FieldEntry> getRepeatableList() {
			return _repeatableList;
		}

		public void addField(FieldJSON field) {
			if (field.isRepeat()) {
				_repeatableList.add(new FieldEntry(field));
			}
		}
	}

	/**
	 * Rows gathered for one repeating field, each a ValueTree, kept in append order for output and
	 * in a map for lookup by key values.
	 */
	private class ValueEntry extends FieldEntry {
		private Map<Object, ValueTree> _valueMap = new HashMap<>();
		private List<ValueTree> _valueList = new ArrayList<>();

		public ValueEntry(FieldJSON field) {
			super(field);
		}

		public ValueEntry(FieldEntry entry) {
			super(entry);
		}

		/**
		 * Claims every remaining item whose getRepeatableAncestorOrSelf is this entry's field,
		 * builds the key from them, then reuses the tree with equal key values or starts a new
		 * one; a field without child nodes always starts a new tree, so each row becomes its own
		 * array item.
		 */
		public void append(ArrayListEx list) {
			_hashKey.clear();
			int len = list.size();
			for (int i = 0; i < len; i++) {
				FieldValue item = list.get(i);
				if (item != null) {
					FieldJSON f = (FieldJSON) item.getField();
					Value v = item.getFinalValue();
					Object value = v != null && !v.isNull() ? v.getValue() : null;
					if (f.getRepeatableAncestorOrSelf() == _field) {
						_hashKey.add(f, value);
						if (list.setNull(i) == 0) {
							break;
						}
					}
				}
			}
			// FieldHash and ValueTree compare equal by their key field values
			ValueTree vt = _valueMap.get(_hashKey);
			// With no key fields both hashes fall back to identity hash codes, so lookups normally
			// miss and each row starts a new tree.
			if (vt == null || !_field.hasChildNodes()) {
				vt = new ValueTree(this, _hashKey);
				_valueMap.put(vt, vt);
				_valueList.add(vt);
			}
			// Leftover items go to the nested entries of the tree, new or reused.
			if (list.getCurrentSize() > 0) {
				vt.append(list);
			}
		}

		public void clear() {
			_valueMap.clear();
			_valueList.clear();
		}

		/**
		 * Skips trees holding no value; a field with child nodes gets a new object appended to the
		 * array under its short name, while a leaf's values are appended by ValueTree.buildJson
		 * itself.
		 */
		public void buildJson(FieldJSON rootField, JSONObject rootNode) throws StreamException {
			int len = _valueList.size();
			for (int i = 0; i < len; i++) {
				ValueTree vt = _valueList.get(i);
				if (vt.hasValue()) {
					JSONObject targetNode = rootNode;
					// Intermediate groups between rootField and this field are created through
					// getParentNode.
					if (getField().getParent() != rootField) {
						targetNode = RecordTreeJSON.this.getParentNode(rootNode, rootField, getField());
					}
					if (getField().hasChildNodes()) {
						JSONObject newNode = new JSONObject();
						targetNode.append(getField().getShortName(), newNode);
						targetNode = newNode;
					}
					vt.buildJson(getField(), targetNode);
				}
			}
		}

		public boolean hasValue() {
			int len = _valueList.size();
			for (int i = 0; i < len; i++) {
				ValueTree vt = _valueList.get(i);
				if (vt.hasValue()) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * One row group of a repeating field: copies of its own values plus a new ValueEntry per
	 * nested repeatable field, merged in _buildNodes by definition order for output.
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
			_buildNodes = new ArrayList<>(len + list.size());
			_fieldList = new ArrayList<>(len);
			for (int i = 0; i < len; i++) {
				// Copies the trio because the FieldHash buffer is overwritten by the next append.
				Trio t = new Trio(key.getTrio(i));
				_fieldList.add(t);
				_buildNodes.add(new ValueTreeBuildNode(t));
			}
			// Computed once from the copied values, so the hash stays fixed while the tree is a
			// map key.
			calcHashCode();
			len = list.size();
			if (len != 0) {
				_repeatableList = new ArrayList<>(len);
				for (int i = 0; i < len; i++) {
					ValueEntry ent = new ValueEntry(list.get(i));
					_repeatableList.add(ent);
					_buildNodes.add(new ValueTreeBuildNode(ent));
				}
			}
			Collections.sort(_buildNodes, new ValueTreeBuildNodeComparator(RecordTreeJSON.this._fieldDef));
		}

		public List<Trio> getFieldList() {
			return _fieldList;
		}

		public boolean hasValue() {
			int len = _fieldList.size();
			for (int i = 0; i < len; i++) {
				Trio trio = _fieldList.get(i);
				if (trio.value != null) {
					return true;
				}
			}
			if (_repeatableList == null) {
				return false;
			}
			len = _repeatableList.size();
			for (int i = 0; i < len; i++) {
				ValueEntry entry = _repeatableList.get(i);
				if (entry.hasValue()) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Returns the value fixed by calcHashCode.
		 */
		@Override
		public int hashCode() {
			return _hash;
		}

		/**
		 * Same formula as FieldHash.hashCode, so a key and a tree with equal key values share a
		 * bucket; one key field holding Integer 7 gives field.hashCode() * 7 in both.
		 */
		private void calcHashCode() {
			int ret = 0;
			int cnt = 0;
			int len = _fieldList.size();
			for (int i = 0; i < len; i++) {
				Trio trio = _fieldList.get(i);
				if (trio.field.isKey()) {
					cnt++;
					ret += trio.field.hashCode() * (trio.value == null ? 1 : trio.value.hashCode());
				}
			}
			if (cnt > 0) {
				_hash = ret;
			} else {
				_hash = super.hashCode();
			}
		}

		/**
		 * Matches only a FieldHash with equal key values; against another tree it is false, so put
		 * never replaces an earlier tree.
		 */
		@Override
		public boolean equals(Object o) {
			if (o == this) {
				return true;
			}
			if (!(o instanceof FieldHash key)) {
				return false;
			}
			int len = _fieldList.size();
			for (int i = 0; i < len; i++) {
				Trio trio = _fieldList.get(i);
				if (trio.field.isKey()) {
					Object value = key.getValue(trio.field);
					if (value == null) {
						if (trio.value != null) {
							return false;
						}
					} else if (!value.equals(trio.value)) {
						return false;
					}
				}
			}
			return true;
		}

		public void append(ArrayListEx list) {
			if (_repeatableList == null) {
				return;
			}
			int len = _repeatableList.size();
			for (int i = 0; i < len; i++) {
				ValueEntry entry = _repeatableList.get(i);
				entry.append(list);
				if (list.getCurrentSize() == 0) {
					return;
				}
			}
		}

		/**
		 * rootField is this tree's field and rootNode its object; nested entries build inside it,
		 * and own values are put, or appended when their field repeats, under their parent object.
		 */
		public void buildJson(FieldJSON rootField, JSONObject rootNode) throws StreamException {
			FieldJSON field = _entry.getField();
			int len = _buildNodes.size();
			for (int i = 0; i < len; i++) {
				ValueTreeBuildNode bn = _buildNodes.get(i);
				if (bn.trio == null) {
					JSONObject node = RecordTreeJSON.this.getParentNode(rootNode, rootField, field);
					bn.entry.buildJson(field, node);
				} else if (bn.trio.value != null) {
					Object value = bn.trio.value;
					if (value == null) {
						value = JSONObject.NULL;
					}
					JSONObject node = RecordTreeJSON.this.getParentNode(rootNode, rootField, bn.trio.field);
					if (bn.trio.field.isRepeat()) {
						node.append(bn.trio.field.getShortName(), value);
					} else {
						node.put(bn.trio.field.getShortName(), value);
					}
					bn.trio.node = node;
				}
			}
		}
	}

	/**
	 * Holds either a value trio or a nested entry, so both sort into one output order.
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

		public FieldJSON getField() {
			return trio == null ? entry._field : trio.field;
		}
	}

	private static class ValueTreeBuildNodeComparator implements Comparator<ValueTreeBuildNode> {
		private JSONFieldDefinition _fd;

		public ValueTreeBuildNodeComparator(JSONFieldDefinition xfd) {
			_fd = xfd;
		}

		@Override
		public int compare(ValueTreeBuildNode bn1, ValueTreeBuildNode bn2) {
			// Orders by the position of each field name in the definition.
			return _fd.indexOfName(bn1.getField().getName()) < _fd.indexOfName(bn2.getField().getName()) ? -1 : 1;
		}
	}

	// list that tracks how many non-null items remain
	private static class ArrayListEx extends ArrayList<FieldValue> {
		private static final long serialVersionUID = -1379095976163815858L;
		/**
		 * Count of non-null items left, starting at the list size minus its nulls.
		 */
		private int _curSize;

		public ArrayListEx(List<? extends FieldValue> list) {
			super(list);
			int n = 0;
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i) == null) {
					n++;
				}
			}
			_curSize = list.size() - n;
		}

		/**
		 * Callers only clear slots they just read as non-null, keeping the count exact; returns
		 * how many remain.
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
	 * Reusable key buffer: clear only resets _size, and add overwrites old Trio slots before
	 * growing the list.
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

		public void add(FieldJSON field, Object value) {
			int idx = _size++;
			if (idx >= _list.size()) {
				_list.add(new Trio(field, value, null));
			} else {
				Trio trio = _list.get(idx);
				trio.field = field;
				trio.value = value;
			}
		}

		public Object getValue(FieldJSON f) {
			int len = _list.size();
			for (int i = 0; i < len; i++) {
				Trio trio = _list.get(i);
				if (trio.field == f) {
					return trio.value;
				}
			}
			return null;
		}

		/**
		 * Sums field hash times value hash over key fields only, a null value counting as 1; with
		 * no key fields it is the identity hash.
		 */
		@Override
		public int hashCode() {
			int ret = 0;
			int cnt = 0;
			for (int i = 0; i < _size; i++) {
				Trio trio = _list.get(i);
				if (trio.field.isKey()) {
					cnt++;
					ret += trio.field.hashCode() * (trio.value == null ? 1 : trio.value.hashCode());
				}
			}
			if (cnt > 0) {
				return ret;
			}
			return super.hashCode();
		}

		@Override
		public boolean equals(Object o) {
			if (o == this) {
				return true;
			}
			// Called by HashMap.get against a stored tree, checking each of the tree's key fields
			// against the value held here.
			if (!(o instanceof ValueTree vt)) {
				return false;
			}
			List<Trio> list = vt.getFieldList();
			int len = list.size();
			for (int i = 0; i < len; i++) {
				Trio trio = list.get(i);
				if (trio.field.isKey()) {
					Object value = getValue(trio.field);
					if (value == null) {
						if (trio.value != null) {
							return false;
						}
					} else if (!value.equals(trio.value)) {
						return false;
					}
				}
			}
			return true;
		}
	}

	/**
	 * A field, its value, and the JSON object the value was last written into.
	 */
	private static class Trio {
		public FieldJSON field = null;
		public Object value = null;
		public JSONObject node = null;

		public Trio(FieldJSON f, Object v, JSONObject n) {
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

	private static class Pair {
		public FieldJSON field = null;
		public JSONObject node = null;

		public Pair(FieldJSON f, JSONObject n) {
			field = f;
			node = n;
		}
	}
}
