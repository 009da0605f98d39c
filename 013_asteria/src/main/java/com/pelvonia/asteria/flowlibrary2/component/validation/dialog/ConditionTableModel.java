/*
 * Table model that shows a list of ConditionRecord objects as nine columns, one row per record,
 * reading and writing each cell through the record's getters and setters. The list is kept by
 * reference, so rows added or removed here show in the caller's list, and getConditions returns
 * that same list. The stream type set by setStreamType decides the name column's title and whether
 * the attribute column shows and accepts values, which it does only for XML. Rows change through
 * addCondition, deleteCondition and setConditions, and each of these fires the matching table
 * event.
 */
package com.pelvonia.asteria.flowlibrary2.component.validation.dialog;

import com.pelvonia.asteria.usutils.Resources;
import com.pelvonia.asteria.util.StringUtil;

import java.util.List;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

class ConditionTableModel extends AbstractTableModel {
	private Resources resources;

	private List conditions;
	private StreamType streamType;

	public static final int ID_COLUMN_INDEX = 0;
	public static final int NAME_COLUMN_INDEX = 1;
	public static final int ATTRIBUTE_COLUMN_INDEX = 2;
	public static final int CONSTRAINT_COLUMN_INDEX = 3;
	public static final int TYPE_COLUMN_INDEX = 4;
	public static final int MIN_VALUE_COLUMN_INDEX = 5;
	public static final int MAX_VALUE_COLUMN_INDEX = 6;
	public static final int VALUE_COLUMN_INDEX = 7;
	private static final int ERROR_MESSAGE_INDEX = 8;
  	/**
  	 * The column count is derived from this constant, so a new column must go after
  	 * ERROR_MESSAGE_INDEX and this constant must move to it.
  	 */
  	private static final int LAST_COLUMN_INDEX = ERROR_MESSAGE_INDEX;

  	public ConditionTableModel(Resources resources, List conditions) {
		this.resources = resources;
  		// A null list becomes an empty Vector, so later calls need no null check on conditions.
  		this.conditions = conditions != null ? conditions : new Vector();
	}
  	
	public int getColumnCount() {
		return LAST_COLUMN_INDEX + 1;
	}

	public int getRowCount() {
		return conditions != null ? conditions.size() : 0;
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
  		// rowIndex must be in 0..size-1, and the cast assumes that every list element is a
  		// ConditionRecord.
  		ConditionRecord condition = (ConditionRecord) conditions.get(rowIndex);
  		
  		switch (columnIndex) {
  		case ID_COLUMN_INDEX:
  			return new Integer(condition.getId());
  		case NAME_COLUMN_INDEX:
  			return condition.getName();
  		case ATTRIBUTE_COLUMN_INDEX:
  			// Outside XML streams the attribute cell shows empty, even if the record holds an
  			// attribute.
  			if (streamType == StreamType.XML)
  				return condition.getAttribute();
  			else
  				return null;
  		case CONSTRAINT_COLUMN_INDEX:
  			return condition.getConstraint();
  		case TYPE_COLUMN_INDEX:
  			return condition.getType();
  		case MIN_VALUE_COLUMN_INDEX:
  			return condition.getRangeMinObject();
  		case MAX_VALUE_COLUMN_INDEX:
  			return condition.getRangeMaxObject();
  		case VALUE_COLUMN_INDEX:
  			return condition.getValue();
  		case ERROR_MESSAGE_INDEX:
  			return condition.getErrorMessage();
  		}
  		
  		// Any index outside 0..8 gives null.
  		return null;
	}

	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		ConditionRecord condition = (ConditionRecord) conditions.get(rowIndex);

		switch (columnIndex) {
		case ID_COLUMN_INDEX:
			break;
		case NAME_COLUMN_INDEX:
			condition.setName((String) value);
			break;
  		case ATTRIBUTE_COLUMN_INDEX:
  			condition.setAttribute((String) value);
  			break;
		case CONSTRAINT_COLUMN_INDEX:
  			condition.setConstraint((Constraint) value);
			break;
		case TYPE_COLUMN_INDEX:
			condition.setType((String) value);
			// The whole row is refired after a type change, so its other cells are redrawn for the
			// new type.
			fireTableRowsUpdated(rowIndex, rowIndex);
			break;
		case MIN_VALUE_COLUMN_INDEX:
			// A non-null value is parsed from its text, so the Integer 3 becomes 3.0. Clearing
			// either bound marks the whole range as not provided.
			if (value != null) {
				condition.setMin(new Double(value.toString()));
				condition.setRangeProvided(true);
			}
			else
				condition.setRangeProvided(false);
			break;
		case MAX_VALUE_COLUMN_INDEX:
			if (value != null) {
				condition.setMax(new Double(value.toString()));
				condition.setRangeProvided(true);
			}
			else
				condition.setRangeProvided(false);
			break;
		case VALUE_COLUMN_INDEX:
  			String val = (String) value;
  			// An empty string is stored as null, so the record can't tell "" apart from no value.
  			if(val != null && val.length() > 0){
  				condition.setValue(val);
  			}
  			else{
  				condition.setValue(null);
  			}
  			break;
  		case ERROR_MESSAGE_INDEX:
  			String errorMessage = (String) value;
  			if (StringUtil.isEmpty(errorMessage)) {
  				errorMessage = null;
  			}
  			condition.setErrorMessage(errorMessage);
  			break;
		}
	}

	/**
	 * ID is never editable. Min and max are editable only when the record says it can have a
	 * range, and attribute only for XML streams. Every other column is always editable.
	 */
	public boolean isCellEditable(int row, int column) {
		if (column == ID_COLUMN_INDEX)
			return false;
		if (column == MIN_VALUE_COLUMN_INDEX || column == MAX_VALUE_COLUMN_INDEX) {
			ConditionRecord condition = (ConditionRecord) conditions.get(row);
			return condition.canHaveRange();
		}
		if (column == ATTRIBUTE_COLUMN_INDEX && streamType != StreamType.XML) {
			return false;
		}
		return true;
	}

	public String getColumnName(int column) {
  		switch (column) {
  		case ID_COLUMN_INDEX:
  			return resources.getString("ID_COLUMN_TITLE");
  		case NAME_COLUMN_INDEX:
  			// Stays null until a stream type is set.
  			return streamType != null ? streamType.getColumnTitle() : null;
  		case ATTRIBUTE_COLUMN_INDEX:
  			return resources.getString("ATTRIBUTE_COLUMN_TITLE");
  		case CONSTRAINT_COLUMN_INDEX:
  			return resources.getString("CONSTRAINT_COLUMN_TITLE");
  		case TYPE_COLUMN_INDEX:
  			return resources.getString("TYPE_COLUMN_TITLE");
  		case MIN_VALUE_COLUMN_INDEX:
  			return resources.getString("MIN_COLUMN_TITLE");
  		case MAX_VALUE_COLUMN_INDEX:
  			return resources.getString("MAX_COLUMN_TITLE");
  		case VALUE_COLUMN_INDEX:
  			return resources.getString("VALUE_COLUMN_TITLE");
  		case ERROR_MESSAGE_INDEX:
  			return resources.getString("ERROR_MESSAGE_TITLE");
  		}
  		
  		return null;
	}
	
	void addCondition() {
		// The new record takes its id from ConditionRecordManager.getNextId and goes at the end,
		// so the insert event covers only the last index.
		conditions.add(new ConditionRecord(ConditionRecordManager.getNextId()));
		fireTableRowsInserted(conditions.size() - 1, conditions.size() - 1);
	}
	
	/**
	 * Removing a row shifts later rows down by one, so callers deleting several rows must work
	 * from the highest index down.
	 */
	void deleteCondition(int index) {
		conditions.remove(index);
		fireTableRowsDeleted(index, index);
	}
	
	public void setStreamType(StreamType streamType) {
		this.streamType = streamType;
		// A whole-table event is needed, because attribute values, editability and the name title
		// can all change.
		fireTableDataChanged();
	}
	
	public void setConditions(List conditions) {
		this.conditions = conditions != null ? conditions : new Vector();
		fireTableDataChanged();
	}
	
	public List getConditions() {
		return conditions;
	}
	
	public ConditionRecord getConditionRecord(int index) {
		return (ConditionRecord)conditions.get(index);
	}
}
