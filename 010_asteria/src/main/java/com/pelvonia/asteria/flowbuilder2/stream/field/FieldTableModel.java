/*
 * A two-column Swing table model (name and type) over a FieldDefinition. Table edits pass through
 * checkName and the field or definition setters, and any UndoableEdit they return goes to an
 * optional UndoManager. Change events from the definition become row update, insert, delete or
 * structure notifications. When the model is editable and the definition has no read-only column,
 * an extra blank row lets the user type a new field name. Column widths sit in a static array
 * shared by every instance and are saved to and loaded from the UserProfile.
 */
package com.pelvonia.asteria.flowbuilder2.stream.field;

import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.FieldDefinitionEvent;
import com.pelvonia.asteria.flowbuilder2.event.FieldDefinitionListener;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.util.ParserUtil;
import com.pelvonia.gui.undo.UndoManager;

import java.util.Arrays;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.event.UndoableEditEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.undo.UndoableEdit;

public class FieldTableModel extends AbstractTableModel implements FieldDefinitionListener {
    // column indices
    protected static final int IDX_NAME = 0;
    /**
     * IDX_NAME and IDX_TYPE are the two columns this model reports through getColumnCount.
     */
    protected static final int IDX_TYPE = 1;
    protected static final int IDX_START_POS = 2;
    protected static final int IDX_LENGTH = 3;
    protected static final int IDX_FRACTION_LENGTH = 4;
    protected static final int IDX_REPEAT = 5;
    protected static final int IDX_NODETYPE = 6;
    protected static final int IDX_LABEL = 8;

    /**
     * Static, so one width set applies to every instance and to what collectProfile saves. It is
     * null until loaded or first set, and -1 marks a column with no stored width.
     */
    private static int[] COLUMN_WIDTH = null; 
    private StreamDefinition streamDef = null;
    
    /**
     * Nothing is written unless widths were loaded or set earlier.
     */
    public static void collectProfile(UserProfile profile) {
        if (COLUMN_WIDTH != null) {
            profile.set("FieldEditor.colWidth", ParserUtil.intArrayToStr(COLUMN_WIDTH));
        }
    }

    /**
     * A null result leaves the widths as they were. Arrays of any length other than 8 are padded
     * with -1 or cut short: stored widths {120, 80} become {120, 80, -1, -1, -1, -1, -1, -1}, and
     * an array of 10 keeps its first 8.
     */
    public static void setupProfile(UserProfile profile) {
        int arrays[] = ParserUtil.strToIntArray(profile.getString("FieldEditor.colWidth"), null);
        if (arrays != null) {
            if (arrays.length == 8) {
                COLUMN_WIDTH = arrays;
            } else {
                COLUMN_WIDTH = new int[8];
                Arrays.fill(COLUMN_WIDTH, -1);
                int len = Math.min(arrays.length, COLUMN_WIDTH.length);
                for (int i = 0; i < len; i++) {
                    COLUMN_WIDTH[i] = arrays[i];
                }
            }
        }
    }

    /**
     * Internal names, checked against the definition's read-only columns. They run in parallel
     * with the display names below, which serve as headers.
     */
    private static final String COLUMN_NAMES[] = { "Name", "Type" };
    private static final String DISPLAY_COLUMN_NAMES[] = { UI.FIELD_NAME, UI.FIELD_TYPE };

    protected static final BuilderInfo MF = BuilderInfo.getInstance();
    protected static final DefaultCellEditor CHOICE_EDITOR = new DefaultCellEditor(new JComboBox());

    protected FieldDefinition _fieldDef;

    private boolean _bEditable = true;
    private FieldNameChecker _nameChecker = null;
    private UndoManager _undoManager = null;
    /**
     * One editor per model. Its combo items are refilled each time getFieldTypeEditor is called.
     */
    private TypeEditor _typeEditor = new TypeEditor();

    public FieldTableModel(FieldDefinition fieldDef) {
        _fieldDef = fieldDef;
        // The model listens to the definition from construction on, so definition changes reach
        // the table through fieldChanged.
        _fieldDef.addFieldDefinitionListener(this);
    }

    public FieldDefinition getFieldDefinition() {
        return _fieldDef;
    }

    public boolean isEditable() {
        return _bEditable;
    }

    public void setEditable(boolean editable) {
        if (_bEditable != editable) {
            _bEditable = editable;
            // A full data change is fired because the blank entry row appears or vanishes together
            // with editability.
            fireTableDataChanged();
        }
    }

    /**
     * (non-Javadoc)
     * 
     * @see javax.swing.table.TableModel#getColumnCount()
     */
    @Override
	public int getColumnCount() {
        return COLUMN_NAMES.length;
    }

    @Override
	public String getColumnName(int column) {
        return DISPLAY_COLUMN_NAMES[column];
    }

    protected String getRealColumnName(int column) {
        return COLUMN_NAMES[column];
    }

    /**
     * (non-Javadoc)
     * 
     * @see javax.swing.table.TableModel#getRowCount()
     */
    @Override
	public int getRowCount() {
        // With 3 fields, editing on and no read-only column, this gives 4 rows, and row 3 is the
        // blank row for new names.
        int ret = _fieldDef.size();
        if (_bEditable && !_fieldDef.hasReadOnlyColumn()) {
            ret++;
        }
        return ret;
    }

    public TableCellRenderer getCellRenderer(int column) {
        return null;
    }

    /**
     * A null editor for the name column leaves the table's default editor in place. Any index past
     * the two columns throws.
     */
    public TableCellEditor getCellEditor(int column) {
        if (column == IDX_NAME) {
            return null;
        }
        if (column == IDX_TYPE) {
            return getFieldTypeEditor();
        }

        throw new IllegalStateException();
    }

    public TableCellEditor getFieldTypeEditor() {
        // The accepted types are re-read on every call, so the combo follows the current
        // definition.
        _typeEditor.setItems(_fieldDef.getAcceptTypes());
        return _typeEditor;
    }

    /**
     * (non-Javadoc)
     * 
     * @see javax.swing.table.TableModel#getValueAt(int, int)
     */
    @Override
	public Object getValueAt(int row, int column) {
        // Rows past the last field, such as the blank row, give "" for the name column and null
        // for the type column.
        Field f = null;
        if (row < _fieldDef.size()) {
            f = _fieldDef.getField(row);
        }
        if (f == null) {
            return (column == IDX_NAME ? "" : null);
        }

        if (column == IDX_NAME) {
            // The name column returns the Field object itself, not its name string, so the
            // renderer decides how to show it.
            return f;
        }

        return f.getType();
    }

    /**
     * (non-Javadoc)
     * 
     * @see javax.swing.table.TableModel#isCellEditable(int, int)
     */
    @Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Checks run in this order: editing switched off, read-only column, referenced stream,
        // then the blank row, where only the name cell can be edited.
        if (!_bEditable) {
            return false;
        }

        if (_fieldDef.isReadOnlyColumn(getRealColumnName(columnIndex))) {
            return false;
        }

        // A stream with a reference id makes every cell read-only. Such streams are edited through
        // the double-click action in FieldEditor.
        if (streamDef != null && streamDef.getReferenceId() != null)
        	return false;
        
        if (rowIndex >= _fieldDef.size()) {
            return columnIndex == IDX_NAME;
        }

        return true;
    }

    /**
     * (non-Javadoc)
     * 
     * @see javax.swing.table.TableModel#setValueAt(java.lang.Object, int, int)
     */
    @Override
	public void setValueAt(Object aValue, int row, int column) {
        // A null value changes nothing.
        if (aValue == null) {
            return;
        }

        Field f = null;
        if (row < _fieldDef.size()) {
            f = _fieldDef.getField(row);
        }

        // The blank row accepts only a name. An empty name is ignored, and a valid one inserts a
        // STRING field at this row index. With 3 fields, typing into row 3 inserts at index 3.
        if (f == null) {
            if (column != IDX_NAME) {
                throw new IllegalStateException();
            }

            String name = aValue.toString();
            if (name.length() == 0) {
                return;
            }

            if (checkName(name)) {
                insertField(name, FieldType.STRING.toString(), row);
            }
        } else {
            if (column == IDX_NAME) {
                String name = aValue.toString();
                // An unchanged name returns early so checkName does not reject it as a duplicate
                // of itself.
                if (name.equals(f.getName())) {
                    return;
                }

                if (checkName(name)) {
                    UndoableEdit undo = f.setName(name);
                    fireUndoableEditHappened(undo);
                }
            } else {
                // The type is looked up by its string. Unknown strings, which give null, and the
                // field's current type both leave the field unchanged.
                FieldType ft = FieldType.strToType(aValue.toString());
                if (ft != null && ft != f.getType()) {
                    UndoableEdit undo = f.setType(ft);
                    fireUndoableEditHappened(undo);
                }
            }
        }
    }

    /**
     * Three checks run in turn: the definition's name syntax, case-sensitive uniqueness among
     * existing fields, then the optional external checker. The first two show an error dialog when
     * they fail, and the external checker's answer is returned as is.
     */
    public boolean checkName(String name) {
        if (!_fieldDef.validName(name)) {
            MessageDialog.showError(MF.getFormatString(2001, _fieldDef.getNameLabel(), name == null ? "null" : name));
            return false;
        }

        int len = _fieldDef.size();
        for (int i = 0; i < len; i++) {
            Field f = _fieldDef.getField(i);
            if (f.getName().equals(name)) {
                MessageDialog.showError(MF.getFormatString(2202, _fieldDef.getNameLabel(), name));
                return false;
            }
        }

        if (_nameChecker != null) {
            return _nameChecker.checkName(_fieldDef, name);
        }

        return true;
    }

    /**
     * Always returns true. The insert edit is passed to the undo manager like every other edit.
     */
    public boolean insertField(String name, String type, int idx) {
        Field f = new Field(name, FieldType.strToType(type));
        UndoableEdit undo = _fieldDef.insert(f, idx);
        fireUndoableEditHappened(undo);
        return true;
    }

    public UndoManager getUndoManager() {
        return _undoManager;
    }

    public void setUndoManager(UndoManager um) {
        _undoManager = um;
    }

    /**
     * An edit is recorded only when an undo manager is set and the edit is non-null, with the
     * field definition as the event source.
     */
    protected void fireUndoableEditHappened(UndoableEdit undo) {
        if (_undoManager != null && undo != null) {
            _undoManager.undoableEditHappened(new UndoableEditEvent(_fieldDef, undo));
        }
    }

    /**
     * (non-Javadoc)
     * 
     * @see com.pelvonia.asteria.flowbuilder2.event.FieldDefinitionListener#fieldChanged(com.pelvonia.asteria.flowbuilder2.event.FieldDefinitionEvent)
     */
    @Override
	public void fieldChanged(FieldDefinitionEvent e) {
        // Ids 11–13 and 21–23 are the ones FieldFixedLength and FieldXML pass to their owner's
        // fireEvent. Each id listed maps to a single-row update, insert or delete, or to a full
        // structure change, and any other id is ignored.
        switch (e.getId()) {
            case 1:
            case 2:
            case 11:
            case 12:
            case 13:
            case 21:
            case 22:
            case 23:
            case 31:
            case 32:
            case 33:
            case 41:
                fireTableRowsUpdated(e.getFieldIndex(), e.getFieldIndex());
                break;
            case 3:
                fireTableRowsInserted(e.getFieldIndex(), e.getFieldIndex());
                break;
            case 4:
                fireTableRowsDeleted(e.getFieldIndex(), e.getFieldIndex());
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                fireTableStructureChanged();
                break;
        }
    }

    public int getColumnWidth(int column) {
        if (COLUMN_WIDTH == null) {
            return -1;
        }

        // Gives -1 when no widths exist or the column lies past the array.
        return column < COLUMN_WIDTH.length ? COLUMN_WIDTH[column] : -1;
    }

    public void setColumnWidth(int column, int w) {
        if (COLUMN_WIDTH == null) {
            // The array is created on first use with 8 slots, all -1. Because it is static, this
            // write changes the widths every model reports.
            COLUMN_WIDTH = new int[8];
            Arrays.fill(COLUMN_WIDTH, -1);
        }
        COLUMN_WIDTH[column] = w;
    }

    public FieldNameChecker getNameChecker() {
        return _nameChecker;
    }

    public void setNameChecker(FieldNameChecker nc) {
        _nameChecker = nc;
    }

    protected void setFieldType(FieldType fdtyp) {
        ((JComboBox) _typeEditor.getComponent()).setSelectedItem(fdtyp);
    }

    /**
     * Lets callers recognise this model's private editor class without access to it.
     */
    public static boolean isTypeEditor(Object obj) {
        return obj instanceof TypeEditor;
    }
    
    protected void setStreamDefinition(StreamDefinition sd) {
    	streamDef = sd;
    }
    
    protected StreamDefinition getStreamDefinition() {
    	return streamDef;
    }

    private static class TypeEditor extends DefaultCellEditor {
        public TypeEditor() {
            super(new JComboBox());
        }

        public void setItems(FieldType types[]) {
            JComboBox combo = (JComboBox) getComponent();
            // Old items are cleared first so repeated calls do not pile up types.
            combo.removeAllItems();
            for (int i = 0; i < types.length; i++) {
                combo.addItem(types[i]);
            }
        }
    }
}
