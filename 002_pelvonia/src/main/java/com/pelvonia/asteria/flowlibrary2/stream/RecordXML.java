/*
 * Reads rows out of a DOM tree by walking the repeated elements that one record field describes.
 * The constructor builds a nested RecordXML for each child record field, and setParentNode
 * positions this record and its nested records under a parent node. first and next move through
 * the rows, and getValue reads text or attributes from the current element. A field that belongs
 * to a nested record is passed on to the nested RecordXML that holds it. The cursor state is
 * shared by every call, so first or absolute must run before values are read.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.util.NameIterator;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.value.ImmutableValue;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class RecordXML implements Record {

	private RepeatNodeIterator _it = null;
	private FieldXML _field;
	private Node _parent;
	private List<RecordXML> _recordList = new ArrayList<RecordXML>();
	private List<FieldXML> _fieldList = null;
	private Map<String, FieldXML> _fieldMap = new HashMap<String, FieldXML>();
	/**
	 * Holds one reusable Value per field read directly here; each read overwrites it, so a
	 * returned Value changes on the next read of the same field.
	 */
	private Map<String, Value> _valueMap = new HashMap<String, Value>();
	/**
	 * Minus one means not yet counted; next fills it in when it runs past the last row.
	 */
	private int _recordCount = -1;
	private int _rowIndex = -1;

	protected RecordXML (FieldXML field) {
		_field = field;

		_it = new RepeatNodeIterator(field.getNamespaceURI(), field.getLocalName(),
				field.getIndex());

		for (int i = 0; i < _field.getFieldCount(); i++) {
			FieldXML f = (FieldXML)_field.getField(i);
			if (f.isRecord()) {
				_recordList.add(new RecordXML(f));
			}
		}

		_fieldList = field.getValuedFieldList();
		for (int i = 0; i < _fieldList.size(); i++) {
			FieldXML f = _fieldList.get(i);

			_fieldMap.put(f.getName(), f);

			// Only this record's own element and its direct non-record children get a Value here;
			// deeper fields are read through nested records.
			if (f == _field || (f.getParent() == _field && f.isRecord() == false)) {
				Value.Type vt = FieldType.toValueType(f.getType());
				_valueMap.put(f.getName(), new Value(vt));
			}
		}
	}

	protected FieldXML getField () {
		return _field;
	}

	protected void setParentNode (Node parent) {
		_parent = parent;
		_it.setParentNode(parent);

		// With no matching element there is nothing to position nested records under, so they keep
		// their old parent.
		if (_it.current() == null) return;

		for (int i = 0; i < _recordList.size(); i++) {
			RecordXML rec = _recordList.get(i);
			rec.setParentNode(_it.current());
		}
	}

	public Field getField (String name) {
		return _fieldMap.get(name);
	}

	public Field getField (int idx) {
		return _fieldList.get(idx);
	}

	public int getFieldCount () {
		return _fieldList.size();
	}

	public Iterator<String> keys () {
		return new NameIterator(_fieldList);
	}

	public Value getValue (String name) throws StreamException {
		FieldXML field = _fieldMap.get(name);
		if (field == null) return null;
		return getValue(field);
	}

	public Value getValue (int idx) throws StreamException {
		return getValue(_fieldList.get(idx));
	}

	private Value getValue (FieldXML field) throws StreamException {
		try {
			// Without a current element every field reads as an immutable null of its own type.
			if (_it.current() == null) {
				return ImmutableValue.getNullValue(FieldType.toValueType(
						field.getType()));
			}
			else if (field == _field) {
				String str = DOMUtil.getChildTextDeep(_it.current());
				Value v = _valueMap.get(field.getName());
				v.setValue(v.getType(), str == null ? "" : str);
				return v;
			}
			else if (field.getParent() == _field && field.isRecord() == false) {
				Value v = _valueMap.get(field.getName());

				if (field.getNodeType() == Node.ELEMENT_NODE) {
					int idx = 0;
					// Field indexes are one-based, so index 3 selects the child at position 2; an
					// index of zero or less selects the first.
					if (field.getIndex() > 0) idx = field.getIndex() - 1;
					Element el = DOMUtil.getChildNS(_it.current(), 
							field.getNamespaceURI(), field.getLocalName(), idx);
					if (el == null) {
						v.setNull();
						return v;
					}
					String str = DOMUtil.getChildTextDeep(el);
					v.setValue(v.getType(), str == null ? "" : str);
					return v;
				}
				else {
					Attr attr = _it.current().getAttributeNodeNS(
							field.getNamespaceURI(), field.getLocalName());
					if (attr == null) {
						v.setNull();
						return v;
					}
					v.setValue(v.getType(), attr.getNodeValue());
					return v;
				}
			}
			else {
				return getRecordValue(field);
			}
		}
		catch (ValueConvertException e) {
			// The row in the message is one-based, so a failure on row index 0 reports row 1.
			throw new StreamException(2073,
					Integer.toString(getRowIndex() + 1), field.getName(),
					e.getMessage());
		}
	}

	private Value getRecordValue (FieldXML field) throws StreamException {
		FieldXML target = field;
		// Climbs to the ancestor that is a direct child of this record's field, which is the field
		// a nested RecordXML was built for.
		while (target.getParent() != _field) {
			target = target.getParent();
		}

		for (int i = 0; i < _recordList.size(); i++) {
			RecordXML rec = _recordList.get(i);
			if (rec.getField() == target) {
				return rec.getValue(field);
			}
		}

		throw new IllegalStateException();
	}

	public int getRecordCount () {
		if (_recordCount != -1) return _recordCount;
		
		// Counts on a separate copy so that this record's own cursor is left where it is.
		RecordXML rec = new RecordXML(_field);
		rec.setParentNode(_parent);
		
		if (rec.first() == false) {
			_recordCount = 0;
			return 0;
		}
		int n = 1;
		while (rec.next()) {
			n++;
		}
		_recordCount = n;
		
		return _recordCount;
	}

	public boolean first () {
		setParentNode(_parent);
		boolean ret = _it.current() != null;
		_rowIndex = ret ? 0 : -1;
		return ret;
	}

	public boolean next () {
		_rowIndex++;
		if (_it.current() != null) {
			// Advances like an odometer: the last nested record moves first, and one that is used
			// up is reset so the one before it can advance. Rows are therefore every combination
			// of nested rows.
			for (int idx = _recordList.size() - 1; idx >= 0; idx--) {
				RecordXML rec = _recordList.get(idx);
				if (rec.next()) {
					return true;
				}
				else {
					rec.first();
				}
			}
		}

		// Only a repeating field with no fixed index steps to the next sibling element; otherwise
		// the record has a single element.
		if (_field.getIndex() <= 0 && _field.isRepeat()) {
			Element el = _it.next();
			if (el == null) {
				if (_recordCount == -1) {
					// The row index has already been incremented, so after rows 0, 1 and 2 the
					// failed step sets the count to 3.
					_recordCount = _rowIndex;
				}
				return false;
			}

			for (int i = 0; i < _recordList.size(); i++) {
				RecordXML rec = _recordList.get(i);
				rec.setParentNode(el);
			}

			return true;
		}
		else {
			if (_recordCount == -1) {
				_recordCount = _rowIndex;
			}
			return false;
		}
	}

	public boolean absolute (int row) {
		if (first() == false) {
			return false;
		}

		if (row == 0) return true;

		// Restarts from the first row and steps forward, so the cost grows with the target row; it
		// returns false when there are fewer rows than that.
		int cnt = 0;
		while (next()) {
			if (++cnt == row) {
				return true;
			}
		}

		return false;
	}

	public Record nextRecord () throws StreamException {
		return (next()) ? this : null;
	}

	public int getRowIndex () {
		return _rowIndex;
	}

}
