/*
 * Carries one change to a field definition from its source to listeners. It holds an id code from
 * the constants below, the target field and index, the old value or a replacement definition, and
 * a series marker, and it collects undoable edits. Four constructors cover the source kinds: a
 * FieldDefinition, a StreamVariables, or a StreamDefinition that either re-sources an existing
 * event or reports a whole-instance replacement.
 */
package com.pelvonia.asteria.flowbuilder2.event;

import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.StreamVariables;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import javax.swing.undo.UndoableEdit;

/**
 ****************************************
 * FieldDefinition イベント
 *
 */
public class FieldDefinitionEvent extends EventObject
{
	
	/**
	 * Series markers let a caller flag an event as standalone, as part of a run of events, or as
	 * the last of one; every constructor leaves it at SERIES_SINGLE except the copy constructor,
	 * which keeps the original's marker.
	 */
	public static final int SERIES_SINGLE = 1;
	public static final int SERIES_PART = 2;
	public static final int SERIES_END = 3;
		
	/**
	 * Event ids are grouped by value range: 1 to 9 for structure and naming, 11 to 13 for
	 * fixed-length settings, 21 to 24 for XML, repeat and label, 31 to 34 for variables, 41 for
	 * the description, and 101 for whole-instance replacement.
	 */
	public static final int FIELD_NAME_CHANGED = 1;
	public static final int FIELD_TYPE_CHANGED = 2;
	public static final int ADDED = 3;
	public static final int REMOVED = 4;
	public static final int MOVE_UPED = 5;
	public static final int MOVE_DOWNED = 6;
	public static final int BRANCH_UPED = 7;
	public static final int BRANCH_DOWNED = 8;
	public static final int STRUCTURE_CHANGED = 9;
	
	public static final int FIXED_SPOS_CHANGED = 11;
	public static final int FIXED_LENGTH_CHANGED = 12;
	public static final int FIXED_FRACTION_LENGTH_CHANGED = 13;
	
	public static final int XML_NODETYPE_CHANGED = 21;
	public static final int REPEAT_CHANGED = 22;
	public static final int LABEL_CHANGED = 23;
	public static final int XML_NAMESPACE_CHANGED = 24;
	
	public static final int VAR_ACCESS_CHANGED = 31;
	public static final int VAR_DEFAULT_CHANGED = 32;
	public static final int VAR_READONLY_CHANGED = 33;
	public static final int VAR_KIND_CHANGED = 34;
	
	public static final int DESCRIPTION_CHANGED = 41;
	
	public static final int INSTANCE_CHANGED = 101;
	
	private int _id;
	private int _series = SERIES_SINGLE;
	private Field _field = null;
	/**
	 * Stays -1 when the constructor takes no index, as in the instance-replacement constructor.
	 */
	private int _index = -1;
	private FieldDefinition _fieldDef = null;
	private FieldDefinition _newValue = null;
	private List _undoList;
	/**
	 * Set only by the FieldDefinition constructor and the copy constructor; null otherwise.
	 */
	private Object _oldValue = null;

	/**
	 * コンストラクタ
	 * @param fieldDef イベント発生元
	 * @param id イベントID
	 * @param field 対象フィールド
	 * @param index 索引
	 * @param oldValue 変更前の値
	 */
	public FieldDefinitionEvent(FieldDefinition fieldDef, int id, Field field, int index, Object oldValue)
	{
		super(fieldDef);
		_fieldDef = fieldDef;
		_id = id;
		_field = field;
		_index = index;
		_oldValue = oldValue;
		_undoList = new ArrayList();
	}

	/**
	 * Re-sources an event onto a StreamDefinition. It copies every field but shares the same undo
	 * list, so edits added through either event show up in both.
	 */
	public FieldDefinitionEvent(StreamDefinition streamDef, FieldDefinitionEvent event)
	{
		super(streamDef);
		_id = event._id;
		_series = event._series;
		_field = event._field;
		_index = event._index;
		_oldValue = event._oldValue;
		_fieldDef = event._fieldDef;
		_newValue = event._newValue;
		_undoList = event._undoList;
	}

	/**
	 * Leaves the field null, the index at -1 and the old value null; only the replaced and
	 * replacement definitions are carried.
	 */
	public FieldDefinitionEvent(StreamDefinition streamDef, FieldDefinition fieldDef, FieldDefinition newFieldDef)
	{
		super(streamDef);
		_fieldDef = fieldDef;
		_id = INSTANCE_CHANGED;
		_newValue = newFieldDef;
		_undoList = new ArrayList();
	}
		
	/**
	 * コンストラクタ
	 * @param streamVariables イベント発生元
	 * @param id イベントID
	 * @param field 対象フィールド
	 * @param index 索引
	 */
	public FieldDefinitionEvent(StreamVariables streamVariables, int id, Field field, int index)
	{
		// The field definition stays null here, so getFieldDefinition returns null for events
		// built this way.
		super(streamVariables);
		_id = id;
		_field = field;
		_index = index;
		_undoList = new ArrayList();
	}
	
	public FieldDefinition getFieldDefinition() { return _fieldDef; }
	public int getId() { return _id; }
	public Field getField() { return _field; }
	public int getFieldIndex() { return _index; }
	public int getSeriesType() { return _series; }
	public void setSeriesType(int series) { _series = series; }
	public FieldDefinition getNewFieldDefinition() { return _newValue; }
	public Object getOldValue() { return _oldValue; }
	
	public void addUndo(UndoableEdit undo)
	{
		// Null edits are dropped, so the list holds only real edits.
		if (undo != null) _undoList.add(undo);
	}
	
	public List getCompoundUndoList()
	{
		// Returns null rather than an empty list when no edits were added. Otherwise it returns a
		// read-only view backed by the live list, so edits added later are visible through it.
		return _undoList.size() == 0 ? null : Collections.unmodifiableList(_undoList);
	}
	
}
