/*
 * Describes one change to a field definition or to stream variables, carrying an integer id for
 * the kind of change, the field and its index, the old value and, when the definition instance is
 * swapped, the replacement definition. Listeners receive it through
 * FieldDefinitionListener.fieldChanged. The series type lets several events be grouped into one
 * compound change, and undoable edits added along the way travel with the event. Which constructor
 * is used decides the event source: the FieldDefinition itself, a StreamDefinition or a
 * StreamVariables.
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

public class FieldDefinitionEvent extends EventObject {
	/** 複合イベント用シリーズの始まり不要、中間一つ限り */
	public static final int SERIES_SINGLE                 = 1;
	/** 複合イベント用シリーズの始まり */
	public static final int SERIES_PART                   = 2;
	/** 複合イベント用シリーズの終わり */
	public static final int SERIES_END                    = 3;

	/** フィールド名変更 */
	public static final int FIELD_NAME_CHANGED            = 1;
	/** フィールド型変更(FieldDefinition変更の場合) */
	public static final int FIELD_TYPE_CHANGED            = 2;

	/** フィールド追加 */
	public static final int ADDED                         = 3;
	/** フィールド削除 */
	public static final int REMOVED                       = 4;
	/** フィールド順序変更 上方に１つ移動 */
	public static final int MOVE_UPED                     = 5;
	/** フィールド順序変更 下方に１つ移動 */
	public static final int MOVE_DOWNED                   = 6;
	/** フィールド階層変更 上方に１つ移動 */
	public static final int BRANCH_UPED                   = 7;
	/** フィールド階層変更 下方に１つ移動 */
	public static final int BRANCH_DOWNED                 = 8;

	/** 構造変更(フィールドの追加・削除などの影響で) */
	public static final int STRUCTURE_CHANGED             = 9;

	/** 固定長固定開始位置変更 */
	public static final int FIXED_SPOS_CHANGED            = 11;
	/** 固定長固定長変更 */
	public static final int FIXED_LENGTH_CHANGED          = 12;
	/** 固定長小数点桁数変更 */
	public static final int FIXED_FRACTION_LENGTH_CHANGED = 13;

	/** XMLノードタイプ変更 */
	public static final int XML_NODETYPE_CHANGED          = 21;
	/** XML繰返し変更 */
	public static final int XML_REPEAT_CHANGED            = 22;
	/** XMLラベル変更 */
	public static final int XML_LABEL_CHANGED             = 23;
	/** XMLノード名前空間変更 */
	public static final int XML_NAMESPACE_CHANGED         = 24;

	/** 変数ACC変更 */
	public static final int VAR_ACCESS_CHANGED            = 31;
	/** 変数初期値変更 */
	public static final int VAR_DEFAULT_CHANGED           = 32;
	/** 変数読み取り専用変更 */
	public static final int VAR_READONLY_CHANGED          = 33;
	/** 変数カインド変更 */
	public static final int VAR_KIND_CHANGED              = 34;

	/** 説明文変更 */
	public static final int DESCRIPTION_CHANGED           = 41;

	/** FieldDefinitionのインスタンス交換 */
	public static final int INSTANCE_CHANGED              = 101;

	/**
	 * Event kind. The values fall in groups: 1 to 9 for names, types and structure, 11 to 13 for
	 * fixed-length layout, 21 to 24 for XML, 31 to 34 for variables, 41 for description, and 101
	 * for instance replacement.
	 */
	private int         _id;
	/**
	 * Uses the SERIES_* values, which are a separate number range from the event ids even though
	 * both start at 1.
	 */
	private int         _series = SERIES_SINGLE;
	private Field       _field = null;
	/**
	 * Stays -1 when the constructor used takes no index.
	 */
	private int         _index = -1;
	private FieldDefinition _fieldDef = null;
	/**
	 * Set only by the instance-replacement constructor or by copying an event that has it;
	 * otherwise null.
	 */
	private FieldDefinition _newValue = null;
	/**
	 * Undo edits collected for this change; a copy made with the StreamDefinition constructor
	 * shares this same list.
	 */
	private List        _undoList;

	/** 古い値 */
	private Object _oldValue = null;

	/**
	 * Source and _fieldDef are both the given definition; the series starts as SERIES_SINGLE.
	 */
	public FieldDefinitionEvent(FieldDefinition fd, int id, Field f, int index, Object old) {
		super(fd);
		_fieldDef = fd;
		_id = id;
		_field = f;
		_index = index;
		_oldValue = old;

		_undoList = new ArrayList();
	}

	/**
	 * Re-issues an existing event under a StreamDefinition source while keeping every value of the
	 * original. The undo list is shared by reference, not copied, so an edit added through either
	 * event shows up in both.
	 */
	public FieldDefinitionEvent(StreamDefinition sd, FieldDefinitionEvent e) {
		super(sd);

		_id = e._id;
		_series = e._series;
		_field = e._field;
		_index = e._index;
		_oldValue = e._oldValue;

		_fieldDef = e._fieldDef;
		_newValue = e._newValue;

		_undoList = e._undoList;
	}

	/**
	 * インスタンス交換発生時に使用
	 * @param sd イベントソース
	 * @param fd 旧FieldDefinition
	 * @param fd2 新FieldDefinition
	 */
	public FieldDefinitionEvent(StreamDefinition sd, FieldDefinition fd, FieldDefinition fd2) {
		// Field, index and old value keep their defaults (null, -1, null), and the id is always
		// INSTANCE_CHANGED.
		super(sd);

		_fieldDef = fd;

		_id = INSTANCE_CHANGED;
		_newValue = fd2;

		_undoList = new ArrayList();
	}

	/**
	 * No field definition is involved here, so getFieldDefinition returns null for events built
	 * this way.
	 */
	public FieldDefinitionEvent(StreamVariables sv, int id, Field f, int index) {
		super(sv);
		_id = id;
		_field = f;
		_index = index;

		_undoList = new ArrayList();
	}

	public FieldDefinition getFieldDefinition() {
		return _fieldDef;
	}

	/**
	 * イベントID取得
	 */
	public int getId() {
		return _id;
	}

	/**
	 * フィールド取得
	 */
	public Field getField() {
		return _field;
	}

	/**
	 * フィールドのインデックス取得
	 */
	public int getFieldIndex() {
		return _index;
	}

	/**
	 * 複合イベントシリーズタイプ取得
	 */
	public int getSeriesType() {
		return _series;
	}

	/**
	 * 複合イベントシリーズタイプ変更
	 */
	public void setSeriesType(int n) {
		_series = n;
	}

	/** 変更後のフィールド定義 */
	public FieldDefinition getNewFieldDefinition() {
		return _newValue;
	}

	/**
	 * 古い値取得
	 */
	public Object getOldValue() {
		return _oldValue;
	}

	/**
	 * Null edits are ignored, so callers can pass a possibly-null edit without checking first.
	 */
	public void addUndo(UndoableEdit undo) {
		if(undo != null) {
			_undoList.add(undo);
		}
	}

	/**
	 * Returns null rather than an empty list when nothing was added. Otherwise it returns a
	 * read-only view, which still reflects edits added later through addUndo.
	 */
	public List getCompoundUndoList() {
		return (_undoList.size()==0) ? null : Collections.unmodifiableList(_undoList);
	}
}
