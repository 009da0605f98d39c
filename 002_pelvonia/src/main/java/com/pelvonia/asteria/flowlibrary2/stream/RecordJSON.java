/*
 * Walks a JSON document as flat rows described by a FieldJSON tree. Each RecordJSON covers one
 * field and keeps a child RecordJSON for every record-type child field, built recursively in the
 * constructor, and setHolder pushes the current JSON object down to those children. next advances
 * like an odometer, innermost child first, so nested arrays yield one row per combination. The
 * field itself and its direct plain children are read from the current element into reused Value
 * objects, while deeper fields are passed to the child record that owns them.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.util.NameIterator;
import org.json.JSONArray;
import org.json.JSONObject;
import com.pelvonia.asteria.value.ImmutableValue;
import com.pelvonia.asteria.value.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class RecordJSON implements Record
{
	private JSONArrayIterator		_it				= null;
	private FieldJSON				_field;
	private JSONObject				_holder;
	private List<RecordJSON>		_recordList		= new ArrayList<RecordJSON>();
	private List<FieldJSON>			_fieldList		= null;
	private Map<String, FieldJSON>	_fieldMap		= new HashMap<String, FieldJSON>();
	private Map<String, Value>		_valueMap		= new HashMap<String, Value>();
	/**
	 * -1 means not yet known; it is filled by getRecordCount or when next runs past the last row.
	 */
	private int						_recordCount	= -1;
	private int						_rowIndex		= -1;

	protected RecordJSON(FieldJSON field)
	{
		_field = field;
		_it = new JSONArrayIterator(field.getShortName());

		for (int i = 0; i < _field.getFieldCount(); i++) {
			FieldJSON f = _field.getField(i);
			if (f.isRecord()) {
				_recordList.add(new RecordJSON(f));
			}
		}

		_fieldList = field.getValuedFieldList();
		for (int i = 0; i < _fieldList.size(); i++) {
			FieldJSON f = _fieldList.get(i);
			_fieldMap.put(f.getName(), f);

			// Only the field itself and its direct non-record children get a reusable Value;
			// deeper fields are answered by child records.
			if (f == _field || (f.getParent() == _field && !f.isRecord())) {
				Value.Type vt = FieldType.toValueType(f.getType());
				_valueMap.put(f.getName(), new Value(vt));
			}
		}

	}

	protected FieldJSON getField()
	{
		return _field;
	}

	protected void setHolder(JSONObject holder)
	{
		_holder = holder;
		_it.setHolder(holder);
		// Children are re-pointed only when the current element is an object; otherwise they keep
		// their previous holder.
		Object o = _it.current();
		if (o instanceof JSONObject) {
			JSONObject current = (JSONObject) o;
			for (int i = 0; i < _recordList.size(); i++) {
				RecordJSON rec = _recordList.get(i);
				rec.setHolder(current);
			}
		}
	}

	@Override
	public Field getField(String name)
	{
		return _fieldMap.get(name);
	}

	@Override
	public Field getField(int idx)
	{
		return _fieldList.get(idx);
	}

	@Override
	public int getFieldCount()
	{
		return _fieldList.size();
	}

	@Override
	public Iterator<String> keys()
	{
		return new NameIterator(_fieldList);
	}

	@Override
	public Value getValue(String name) throws StreamException
	{
		FieldJSON field = _fieldMap.get(name);
		if (field == null) {
			return null;
		}
		return getValue(field);
	}

	@Override
	public Value getValue(int idx) throws StreamException
	{
		return getValue(_fieldList.get(idx));
	}

	private Value getValue(FieldJSON field) throws StreamException
	{
		// With no current element, an immutable null of the field's value type is returned and
		// _valueMap is not touched.
		Object current = _it.current();
		if (current == null) {
			return ImmutableValue.getNullValue(FieldType.toValueType(field.getType()));
		}

		if (field == _field) {
			// When the field itself is the element, an object element is stored as its JSON text
			// and the JSON null marker becomes a null Value.
			if (current instanceof JSONObject) {
				current = current.toString();
			}

			Value v = _valueMap.get(field.getName());
			if (current == JSONObject.NULL) {
				v.setNull();
			}
			else {
				v.setValue(current);
			}
			return v;
		}
		else if (field.getParent() == _field && !field.isRecord()) {
			Value v = _valueMap.get(field.getName());
			if (!(current instanceof JSONObject)) {
				v.setNull();
			}
			else {
				JSONObject json = (JSONObject) current;
				if (!json.has(field.getShortName())) {
					v.setNull();
				}
				else { // (json.has(field.getShortName()))
					Object value = json.get(field.getShortName());

					if (value instanceof JSONObject || value instanceof JSONArray) {
						value = value.toString();
					}

					if (value == JSONObject.NULL) {
						v.setNull();
					}
					else {
						v.setValue(value);
					}
				}
			}
			return v;
		}
		else { // 해당 레코드의 자식
			return getRecordValue(field);
		}
	}

	private Value getRecordValue(FieldJSON field) throws StreamException
	{
		// Climbs from the requested field to the direct child of _field, which identifies the
		// child record to ask; for a field two levels down this takes one step up.
		FieldJSON target = field; // _field의 자식이 될 때까지...
		while (target.getParent() != _field) {
			target = target.getParent();
		}

		for (int i = 0; i < _recordList.size(); i++) {
			RecordJSON rec = _recordList.get(i);
			if (rec.getField() == target) {
				return rec.getValue(field);
			}
		}

		throw new IllegalStateException();
	}

	public int getRecordCount()
	{
		if (_recordCount != -1) {
			return _recordCount;
		}

		// Counts with a separate cursor over the same field and holder, so this record's position
		// is left unchanged.
		RecordJSON rec = new RecordJSON(_field);
		rec.setHolder(_holder);
		if (!rec.first()) {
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

	@Override
	public boolean first()
	{
		setHolder(_holder);
		boolean ret = _it.current() != null;
		_rowIndex = ret ? 0 : -1;
		return ret;
	}

	@Override
	public boolean next()
	{
		// The index is raised before knowing whether a row exists, so after the last row it equals
		// the row count, which is then cached.
		_rowIndex++;

		if (_it.current() instanceof JSONObject) {
			// The innermost child goes first: a child that advances ends the step, and an
			// exhausted child is rewound before the one ahead of it is tried. For example, two
			// outer elements with three-element child arrays give rows 0 to 5, and the step after
			// row 5 returns false and caches a count of 6.
			for (int idx = _recordList.size() - 1; idx >= 0; idx--) {
				RecordJSON rec = _recordList.get(idx);
				if (rec.next()) {
					return true;
				}
				rec.first();
			}
		}

		// A non-repeating field has no further elements, so once its children are exhausted there
		// is no next row.
		if (!_field.isRepeat()) {
			if (_recordCount == -1) {
				_recordCount = _rowIndex;
			}
			return false;
		}

		Object o = _it.next();
		if (o == null) {
			if (_recordCount == -1) {
				_recordCount = _rowIndex;
			}
			return false;
		}

		if (o instanceof JSONObject) {
			JSONObject json = (JSONObject) o;
			for (int i = 0; i < _recordList.size(); i++) {
				RecordJSON rec = _recordList.get(i);
				rec.setHolder(json);
			}
		}

		return true;
	}

	@Override
	public boolean absolute(int row)
	{
		// Rescans from the first row and steps forward row times, so the cost grows with row.
		if (!first()) {
			return false;
		}
		if (row == 0) {
			return true;
		}

		int cnt = 0;
		while (next()) {
			cnt++;
			if (cnt == row) {
				return true;
			}
		}

		return false;
	}

	@Override
	public Record nextRecord() throws StreamException
	{
		return next() ? this : null;
	}

	@Override
	public int getRowIndex()
	{
		return _rowIndex;
	}
}
