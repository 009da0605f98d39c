/*
 * Adapts a VariableDefinition to a Swing table of variables whose visible columns depend on the
 * definition: Name and Type always, then Current or Default, then Access and ReadOnly only when
 * enabled, and Description last. Every per-column method first turns the view column into a fixed
 * six-slot model index (0 Name to 5 Description) through getModelIndex, then switches on that
 * index, so editors, renderers, values and stored widths stay aligned however many columns are
 * shown. Name and Type go to FieldTableModel; the other cells read and write Variable objects, and
 * each change that yields an undoable edit is reported and its row repainted. Column widths live
 * in one static array shared by all instances and are saved to and restored from the user profile.
 */
package com.pelvonia.asteria.flowbuilder2.variable;

import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldTableModel;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.util.ParserUtil;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.gui.property.editor.EditorCache;
import com.pelvonia.swing.table.CheckBoxCellRenderer;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.undo.UndoableEdit;

/**
 * Table model for global variables
 */
public class VariableTableModel extends FieldTableModel {

	// --- Profile related ---
	public static void collectProfile(UserProfile profile) {
		// Nothing is written while no width has been set or loaded.
		if (COLUMN_WIDTH != null) {
			profile.set("VariableEditor.colWidth",
					ParserUtil.intArrayToStr(COLUMN_WIDTH));
		}
	}

	/**
	 * When the parser yields null, widths stay unset and getColumnWidth reports -1 for every
	 * column.
	 */
	public static void setupProfile(UserProfile profile) {
		COLUMN_WIDTH = ParserUtil.strToIntArray(profile
				.getString("VariableEditor.colWidth"), null);

		if (COLUMN_WIDTH != null) {
			// Short arrays are padded to the six model slots with -1, e.g. three stored widths
			// 100, 80, 120 become [100, 80, 120, -1, -1, -1]; an array of six or more is kept as
			// it is.
			if (COLUMN_WIDTH.length <= 5) {
				int[] newArray = new int[6];
				Arrays.fill(newArray, -1);
				System.arraycopy(COLUMN_WIDTH, 0, newArray, 0, COLUMN_WIDTH.length);
				COLUMN_WIDTH = newArray;
			}
		}
	}

	// Column for global variable
	// Table header for field definition
	private static final String[] COLUMN_NAMES = new String[] {
		"Name", "Type", "Default", "Access", "ReadOnly", "Description"
	};

	/**
	 * Header labels for the visible columns; COLUMN_NAMES holds the fixed model-side names that
	 * getRealColumnName returns.
	 */
	private static final String COL_NAME = UI.VARIABLE_NAME;
	private static final String COL_TYPE = UI.FIELD_TYPE;
	private static final String COL_DEFAULT = UI.FIELD_DEFAULT;
	private static final String COL_ACCESS = UI.FIELD_ACCESS;
	private static final String COL_READONLY = UI.FIELD_EDITABLE;
	private static final String COL_CURRENT = UI.FIELD_CURRENT;
	private static final String COL_DESCRIPTION = UI.FIELD_DESCRIPTION;

	// column widths for the variable editor
	private static int[] COLUMN_WIDTH = null;

	// column index for each column name
	private static final int IDX_DEFAULT = 2;
	private static final int IDX_ACCESS = 3;
	private static final int IDX_READONLY = 4;
	private static final int IDX_DESCRIPTION = 5;
	/**
	 * Highest model index; setColumnWidth sizes a fresh width array to IDX_MAX + 1 slots.
	 */
	private static final int IDX_MAX = 5;

	/**
	 * Visible header labels in view order, built once in the constructor; its length is the
	 * table's column count.
	 */
	private String[] _columns;

	// ------------------------------------------------------------------------
	// constructor
	// ------------------------------------------------------------------------

	public VariableTableModel(VariableDefinition fieldDef) {
		super(fieldDef);

		ArrayList list = new ArrayList();
		list.add(COL_NAME);
		list.add(COL_TYPE);

		// The third column shows Current for application variables and Default otherwise, but both
		// map to model index 2.
		if(fieldDef.isApplicationVariables()){
			list.add(COL_CURRENT);
		}else{
			list.add(COL_DEFAULT);
		}

		// Optional columns are appended in fixed order, Access before ReadOnly, which is the order
		// getModelIndex assumes.
		if(fieldDef.isUseAccessSpecifier()){
			list.add(COL_ACCESS);
		}

		if(fieldDef.isUseReadOnly()){
			list.add(COL_READONLY);
		}

		list.add(COL_DESCRIPTION);

		_columns = new String[list.size()];
		list.toArray(_columns);
	}

	// ------------------------------------------------------------------------
	// operation
	// ------------------------------------------------------------------------

	private VariableDefinition getVariableDefinition(){
		return (VariableDefinition)_fieldDef;
	}

	/**
	 * Skips the optional columns that are switched off. Example: with access off and read-only on,
	 * the view is Name, Type, Default, ReadOnly, Description, so view 3 gives 4 and view 4 gives
	 * 5. A view index past the last visible column, such as 5 when either option is off, yields
	 * -1.
	 */
	private int getModelIndex(int col){
		VariableDefinition vd = getVariableDefinition();
		int ret = -1;
		switch(col){
		case 0:
			ret = 0;
			break;
		case 1:
			ret = 1;
			break;
		case 2:
			ret = 2;
			break;
		case 3:
			if(vd.isUseAccessSpecifier()){
				ret = 3;
			}else if(vd.isUseReadOnly()){
				ret = 4 ;
			}else{
				ret = 5;
			}
			break;
		case 4:
			if(vd.isUseAccessSpecifier()){
				if(vd.isUseReadOnly()){
					ret = 4;
				}else{
					ret = 5;
				}
			}else if(vd.isUseReadOnly()){
				ret = 5;
			}
			break;
		case 5:
			if(vd.isUseAccessSpecifier() && vd.isUseReadOnly()){
				ret = 5;
			}
			break;
		}
		return ret;
	}

	// ------------------------------------------------------------------------
	//  interface FieldTableModel
	// ------------------------------------------------------------------------

	public int getColumnWidth(int column) {
		if (COLUMN_WIDTH == null)
			return -1;
		// map the view column to the model column
		column = getModelIndex(column);
		// Indices beyond the array also yield -1.
		return (column < COLUMN_WIDTH.length ? COLUMN_WIDTH[column] : -1);
	}

	public void setColumnWidth(int column, int w) {
		// Created lazily with every slot at -1, so columns never resized keep reporting -1.
		if (COLUMN_WIDTH == null) {
			COLUMN_WIDTH = new int[IDX_MAX + 1];
			Arrays.fill(COLUMN_WIDTH, -1);
		}
		// map the view column to the model column
		COLUMN_WIDTH[getModelIndex(column)] = w;
	}

	public int getColumnCount() {
		return _columns.length;
	}

	public String getColumnName(int column) {
		return _columns[column];
	}

	protected String getRealColumnName(int column){
		// Returns the fixed model name, which stays "Default" for index 2 even when the header
		// shows the current-value label.
		return COLUMN_NAMES[getModelIndex(column)];
	}

	// ------------------------------------------------------------------------
	//  editing and rendering
	// ------------------------------------------------------------------------

	private static final VariableCellEditor VARIABLE_EDITOR =
					(new VariableCellEditor());
	/**
	 * The editor and renderer are static, so every table built on this model shares the same
	 * instances.
	 */
	private static final VariableCellRenderer VARIABLE_RENDERER =
					(new VariableCellRenderer());

	private static final TableCellEditor BOOLEAN_EDITOR;
	private static final TableCellRenderer BOOLEAN_RENDERER =
		new CheckBoxCellRenderer();

	static {
		// Access and ReadOnly share one editor: a centred check box wrapped in a
		// DefaultCellEditor.
		JCheckBox cb = new JCheckBox();
		cb.setHorizontalAlignment(SwingConstants.CENTER);
		BOOLEAN_EDITOR = new DefaultCellEditor(cb);
	}

	/**
	 * Returns the cell editor.
	 * @param column column index
	 */
	public TableCellEditor getCellEditor(int column) {
		column = getModelIndex(column);
		switch (column) {
			case 0: // name
			case 1: // type
				// Name and type keep the editors of FieldTableModel; model indices 0 and 1 equal
				// the view indices there.
				return super.getCellEditor(column);

			case IDX_DEFAULT:
				return VARIABLE_EDITOR;

			case IDX_ACCESS:
				return BOOLEAN_EDITOR;

			case IDX_READONLY:
				return BOOLEAN_EDITOR;

			case IDX_DESCRIPTION:
				return EditorCache.getInstance().getEditor("multiline");

			default:
				// Reached when the view column maps to no model index (-1).
				throw new IllegalStateException();
		}
	}

	/**
	 * Returns the cell renderer.
	 * @param column column index
	 */
	public TableCellRenderer getCellRenderer(int column) {
		// Only Default and the two check-box columns get custom renderers; null lets the table use
		// its default.
		column = getModelIndex(column);
		switch (column) {
			case IDX_DEFAULT:
				return VARIABLE_RENDERER;

			case IDX_ACCESS:
			case IDX_READONLY:
				return BOOLEAN_RENDERER;

			default:
				return null; // use default
		}
	}

	// ------------------------------------------------------------------------

	/**
	 * Returns the specified field's value.
	 * @param row row index
	 * @param column column index
	 */
	public Object getValueAt(int row, int column) {
		column = getModelIndex(column);
		Variable v;
		if (column == 0 || column == 1)
			return super.getValueAt(row, column);

		if (row >= _fieldDef.size())   // just after deleted a field
			return null;

		switch (column) {
			case IDX_DEFAULT:
				v = (Variable)_fieldDef.getField(row);
				// The Default cell's value is the whole Variable, which the shared renderer and
				// editor receive as the cell value.
				return v;

			case IDX_ACCESS:
				v = (Variable)_fieldDef.getField(row);
				// Access shows checked when the specifier equals 1; any other value shows
				// unchecked.
				return (v.getAccessSpecifier() == 1
						? Boolean.TRUE : Boolean.FALSE);

			case IDX_READONLY:
				v = (Variable)_fieldDef.getField(row);
				// The column shows editability, so a read-only variable appears unchecked.
				return (v.isReadOnly() ? Boolean.FALSE : Boolean.TRUE);

			case IDX_DESCRIPTION:
				return _fieldDef.getField(row).getDescription();

			default:
				throw new IllegalStateException();
		}
	}

	/**
	 * Overrides the specified field's value by the specified value.
	 * @param aValue new value
	 * @param row row index
	 * @param column column index
	 */
	public void setValueAt(Object aValue, int row, int column) {
		column = getModelIndex(column);
		if (column == 0 || column == 1) {
			// Name and type are stored by the superclass; a type change also repaints the whole
			// row, including its Default cell.
			super.setValueAt(aValue, row, column);
			if (column == 1)
				fireTableRowsUpdated(row, row);
			return;
		}

		if (row >= _fieldDef.size())   // just after deleted a field
			return;

		Variable v = (Variable)_fieldDef.getField(row);

		UndoableEdit undo = null;
		switch (column) {
			case IDX_DEFAULT:
				Value value = (Value)aValue;
				undo = v.setDefaultValue(value);
				break;

			case IDX_ACCESS:
				// A null from the editor leaves the variable unchanged and fires nothing.
				if (aValue == null) {
					return;
				}
				Boolean b = (Boolean)aValue;
				// Checked maps to specifier 1 and unchecked to 2, matching getValueAt, which shows
				// 1 as checked.
				int nv = (b.booleanValue() ? 1 : 2);
				undo = v.setAccessSpecifier(nv);
				break;

			case IDX_READONLY:
				if (aValue == null) {
					return;
				}
				b = (Boolean)aValue;
				// The value is inverted because the column displays editability rather than
				// read-only state.
				undo = v.setReadOnly(! b.booleanValue());
				break;

			case IDX_DESCRIPTION:
				String str = (String)aValue;
				// 空文字列は null としてセットする
				if (str != null && str.length() == 0)
					str = null;
				undo = v.setDescription(str);
				break;

			default:
				throw new IllegalStateException();
		}

		// Listeners are notified only when the setter returned an edit; the undo event goes out
		// before the row repaint.
		if (undo != null) {
			fireUndoableEditHappened(undo);
			fireTableRowsUpdated(row, row);
		}
	}

	// ------------------------------------------------------------------------

	/**
	 * Inserts a field.
	 * @param name insertion field's name
	 * @param type insertion field's type
	 * @param idx an index specifying a position where the field is
	 * 				inserted
	 * @return true if the field is inserted successfully
	 */
	public boolean insertField(String name, String type, int idx) {

		Variable v = new Variable(name, FieldType.strToType(type));
		// New variables start with specifier 2, shown unchecked, when the Access column exists,
		// and with 1 otherwise.
		if(getVariableDefinition().isUseAccessSpecifier()){
			v.setAccessSpecifier(2);
		}else{
			v.setAccessSpecifier(1);
		}
		// The insert's undoable edit is published, then the whole table is refreshed; true is
		// returned in every case.
		fireUndoableEditHappened(_fieldDef.insert(v, idx));
		fireTableDataChanged();
		return true;
	}

}

// end of VariableTableModel.java
