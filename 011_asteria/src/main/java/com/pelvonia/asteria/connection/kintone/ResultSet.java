/*
 * Wraps the records of one select with a cursor that starts before the first record. next()
 * advances the cursor, and after the last record the cursor parks past the end. Every field getter
 * goes through getRecord, so each one throws IllegalStateException when no record is current.
 * getRecords returns the backing list itself.
 */
package com.pelvonia.asteria.connection.kintone;

import com.cybozu.kintone.database.FieldType;
import com.cybozu.kintone.database.FileDto;
import com.cybozu.kintone.database.Record;
import com.cybozu.kintone.database.UserDto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Records returned by one select, read with a cursor. next() moves to the next record; the
 * getters read the record under the cursor.
 */
public class ResultSet {
	private final List<Record> _records;
	/**
	 * A value of -1 means before the first record, and a value equal to the size means past the
	 * last.
	 */
	private int _index = -1;

	public ResultSet(List<Record> records) {
		_records = (records != null) ? records : new ArrayList<>();
	}

	public int size() {
		return _records.size();
	}

	public boolean next() {
		if (_index + 1 < _records.size()) {
			_index++;
			return true;
		}
		// Parking at the size keeps repeated calls false and makes getRecord throw. With 2
		// records, next() gives true (0), true (1), then false (2).
		_index = _records.size();
		return false;
	}

	/** Moves to the first record; false when there is none. */
	public boolean first() {
		// With an empty list, index 0 is still out of range, so getRecord throws even after
		// first().
		_index = 0;
		return !_records.isEmpty();
	}

	public Record getRecord() {
		if (_index < 0 || _index >= _records.size()) {
			throw new IllegalStateException("No current record");
		}
		return _records.get(_index);
	}

	public List<Record> getRecords() {
		return _records;
	}

	public long getId() {
		return getRecord().getId();
	}

	public long getRevision() {
		return getRecord().getRevision();
	}

	public boolean hasField(String name) {
		return getRecord().hasField(name);
	}

	public FieldType getFieldType(String name) {
		return getRecord().getFieldType(name);
	}

	public String getString(String name) {
		return getRecord().getString(name);
	}

	public List<String> getStrings(String name) {
		return getRecord().getStrings(name);
	}

	public Date getDate(String name) {
		return getRecord().getDate(name);
	}

	public Date getDateTime(String name) {
		return getRecord().getDateTime(name);
	}

	public List<FileDto> getFiles(String name) {
		return getRecord().getFiles(name);
	}

	public UserDto getUser(String name) {
		return getRecord().getUser(name);
	}

	public List<UserDto> getUsers(String name) {
		return getRecord().getUsers(name);
	}

	public List<Record> getSubtable(String name) {
		return getRecord().getSubtable(name);
	}
}
