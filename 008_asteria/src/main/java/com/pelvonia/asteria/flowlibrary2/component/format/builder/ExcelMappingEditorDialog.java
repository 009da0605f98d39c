/*
 * Edits the mapping between stream fields or variables and the cells of an in-memory ExtenXLS
 * workbook. Each worksheet (fields, stream variables, flow variables, system variables) is shown
 * as one JTable tab, backed by an ExcelMappingTableModel that keeps name columns in lists and
 * everything else in the sheet. The caller builds the dialog, calls initialize with the
 * definitions and a saved mapping document, and shows it. Afterwards it reads isOK, the rebuilt
 * field definitions and getMappingDocument. Name changes go through one shared RangeNameUpdater
 * that keeps workbook names and the address combobox in step. Selection events keep the formula
 * and address boxes on the selected cell.
 */
package com.pelvonia.asteria.flowlibrary2.component.format.builder;

import com.extentech.ExtenXLS.CellHandle;
import com.extentech.ExtenXLS.CellRange;
import com.extentech.ExtenXLS.ExcelTools;
import com.extentech.ExtenXLS.NameHandle;
import com.extentech.ExtenXLS.WorkBookHandle;
import com.extentech.ExtenXLS.WorkSheetHandle;
import com.extentech.formats.XLS.CellNotFoundException;
import com.extentech.formats.XLS.ColumnNotFoundException;
import com.extentech.formats.XLS.FormulaNotFoundException;
import com.extentech.formats.XLS.FunctionNotSupportedException;
import com.extentech.formats.XLS.RowNotFoundException;
import com.pelvonia.asteria.excel.ExcelUtilExtenXLS;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinitionFactory;
import com.pelvonia.asteria.flowbuilder2.variable.VariableDefinition;
import com.pelvonia.asteria.flowlibrary2.component.format.ExcelMapperConstants;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.gui.namedef.NameDef;
import com.pelvonia.swing.JNumberField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Registered as the list-selection listener on each tab's row selection and column selection, so
 * moving the cursor in either direction refreshes the formula and address boxes. The inner classes
 * read the dialog's _initializing, _modified, definition types and calculate checkbox directly, so
 * all four tabs share those settings.
 */
class ExcelMappingEditorDialog extends JDialog implements ExcelMapperConstants,
    ListSelectionListener {
    /**
     * Range-name prefixes, one per sheet kind; generateRangeName appends a cleaned field name
     * after the prefix to build the workbook name that formulas can refer to.
     */
    private static final String INPUT_FIELD_RANGE_PREFIX = "as.in.";
    private static final String STREAM_VARIABLE_RANGE_PREFIX = "as.stream.";
    private static final String FLOW_VARIABLE_RANGE_PREFIX = "as.flow.";
    private static final String SYSTEM_VARIABLE_RANGE_PREFIX = "as.sys.";
    /**
     * Italic small font for the "f" button in the control bar.
     */
    private static final Font FUNCTION_BUTTON_FONT = Font.decode("TimesNewRoman-ITALIC-9");
    /**
     * Background colours used by ExcelMappingCellRenderer: unknown names red with white text,
     * non-editable cells grey, and every other cell white.
     */
    private static final Color READ_ONLY_FIELD_COLOR = Color.lightGray;
    private static final Color UNKNOWN_FIELD_COLOR = Color.red;
    private static final Color INPUT_VALUE_COLOR = Color.white;
    private static final Color INPUT_FIELD_COLOR = Color.white;
    private static final Color OUTPUT_VALUE_COLOR = Color.white;
    private static final Color OUTPUT_FIELD_COLOR = Color.white;
    
    
    /**
     * Table model over one worksheet. Table column 0 shows a row number, and any other table
     * column c maps to sheet column c-1. With workAreaColumns 2 and outputs, table columns 1..6
     * are sheet A (input name), B (input value), C and D (work area), E (output value) and F
     * (output name). Names are kept in lists, while values and formulas live in the sheet. Methods
     * taking "row, column" use table coordinates unless noted.
     */
    private class ExcelMappingTableModel extends AbstractTableModel {
        /**
         * Number of work columns between the input value and the output value. The output value
         * sits in sheet column _workAreaColumns + 2 and the output name one column after it.
         */
        private int _workAreaColumns;
        private boolean _inputFieldEditable;
        private boolean _hasOutput;
        private boolean _outputFieldEditable;
        private WorkSheetHandle _sheet;  // may be null
        private String _sheetType;
        private String _inputFieldColumnName;
        private String _outputFieldColumnName;
        /**
         * Rows whose names came from the saved mapping rather than from the current definitions;
         * the renderer paints them red.
         */
        private List<Integer> _unknownInputFieldIndices;   // Integer
        private List<String> _inputFieldNames;   // String
        private String _inputRangePrefix;
        /**
         * Parallel to _inputFieldNames, but only created when an input range prefix was given.
         * When it is null, input names on this sheet get no workbook range.
         */
        private List<String> _inputRangeNames;   // String
        private List<Integer> _unknownOutputFieldIndices;   // Integer
        private List<String> _outputFieldNames;   // String
        private String _outputRangePrefix;
        private List<String> _outputRangeNames;   // String
        
        /**
         * Map keyed by a packed sheet coordinate: the row shifted left 16 bits plus the column.
         * Row 3, column 5 gives 3*65536+5 = 196613, and keys stay distinct while the column is
         * below 65536.
         */
        private class FormulaMap extends HashMap<Integer,String> {
            private Integer getKey(int row, int column) {
                return Integer.valueOf((row << 16) + column);
            }
            
            public boolean contains(int row, int column) {
                return containsKey(getKey(row, column));
            }
            
            public String get(int row, int column) {
                return get(getKey(row, column));
            }
            
            public String put(int row, int column, String formula) {
                return put(getKey(row, column), formula);
            }
            
            public String remove(int row, int column) {
                return remove(getKey(row, column));
            }
        }
        /**
         * Formula texts that setFormula rejected with FunctionNotSupportedException, keyed by
         * sheet coordinate. The cell itself is removed, so this map lets getValueAt still show the
         * text and getCellTypeAt report "error".
         */
        private FormulaMap _errorFormulas = new FormulaMap();   // String
        
        /**
         * Callback into the dialog; stays null until setRangeNameUpdater is called, and
         * updateFieldName skips the callback while it is null.
         */
        private RangeNameUpdater _rangeNameUpdater;

        
        /**
         * Model with input columns only: no output value or output name column, and input names
         * are not editable.
         */
        ExcelMappingTableModel(WorkSheetHandle sheet,
                               String sheetType,
                               int workAreaColumns,
                               String fieldTitle,
                               String inputRangePrefix) {
            this(sheet,
                 sheetType,
                 workAreaColumns,
                 fieldTitle,
                 inputRangePrefix,
                 null,
                 false,
                 false,
                 false);
        }

        ExcelMappingTableModel(WorkSheetHandle sheet,
                               String sheetType,
                               int workAreaColumns,
                               String fieldTitle,
                               String inputRangePrefix,
                               String outputRangePrefix) {
            this(sheet,
                 sheetType,
                 workAreaColumns,
                 fieldTitle,
                 inputRangePrefix,
                 outputRangePrefix,
                 false,
                 false,
                 false);
        }

        /**
         * Model with both input and output columns. The two flags decide whether the user may edit
         * each name column.
         */
        ExcelMappingTableModel(WorkSheetHandle sheet,
                               String sheetType,
                               int workAreaColumns,
                               String fieldTitle,
                               String inputRangePrefix,
                               String outputRangePrefix,
                               boolean inputFieldEditable,
                               boolean outputFieldEditable) {
            this(sheet,
                 sheetType,
                 workAreaColumns,
                 fieldTitle,
                 inputRangePrefix,
                 outputRangePrefix,
                 inputFieldEditable,
                 outputFieldEditable,
                 true);
        }

        /**
         * Output labels and lists are created only when hasOutput is set, so every output accessor
         * tests _hasOutput before touching them. Range-name lists exist only for non-null
         * prefixes.
         */
        private ExcelMappingTableModel(WorkSheetHandle sheet,
                                       String sheetType,
                                       int workAreaColumns,
                                       String fieldTitle,
                                       String inputRangePrefix,
                                       String outputRangePrefix,
                                       boolean inputFieldEditable,
                                       boolean outputFieldEditable,
                                       boolean hasOutput) {
            _sheet = sheet;
            _sheetType = sheetType;
            _workAreaColumns = workAreaColumns;
            _hasOutput = hasOutput;
            // Fills the %s of the localized label, e.g. "Input %s name" with "field" gives "Input
            // field name".
            _inputFieldColumnName = String.format(UI.INPUT_COLUMN_NAME_LABEL,
                                                  fieldTitle);
            _inputFieldEditable = inputFieldEditable;
            _unknownInputFieldIndices = new ArrayList<Integer>();
            _inputFieldNames = new ArrayList<String>();
            _inputRangePrefix = inputRangePrefix;
            if (inputRangePrefix != null) {
                _inputRangeNames = new ArrayList<String>();
            }
            
            if (hasOutput) {
                _outputFieldColumnName = String.format(UI.OUTPUT_COLUMN_NAME_LABEL,
                                                       fieldTitle);
                _outputFieldEditable = outputFieldEditable;
                _unknownOutputFieldIndices = new ArrayList<Integer>();
                _outputFieldNames = new ArrayList<String>();
                _outputRangePrefix = outputRangePrefix;
                if (outputRangePrefix != null) {
                    _outputRangeNames = new ArrayList<String>();
                }
            }
        }

        
        public void setRangeNameUpdater(RangeNameUpdater updater) {
            _rangeNameUpdater = updater;
        }
        
        public String getSheetType() {
            return _sheetType;
        }
        
        public boolean isInputFieldEditable() {
            return _inputFieldEditable;
        }
        
        public boolean isOutputFieldEditable() {
            return _outputFieldEditable;
        }
        
        public boolean hasOutputField() {
            return _hasOutput;
        }
        
        /**
         * Pads the name lists, and any range-name lists that exist, with nulls until index row
         * exists. Returns the first index added, or -1 when nothing was added. With three input
         * names and row 5, indices 3, 4 and 5 are added and 3 is returned. Output lists are padded
         * to reach row too.
         */
        private int ensureNameArraySize(int row) {
            if (row >= _inputFieldNames.size()) {
                int firstRow = _inputFieldNames.size();
                while (_inputFieldNames.size() <= row) {
                    _inputFieldNames.add(null);
                    if (_inputRangePrefix != null) {
                        _inputRangeNames.add(null);
                    }
                }
                if (_hasOutput) {
                    while (_outputFieldNames.size() <= row) {
                        _outputFieldNames.add(null);
                        if (_outputRangePrefix != null) {
                            _outputRangeNames.add(null);
                        }
                    }
                }
                return firstRow;
            }
            return -1;
        }
        
        /**
         * Asks ExtenXLS which cells depend on the given sheet cell, returning true when at least
         * one does. A missing cell is first added empty, so this call can add cells to the sheet.
         */
        private boolean isCellReferenced(int row, int column) {
            CellHandle cell;
            try {
                cell = _sheet.getCell(row, column);
            } catch (CellNotFoundException e) {
                cell = _sheet.add("", row, column);
            }
            List references = cell.calculateAffectedCells();
            return references != null && references.size() > 0;
        }
        
        /**
         * Input values live in sheet column B (index 1). Only rows that have a slot in the
         * range-name list are checked, so sheets without input range names report false.
         */
        public boolean isInputFieldReferenced(int row) {
            if (_inputRangeNames != null && row < _inputRangeNames.size()) {
                return isCellReferenced(row, 1);
            }
            return false;
        }
        
        /**
         * The int row is boxed, so indexOf compares by value.
         */
        public boolean isInputFieldUnknown(int row) {
            return (_unknownInputFieldIndices.indexOf(row) != -1);
        }
        
        public int indexOfInputFieldName(String fieldName) {
            return _inputFieldNames.indexOf(fieldName);
        }
        
        /**
         * Counts up to the last non-blank name, so blank rows in between are counted.
         */
        public int getInputFieldCount() {
            return getValidFieldNameCount(_inputFieldNames);
        }
        
        public String getInputFieldNameAt(int row) {
            if (row >= _inputFieldNames.size()) {
                return null;
            }
            return _inputFieldNames.get(row);
        }
        
        public String getInputRangeNameAt(int row) {
            if (_inputRangeNames != null
                && row < _inputRangeNames.size()) {
                return _inputRangeNames.get(row);
            }
            return null;
        }
        
        /**
         * Location of the input value cell: the sheet name, '!' and the ExcelTools address of
         * sheet column B in this row.
         */
        public String getInputRangeLocationAt(int row) {
            return getCellLocation(row, 1);
        }
        
        /**
         * Grows the lists first, then stores the name, plus a range name that is generated from
         * the prefix when rangeName is null or empty. The unknown flag decides whether the row is
         * painted red.
         */
        public void setInputFieldNameAt(int row,
                                        String fieldName,
                                        String rangeName,
                                        boolean unknown) {
            ensureNameArraySize(row);
            updateFieldName(fieldName,
                            rangeName,
                            row,
                            1,
                            _inputFieldNames,
                            _inputRangeNames,
                            _inputRangePrefix);
            if (unknown) {
                _unknownInputFieldIndices.add(row);
            } else {
                // Boxing with Integer.valueOf selects List.remove(Object); remove(int) would
                // delete by position instead.
                _unknownInputFieldIndices.remove(Integer.valueOf(row));
            }
        }
        
        /**
         * The output value cell is sheet column _workAreaColumns + 2; sheets without outputs or
         * without output range names report false.
         */
        public boolean isOutputFieldReferenced(int row) {
            if (_hasOutput
                && _outputRangeNames != null
                && row < _outputRangeNames.size()) {
                return isCellReferenced(row, _workAreaColumns + 2);
            }
            return false;
        }
        
        public boolean isOutputFieldUnknown(int row) {
            return (_unknownOutputFieldIndices.indexOf(row) != -1);
        }
        
        /**
         * Returns -1 on sheets without outputs, because the output lists are never created there.
         */
        public int indexOfOutputFieldName(String fieldName) {
            if (!_hasOutput) {
                return -1;
            }
            return _outputFieldNames.indexOf(fieldName);
        }
        
        /**
         * Counts up to the last non-blank output name; 0 when the sheet has no output columns.
         */
        public int getOutputFieldCount() {
            if (!_hasOutput) {
                return 0;
            }
            return getValidFieldNameCount(_outputFieldNames);
        }
        
        public String getOutputFieldNameAt(int row) {
            if (_hasOutput && row < _outputFieldNames.size()) {
                return _outputFieldNames.get(row);
            }
            return null;
        }
        
        public String getOutputRangeNameAt(int row) {
            if (_hasOutput
                && _outputRangeNames != null
                && row < _outputRangeNames.size()) {
                return _outputRangeNames.get(row);
            }
            return null;
        }
        
        public String getOutputRangeLocationAt(int row) {
            if (!_hasOutput) {
                return null;
            }
            return getCellLocation(row, _workAreaColumns + 2);
        }
        
        /**
         * Silently ignored on sheets without output columns. Otherwise works like
         * setInputFieldNameAt, with the location taken from the output value column.
         */
        public void setOutputFieldNameAt(int row,
                                         String fieldName,
                                         String rangeName,
                                         boolean unknown) {
            if (!_hasOutput) {
                return;
            }
            ensureNameArraySize(row);
            updateFieldName(fieldName,
                            rangeName,
                            row,
                            _workAreaColumns + 2,
                            _outputFieldNames,
                            _outputRangeNames,
                            _outputRangePrefix);
            if (unknown) {
                _unknownOutputFieldIndices.add(row);
            } else {
                _unknownOutputFieldIndices.remove(Integer.valueOf(row));
            }
        }
        
        /**
         * Appends the field name to the prefix, keeping letters, digits, '.', '_' and any char
         * from 128 up, and turning every other char into '.'. For example, "as.in." with "unit
         * price" gives "as.in.unit.price", and "a-b" gives "as.in.a.b".
         */
        private String generateRangeName(String fieldName,
                                         String rangePrefix) {
            StringBuilder sb = new StringBuilder(rangePrefix);
            for (int i = 0; i < fieldName.length(); ++i) {
                char c = fieldName.charAt(i);
                if (c >= 128
                    || Character.isLetterOrDigit(c)
                    || c == '.'
                    || c == '_') {
                    sb.append(c);
                } else {
                    sb.append('.');
                }
            }
            return sb.toString();
        }
        
        /**
         * Takes sheet coordinates, not table ones, and returns the sheet name, '!' and the
         * ExcelTools address of the cell.
         */
        private String getCellLocation(int row, int column) {
            int[] rowcol = new int[] { row, column };
            return _sheet.getSheetName() + '!' + ExcelTools.formatLocation(rowcol);
        }
        
        /**
         * Writes the name, then, if this side tracks range names, derives a range name when none
         * was given. Only when it differs from the stored one does it record it and ask the
         * updater to rename or create the workbook range at the given cell. Renaming input "qty"
         * to "count" on the field sheet turns as.in.qty into as.in.count. Needs a non-null
         * fieldName and a row already inside the lists.
         */
        private void updateFieldName(String fieldName,
                                     String rangeName,
                                     int row,
                                     int column,   // *1
                                     List<String> fieldNames,
                                     List<String> rangeNames,
                                     String rangePrefix) {
            // *1 : for cell location
            if (!fieldName.equals(fieldNames.get(row))) {
                fieldNames.set(row, fieldName);
            }
            if (rangeNames != null) {
                String oldRangeName = rangeNames.get(row);
                
                if (rangeName == null || rangeName.length() == 0) {
                    rangeName = generateRangeName(fieldName, rangePrefix);
                }
                // An unchanged range name causes no workbook update, so setting the same name
                // again has no further effect.
                if (!rangeName.equals(oldRangeName)) {
                    rangeNames.set(row, rangeName);
                    if (_rangeNameUpdater != null) {
                        _rangeNameUpdater.update(oldRangeName,
                                                 rangeName,
                                                 getCellLocation(row, column));
                    }
                }
            }
        }
        
        /**
         * Returns one past the last non-blank name. For example, [a, null, b, null] gives 3, and a
         * list of only blanks gives 0.
         */
        private int getValidFieldNameCount(List<String> fieldNames) {
            for (int i = fieldNames.size() - 1; i >= 0; --i) {
                String name = fieldNames.get(i);
                if (name != null && name.trim().length() != 0) {
                    return i + 1;
                }
            }
            return 0;
        }
        
        /**
         * Replaces each blank name before the last non-blank one with baseName plus a number,
         * skipping numbers whose result matches another name ignoring case. For [null, "Input1",
         * "x"] with base "input", "input1" clashes, so slot 0 becomes "input2". Returns true when
         * anything was filled.
         */
        private boolean _processBlankFieldName(List<String> fieldNames,
                                               String baseName) {
            boolean hasBlankFieldName = false;
            int fieldCount = getValidFieldNameCount(fieldNames);
            int autoN = 1;
            for (int i = 0; i < fieldCount; ++i) {
                String name = fieldNames.get(i);
                if (name == null || name.trim().length() == 0) {
                    // blank field name
                    hasBlankFieldName = true;
                    StringBuilder sb = new StringBuilder(baseName);
                    String autoName = null;
                    boolean ok = false;
                    while (!ok) {
                        // choose auto field name which is not same as the other one
                        sb.setLength(baseName.length());
                        // autoN keeps growing across blanks, so a later blank never retries a
                        // number that an earlier blank already tested.
                        sb.append(autoN);
                        ++autoN;
                        autoName = sb.toString();
                        ok = true;
                        // Only rows below fieldCount are compared, because every name past it is
                        // blank by definition of getValidFieldNameCount.
                        for (int j = 0; j < fieldCount; ++j) {
                            if (i != j) {
                                String nm = fieldNames.get(j);
                                if (nm != null
                                    && autoName.equalsIgnoreCase(nm)) {
                                    ok = false;
                                    break;
                                }
                            }
                        }
                    }
                    // Sets the list entry directly rather than through updateFieldName, so no
                    // range name is generated or sent to the updater for the new name.
                    fieldNames.set(i, autoName);
                }
            }
            return hasBlankFieldName;
        }
        
        /**
         * Fills blanks only on sides the user may edit, with base names "input" and "output", and
         * returns true if either side changed.
         */
        private boolean processBlankFieldName() {
            boolean generated = false;
            if (_inputFieldEditable) {
                generated |= _processBlankFieldName(_inputFieldNames, "input");
            }
            if (_hasOutput && _outputFieldEditable) {
                generated |= _processBlankFieldName(_outputFieldNames, "output");
            }
            return generated;
        }
        
        public int getWorkAreaColumns() {
            return _workAreaColumns;
        }
        
        /**
         * Moves the output columns by inserting or removing sheet columns just before the output
         * value column, then announces a structure change so the table rebuilds its columns. For
         * example, going from 1 to 3 inserts two columns at sheet column 3 (old output value),
         * which pushes the output value to column 5.
         */
        public void setWorkAreaColumns(int workAreaColumns) {
            if (_workAreaColumns == workAreaColumns) {
                return;
            }
            if (_workAreaColumns < workAreaColumns) {
                // change from N columns to M columns (N < M)
                //   ... insert (M - N) columns at first output value column
                int outputFieldValueColumn = _workAreaColumns + 2;
                int nAdd = workAreaColumns - _workAreaColumns;
                for (int i = 0; i < nAdd; ++i) {
                    // Each insertion at the same index pushes the output value and output name one
                    // column further right.
                    _sheet.insertCol(outputFieldValueColumn);
                }
            } else {
                // change from N columns to M columns (N > M)
                //   ... remove (N - M) columns from first extra output value column
                String outputFieldValueColumn = ExcelTools.getAlphaVal(workAreaColumns + 2);
                int nRemove = _workAreaColumns - workAreaColumns;
                try {
                    for (int i = 0; i < nRemove; ++i) {
                        _sheet.removeCol(outputFieldValueColumn, true);
                    }
                } catch (ColumnNotFoundException e) {
                    e.printStackTrace();
                }
            }
            _workAreaColumns = workAreaColumns;
            fireTableStructureChanged();
        }
        
        /**
         * Converts a sheet column to a table column by adding one, so sheet column 0 reads the
         * input name.
         */
        public Object getCellAt(int row, int column) {
            return getValueAt(row, column + 1);
        }
        
        public void setCellAt(Object value, int row, int column) {
            setValueAt(value, row, column + 1);
        }
        
        /**
         * Uses sheet coordinates. Name columns (sheet 0 and, with outputs, workAreaColumns + 3)
         * give "name", columns past the layout give null, and other cells give "formula", "error"
         * for a rejected formula, or "value". getMappingDocument writes this as the cell type.
         */
        public String getCellTypeAt(int row, int column) {
            if (_sheet == null) {
                return null;
            }
            if (column < 0) {
                return null;
            } else if (column == 0) {
                return "name";
            } else if (!_hasOutput) {
                if (column > _workAreaColumns + 1) {
                    return null;
                }
            } else if (column == _workAreaColumns + 3) {
                return "name";
            } else if (column > _workAreaColumns + 3) {
                return null;
            }
            
            try {
                CellHandle cell = _sheet.getCell(row, column);
                if (cell.getCellType() == 3) {   // formula cell
                    return "formula";
                }
            } catch (CellNotFoundException e) {
            }
            if (_errorFormulas.contains(row, column)) {
                return "error";
            }
            return "value";
        }
        
        /**
         * Uses table coordinates and returns what the renderer shows when calculated values are
         * on. A formula cell gives its computed value, a rejected formula gives "#VALUE!", and
         * null means show the raw text. The row-number and input-name columns and the output-name
         * column always give null.
         */
        public Object getFormulaValueAt(int row, int column) {
            if (_sheet == null) {
                return null;
            }
            if (column < 2) {
                return null;
            } else if (!_hasOutput) {
                if (column > _workAreaColumns + 2) {
                    return null;
                }
            } else if (column > _workAreaColumns + 3) {
                return null;
            }
            
            try {
                CellHandle cell = _sheet.getCell(row, column - 1);
                if (cell.getCellType() == 3) {   // formula cell
                    return cell.getVal();
                }
            } catch (CellNotFoundException e) {
            }
            if (_errorFormulas.contains(row, column - 1)) {
                return "#VALUE!";
            }
            return null;
        }
        
        /**
         * Range name offered as drag payload for a table cell. Input name and input value (table
         * columns 1 and 2) both give the row's input range name, and null means the cell cannot be
         * dragged.
         */
        public String getRangeNameAt(int row, int column) {
            if (column >= 1 && column <= 2) {
                return getInputRangeNameAt(row);
            } else if (_hasOutput
                       && column >= _workAreaColumns + 2
                       && column <= _workAreaColumns + 3) {
                return getOutputRangeNameAt(row);
            }
            return null;
        }
        
        /**
         * Notifies listeners first, then drops the matching name entries and sheet rows from
         * lastRow down to firstRow. Going bottom-up keeps the lower indices still to be removed
         * unchanged.
         */
        public void fireTableRowsDeleted(int firstRow, int lastRow) {
            super.fireTableRowsDeleted(firstRow, lastRow);
            int row = lastRow;
            try {
                for ( ; row >= firstRow; --row) {
                    _inputFieldNames.remove(row);
                    _outputFieldNames.remove(row);
                    _sheet.removeRow(row);
                }
                if (!_initializing) {
                    _modified = true;
                }
            } catch (RowNotFoundException e) {
                e.printStackTrace();
            }
        }
        
        /**
         * Besides notifying listeners, inserts one sheet row per announced table row, and marks
         * the dialog modified once initialize has finished.
         */
        public void fireTableRowsInserted(int firstRow, int lastRow) {
            super.fireTableRowsInserted(firstRow, lastRow);
            for (int row = lastRow; row >= firstRow; --row) {
                _sheet.insertRow(row);
            }
            if (!_initializing) {
                _modified = true;
            }
        }

        /**
         * For example, workAreaColumns 2 gives 5 table columns without outputs (number, name,
         * value, two work columns) and 7 with them.
         */
        public int getColumnCount() {
            if (!_hasOutput) {
                return _workAreaColumns + 3;
            }
            return _workAreaColumns + 5;
        }
        
        /**
         * Header text is the sheet column letter followed by a label in brackets, e.g. the letter
         * for sheet column 0 with "(Input field name)"; column 0 has an empty header.
         */
        public String getColumnName(int column) {
            if (column == 0) {
                return "";
            }
            String alpha = ExcelTools.getAlphaVal(column - 1);
            if (column == 1) {
                return alpha + "(" + _inputFieldColumnName + ")";
            } else if (column == 2) {
                return alpha + "(" + UI.INPUT_FIELD_VALUE_LABEL + ")";
            } else if (_hasOutput) {
                if (column == _workAreaColumns + 3) {
                    return alpha + "(" + UI.OUTPUT_FIELD_VALUE_LABEL + ")";
                } else if (column == _workAreaColumns + 4) {
                    return alpha + "(" + _outputFieldColumnName + ")";
                }
            }
            return alpha + "(" + UI.WORK_AREA_COLUMNS_LABEL + ")";
        }

        /**
         * Always one more than the number of input name slots, so an empty row is left at the
         * bottom where a new entry can be typed.
         */
        public int getRowCount() {
            return _inputFieldNames.size() + 1;
        }

        public Object getValueAt(int row, int column) {
            if (column == 0) {
                // Row numbers are shown 1-based, like spreadsheet row labels.
                return row + 1;
            } else if (column == 1) {
                return getInputFieldNameAt(row);
            } else if (_hasOutput
                       && column == _workAreaColumns + 4) {
                return getOutputFieldNameAt(row);
            }
            
            // Value and work cells are read from the sheet at column - 1; a missing cell falls
            // back to a rejected formula kept in _errorFormulas.
            CellHandle cell = null;
            try {
                cell = _sheet.getCell(row, column - 1);
            } catch (CellNotFoundException e) {
            }
            if (cell == null) {
                String formula = _errorFormulas.get(row, column - 1);
                if (formula != null) {
                    return formula;
                }
                return null;
            } else {
                if (cell.getCellType() == 3) {   // formula cell
                    try {
                        // A formula cell shows its formula text so it can be edited; if no formula
                        // handle is found, the code falls through to the cell's plain value.
                        return cell.getFormulaHandle().getFormulaString();
                    } catch (FormulaNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                return cell.getVal();
            }
        }
        

        /**
         * Row numbers are never editable. Name columns follow the model's flags, and value columns
         * need a non-blank name in the same row. Work-area columns are always editable.
         */
        public boolean isCellEditable(int row, int column) {
            if (column == 0) {
                return false;
            } else if (column == 1) {
                // A "Single" definition type locks the name column. This reads the dialog-wide
                // definition type, so it affects every tab, not just the field sheet.
                if ("Single".equals(_inputFieldDefinitionType)) {
                    return false;
                }
                return _inputFieldEditable;
            } else if (column == 2) {
                String fieldName = getInputFieldNameAt(row);
                return fieldName != null && fieldName.trim().length() != 0;
            }
            if (_hasOutput && column == _workAreaColumns + 3) {
                String fieldName = getOutputFieldNameAt(row);
                return fieldName != null && fieldName.trim().length() != 0;
            } else if (_hasOutput && column == _workAreaColumns + 4) {
                if ("Single".equals(_outputFieldDefinitionType)) {
                    return false;
                }
                return _outputFieldEditable;
            }
            return true;
        }
        
        /**
         * Writes a table cell: marks the dialog modified, grows the row lists when the edit lands
         * on the trailing empty row, updates the name lists for name columns, and then stores the
         * value, formula or removal in the sheet. Row number and out-of-range columns are ignored.
         */
        public void setValueAt(Object value, int row, int column) {
            if (column <= 0 || column >= getColumnCount()) {
                return;
            }
            if (!_initializing) {
                _modified = true;
            }

            // With 3 names, editing table row 3 grows the lists to 4 and announces table row 4,
            // which becomes the new empty trailing row.
            int firstRow = ensureNameArraySize(row);
            if (firstRow >= 0) {
                fireTableRowsInserted(firstRow + 1, row + 1);
            }
            
            if (column == 1
                || (_hasOutput
                    && column == _workAreaColumns + 4)) {
                String fieldName = value == null ? "" : value.toString();
                // update field name in this table model
                if (column == 1) {
                    setInputFieldNameAt(row, fieldName, null, false);
                } else {
                    setOutputFieldNameAt(row, fieldName, null, false);
                }
                // Only the value sent to the sheet gets the leading apostrophe; the name list
                // keeps the raw text, so "=total" stays the field name while the cell stores
                // "'=total".
                if (fieldName.startsWith("=")) {
                    // avoid to execute excel formula
                    value = "'" + fieldName;
                }
                // During initialize, per-cell change events are suppressed, and the table is shown
                // afterwards.
                if (!_initializing) {
                    fireTableCellUpdated(row, column);
                }
            }

            CellHandle cell = null;
            try {
                cell = _sheet.getCell(row, column - 1);
            } catch (CellNotFoundException e) {
            }
            if (cell != null) {
                // Any String starting with "=" is treated as a formula; everything else is stored
                // as a plain value.
                if (value instanceof String
                    && ((String)value).startsWith("=")) {
                    cell.setVal("");
                    try {
                        cell.setFormula((String)value);
                        _errorFormulas.remove(row, column - 1);
                    } catch (FunctionNotSupportedException e) {
                        // error formula
                        cell.remove(true);   // remove cell
                        // The rejected text is kept so the cell still shows it and saves with type
                        // "error".
                        _errorFormulas.put(row, column - 1, (String)value);
                    }
                } else {
                    // A null value, as sent by the Delete key, removes the cell, which also ends
                    // any formula in it.
                    if (value == null) {
                        cell.remove(true);   // remove cell
                    } else {
                        cell.setVal(value);
                        _errorFormulas.remove(row, column - 1);
                    }
                }
            } else {
                // A formula needs a cell to attach to, so an empty one is added first and removed
                // again if the formula is rejected.
                if (value instanceof String
                    && ((String)value).startsWith("=")) {
                    cell = _sheet.add("", row, column - 1);
                    try {
                        cell.setFormula((String)value);
                        _errorFormulas.remove(row, column - 1);
                    } catch (FunctionNotSupportedException e) {
                        // error formula
                        cell.remove(true);   // remove cell
                        _errorFormulas.put(row, column - 1, (String)value);
                    }
                } else if (value != null) {
                    _sheet.add(value, row, column - 1);
                    _errorFormulas.remove(row, column - 1);
                }
            }
            if (!_initializing) {
                // When calculated values are shown, any formula result in the sheet may have
                // changed, so the whole table is refreshed instead of one cell.
                if (_calculateCheckBox.isSelected()) {
                    fireTableDataChanged();
                } else {
                    fireTableCellUpdated(row, column);
                }
            }
        }
    }
    
    /**
     * Shows computed formula values when the calculate checkbox is on, and colours cells by role.
     * Unknown names are red, locked cells grey, and the rest white; selected cells keep the
     * table's selection colours.
     */
    private class ExcelMappingCellRenderer extends DefaultTableCellRenderer {
        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column) {
            ExcelMappingTableModel model = (ExcelMappingTableModel)table.getModel();
            if (_calculateCheckBox.isSelected()) {
                // Calculated value for formula cells, or null to keep the formula text that
                // getValueAt returned.
                Object formulaValue = model.getFormulaValueAt(row, column);
                if (formulaValue != null) {
                    value = formulaValue;
                }
            }
            Component compo = super.getTableCellRendererComponent(table,
                                                                  value,
                                                                  isSelected,
                                                                  hasFocus,
                                                                  row,
                                                                  column);
            if (!isSelected) {
                if (column == 1) {
                    if (model.isInputFieldUnknown(row)) {
                        compo.setForeground(Color.white);
                        compo.setBackground(UNKNOWN_FIELD_COLOR);
                    } else if (!model.isCellEditable(row, column)) {
                        compo.setForeground(Color.black);
                        compo.setBackground(READ_ONLY_FIELD_COLOR);
                    } else {
                        compo.setForeground(Color.black);
                        compo.setBackground(INPUT_FIELD_COLOR);
                    }
                } else if (column == 2) {
                    if (!model.isCellEditable(row, column)) {
                        compo.setForeground(Color.black);
                        compo.setBackground(READ_ONLY_FIELD_COLOR);
                    } else {
                        compo.setForeground(Color.black);
                        compo.setBackground(INPUT_VALUE_COLOR);
                    }
                } else if (model.hasOutputField()
                           && column == model.getColumnCount() - 2) {
                    if (!model.isCellEditable(row, column)) {
                        compo.setForeground(Color.black);
                        compo.setBackground(READ_ONLY_FIELD_COLOR);
                    } else {
                        compo.setForeground(Color.black);
                        compo.setBackground(OUTPUT_VALUE_COLOR);
                    }
                } else if (model.hasOutputField()
                           && column == model.getColumnCount() - 1) {
                    if (model.isOutputFieldUnknown(row)) {
                        compo.setForeground(Color.white);
                        compo.setBackground(UNKNOWN_FIELD_COLOR);
                    } else {
                        compo.setForeground(Color.black);
                        compo.setBackground(OUTPUT_FIELD_COLOR);
                    }
                } else {
                    if (!model.isCellEditable(row, column)) {
                        compo.setForeground(Color.black);
                        compo.setBackground(READ_ONLY_FIELD_COLOR);
                    } else {
                        compo.setForeground(Color.black);
                        compo.setBackground(Color.white);
                    }
                }
            }
            return compo;
        }
    }
    
    /**
     * Grid for one worksheet. Dragging a name cell carries its range name as text, and dropping
     * text on an editable cell builds a formula from it. The Delete key clears the selected cell.
     */
    private class ExcelMappingTable extends  JTable implements
        DragGestureListener,
        DropTargetListener,
        KeyListener {
        private DragSource dragSource = new DragSource();
        /**
         * Registers this table as the drop target, accepting copy drops, with itself as the
         * listener.
         */
        private DropTarget dropTarget = new DropTarget(this,
                                                       DnDConstants.ACTION_COPY,
                                                       this);

        ExcelMappingTable(ExcelMappingTableModel model) {
            super(model);
            // All cells use the role-colouring renderer except the row-number column, which
            // initializeRenderer replaces.
            setDefaultRenderer(Object.class, new ExcelMappingCellRenderer());
            getTableHeader().setReorderingAllowed(false);
            // Allowing both row and column selection lets a single cell be selected, which
            // updateCellLocation and the address box rely on.
            setColumnSelectionAllowed(true);
            setRowSelectionAllowed(true);
            initializeRenderer();
            dragSource.createDefaultDragGestureRecognizer(this,
                                                          DnDConstants.ACTION_COPY,
                                                          this);
            addKeyListener(this);
        }
        
        /**
         * After the model changes its structure the table rebuilds its columns, which drops the
         * row-number renderer, so initializeRenderer runs again.
         */
        public void setWorkAreaColumns(int columns) {
            ((ExcelMappingTableModel)getModel()).setWorkAreaColumns(columns);
            initializeRenderer();
        }
        
        /**
         * Gives column 0 the header look and a fixed width of 40 pixels, so it reads as row
         * labels.
         */
        private void initializeRenderer() {
            TableColumn rowNumberColumn = getColumnModel().getColumn(0);
            rowNumberColumn.setCellRenderer(getTableHeader().getDefaultRenderer());
            rowNumberColumn.setMaxWidth(40);
            rowNumberColumn.setPreferredWidth(40);
            rowNumberColumn.setResizable(false);
        }

        public void dragGestureRecognized(DragGestureEvent evt) {
            ExcelMappingTableModel model = (ExcelMappingTableModel)getModel();
            Point point = evt.getDragOrigin();
            int column = columnAtPoint(point);
            int row = rowAtPoint(point);
            // Only cells with a range name start a drag; elsewhere the gesture is ignored.
            String rangeName = model.getRangeNameAt(row, column);
            if (rangeName == null) {
                return;   // not drag
            }
            
            StringSelection selection = new StringSelection(rangeName);
            evt.startDrag(DragSource.DefaultCopyDrop, selection);
        }
        
        public void dragEnter(DropTargetDragEvent evt) {   // no operation
        }
        
        public void dragExit(DropTargetEvent evt) {   // no operation
        }

        public void dragOver(DropTargetDragEvent evt) {   // no operation
        }
        
        /**
         * Accepts only string data on editable cells, and appends the dropped text to the target's
         * current value. An empty cell starts a formula, so dropping "as.in.price" gives
         * "=as.in.price", while "=A1*" becomes "=A1*as.in.price".
         */
        public void drop(DropTargetDropEvent evt) {
            Transferable selection = evt.getTransferable();
            if (!selection.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                // reject drop data type
                evt.rejectDrop();
                return;
            }
            
            // accept drop
            evt.acceptDrop(DnDConstants.ACTION_COPY);

            Point point = evt.getLocation();
            int column = columnAtPoint(point);
            int row = rowAtPoint(point);
            // The drop was already accepted, so a locked target is reported as a failed drop
            // instead of a rejection.
            if (!isCellEditable(row, column)) {
                evt.dropComplete(false);
                return;
            }
            String selectionData;
            try {
                selectionData = (String)selection.getTransferData(DataFlavor.stringFlavor);
            } catch (UnsupportedFlavorException e) {
                evt.dropComplete(false);
                return;
            } catch (IOException e) {
                evt.dropComplete(false);
                return;
            }
            
            Object value = getValueAt(row, column);
            if (value == null || value.toString().length() == 0) {
                value = "=" + selectionData;
            } else {
                value = value.toString() + selectionData;
            }
            // Goes through JTable.setValueAt and so through the model's full write path, including
            // the modified flag and formula handling.
            setValueAt(value, row, column);
            
            evt.dropComplete(true);
            // Opens the cell editor so the user can keep typing after the dropped name.
            editCellAt(row, column);
        }
        
        public void dropActionChanged(DropTargetDragEvent evt) {   // no operation
        }

        /**
         * Delete writes null into the selected editable cell, which removes the sheet cell, or
         * blanks the name in a name column.
         */
        public void keyPressed(KeyEvent evt) {
            if (evt.getKeyCode() == KeyEvent.VK_DELETE) {
                int column = getSelectedColumn();
                int row = getSelectedRow();
                if (column >= 1
                    && row >= 0
                    && isCellEditable(row, column)) {
                    setValueAt(null, row, column);
                    evt.consume();
                }
            }
        }
        
        public void keyReleased(KeyEvent evt) {   // no operation
        }
        
        public void keyTyped(KeyEvent evt) {   // no operation
        }
    }
    
    /**
     * Editable address box that also remembers the last sheet, row and table column it navigated
     * to or showed. This lets updateCellLocation tell its own selection changes from the user's.
     */
    private class ExcelMappingAddressComboBox extends JComboBox {
        private String _selectedSheetName = null;
        /**
         * -1 means no cell is remembered.
         */
        private int _selectedRow = -1;
        private int _selectedColumn = -1;
        
        void setSelectedLocation(String sheetName, int row, int column) {
            _selectedSheetName = sheetName;
            _selectedRow = row;
            _selectedColumn = column;
        }
        
        String getSelectedSeetName() {
            return _selectedSheetName;
        }
        
        int getSelectedRow() {
            return _selectedRow;
        }
        
        int getSelectedColumn() {
            return _selectedColumn;
        }
    }
    

    /**
     * Result read by the caller after the dialog closes: set by OK, or by answering yes to the
     * save prompt.
     */
    private boolean _isOK = false;
    /**
     * True from construction until initialize finishes. While set, edits don't mark the dialog
     * modified, the address and checkbox listeners do nothing, and per-cell events are skipped.
     */
    private boolean _initializing = true;
    /**
     * Set by any user edit after initialization; drives the save prompt on Cancel or window close.
     */
    private boolean _modified = false;
    /**
     * Definition types passed to FieldDefinitionFactory when rebuilding definitions, and compared
     * with "Single" to lock name columns.
     */
    private String _inputFieldDefinitionType;
    private String _outputFieldDefinitionType;
    private ExcelMappingAddressComboBox _addressComboBox = new ExcelMappingAddressComboBox();
    private JButton _functionButton;
    private JTextField _formulaText = new JTextField(40);
    private JNumberField _workAreaColumnText = new JNumberField(1, 2);
    /**
     * When checked, the renderer shows computed formula results instead of formula texts.
     */
    private JCheckBox _calculateCheckBox = new JCheckBox(UI.SHOW_CALCULATION_LABEL, false);
    private WorkBookHandle _book;
    private ExcelMappingTableModel _fieldSheetModel;
    private ExcelMappingTableModel _streamVarSheetModel;
    private ExcelMappingTableModel _flowVarSheetModel;
    private ExcelMappingTableModel _systemVarSheetModel;
    /**
     * Tabs are titled with the worksheet names, and code that looks up a sheet's tab by name
     * depends on that.
     */
    private JTabbedPane _tabbedPane = new JTabbedPane(JTabbedPane.BOTTOM, JTabbedPane.SCROLL_TAB_LAYOUT);
    private JPanel _mainPanel = new JPanel(new BorderLayout());

    /**
     * Keeps workbook names and the address combobox in step with row range names. An existing old
     * name is renamed and its combobox entry dropped; otherwise a new named range is created at
     * the location. The new name is then inserted in sorted order.
     */
    private RangeNameUpdater _rangeNameUpdater = new RangeNameUpdater() {
            public void update(String oldRangeName,
                               String newRangeName,
                               String location) {
                NameHandle range = null;
                if (oldRangeName != null) {
                    try {
                        range = _book.getNamedRange(oldRangeName);
                    } catch (CellNotFoundException e) {
                    }
                }
                if (range != null) {
                    range.setName(newRangeName);
                    _addressComboBox.removeItem(oldRangeName);
                } else {
                    _book.createNamedRange(newRangeName, location);
                }
                
                // add new range name to item of address combobox
                boolean added = false;
                // Inserts before the first item that sorts after the new name, so [as.in.a,
                // as.in.c] with as.in.b gives [as.in.a, as.in.b, as.in.c]; if none sorts after it,
                // it is appended.
                for (int i = 0; i < _addressComboBox.getItemCount(); ++i) {
                    String name = (String)_addressComboBox.getItemAt(i);
                    if (name.compareTo(newRangeName) > 0) {
                        added = true;
                        _addressComboBox.insertItemAt(newRangeName, i);
                        break;
                    }
                }
                if (!added) {
                    _addressComboBox.addItem(newRangeName);
                }
            }
        };

    /**
     * Field types allowed in the definitions built by getInputFieldDefinition and
     * getOutputFieldDefinition.
     */
    private static final FieldType[] ACCEPT_TYPES = new FieldType[] {
        FieldType.STRING,
        FieldType.INTEGER,
        FieldType.DOUBLE,
        FieldType.DECIMAL,
        FieldType.BOOLEAN,
        FieldType.DATETIME
    };

    
    /**
     * Localized labels, chosen once when the class first loads, from whether the default locale
     * equals Locale.JAPAN.
     */
    private static class UI {
        static String WORK_AREA_COLUMNS_TEXT;
        static String SHOW_CALCULATION_LABEL;
        static String CONFIRM_SAVE;
        static String BLANK_FIELD_NAME_AUTO_PROCESSED;
        static String INPUT_COLUMN_NAME_LABEL;
        static String INPUT_FIELD_VALUE_LABEL;
        static String WORK_AREA_COLUMNS_LABEL;
        static String OUTPUT_COLUMN_NAME_LABEL;
        static String OUTPUT_FIELD_VALUE_LABEL;
        static String COLUMN_FIELD;
        static String COLUMN_VARIABLE;
        static String FIELD_TAB;
        static String STREAM_VARIABLE_TAB;
        static String FLOW_VARIABLE_TAB;
        static String SYSTEM_VARIABLE_TAB;
        static String EDIT_BY_EXCEL;
        static String OK;
        static String CANCEL;
        
        static {
            // equals needs both language and country to match, so a Japanese locale without the JP
            // country gets the English labels.
            boolean isJapanese = Locale.getDefault().equals(Locale.JAPAN);
            WORK_AREA_COLUMNS_TEXT = isJapanese ?
                "\u4f5c\u696d\u9818\u57df\u306b\u4f7f\u7528\u3059\u308b\u5217\u6570" : "# of columns for work area";
            SHOW_CALCULATION_LABEL = isJapanese ?
                "\u8a08\u7b97\u7d50\u679c\u3092\u8868\u793a" : "Display calculated value";
            CONFIRM_SAVE = isJapanese ?
                "\u7de8\u96c6\u5185\u5bb9\u3092\u4fdd\u5b58\u3057\u307e\u3059\u304b\uff1f" : "Save editing ?";
            BLANK_FIELD_NAME_AUTO_PROCESSED = isJapanese ?
                "\u5165\u51fa\u529b\u30d5\u30a3\u30fc\u30eb\u30c9\u540d\u306e\u7a7a\u6b04\u306b\u540d\u524d\u3092\u81ea\u52d5\u751f\u6210\u3057\u307e\u3057\u305f"
                : "blank field names are filled with auto-created names";
                
            COLUMN_FIELD = isJapanese ? "\u30d5\u30a3\u30fc\u30eb\u30c9" : "field";
            COLUMN_VARIABLE = isJapanese ? "\u5909\u6570" : "variable";
            // The %s is filled with COLUMN_FIELD or COLUMN_VARIABLE by the table model.
            INPUT_COLUMN_NAME_LABEL = isJapanese ? "\u5165\u529b%s\u540d" : "Input %s name";
            INPUT_FIELD_VALUE_LABEL = isJapanese ? "\u5165\u529b\u5024" : "InVal";
            WORK_AREA_COLUMNS_LABEL = isJapanese ? "\u4f5c\u696d\u9818\u57df" : "WorkArea";
            OUTPUT_COLUMN_NAME_LABEL = isJapanese ? "\u51fa\u529b%s\u540d" : "Output %s name";
            OUTPUT_FIELD_VALUE_LABEL = isJapanese ? "\u51fa\u529b\u5024" : "OutVal";
            FIELD_TAB = isJapanese ? "\u30d5\u30a3\u30fc\u30eb\u30c9" : "Field";
            STREAM_VARIABLE_TAB = isJapanese ? "\u30b9\u30c8\u30ea\u30fc\u30e0\u5909\u6570" : "Stream Var.";
            FLOW_VARIABLE_TAB = isJapanese ? "\u30d5\u30ed\u30fc\u5909\u6570" : "Flow Var.";
            SYSTEM_VARIABLE_TAB = isJapanese ? "\u30b7\u30b9\u30c6\u30e0\u5909\u6570" : "System Var.";
            EDIT_BY_EXCEL = isJapanese ? "Excel\u3067\u7de8\u96c6" : "Edit By Excel";
            OK = "OK";
            CANCEL = isJapanese ? "\u30ad\u30e3\u30f3\u30bb\u30eb" : "Cancel";
        }
    }
    
    static {
        // Runs once when the dialog class loads, before any workbook is created.
        ExcelUtilExtenXLS.setExtenXLSLicense();
    }
    
    /**
     * Builds the workbook with four sheets, one model and table per sheet, and the control bar and
     * buttons. Content is only filled in by initialize. Any exception during construction is
     * printed, which can leave the dialog partly built.
     */
    ExcelMappingEditorDialog(Frame owner,
                             String title,
                             boolean modal) {
        super(owner, title, modal);
        
        try {
            _addressComboBox.setEditable(true);
            // Jumps to a cell chosen in the address box: either a named range picked from the list
            // or an address typed by hand.
            _addressComboBox.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent evt) {
                        if (_initializing) {
                            return;
                        }
                        int itemIndex = _addressComboBox.getSelectedIndex();
                        String item = (String)_addressComboBox.getSelectedItem();
                        if (item == null) {
                            return;
                        }
                        int tabIndex = -1;
                        String sheetName;
                        int row, column;
                        // A selected index of 0 or more means an existing list item was picked;
                        // typed text yields -1 and is parsed as an address instead.
                        if (itemIndex >= 0) {
                            // named range
                            NameHandle range = null;
                            try {
                                range = _book.getNamedRange(item);
                            } catch (CellNotFoundException e) {
                            }
                            if (range == null) {
                                return;
                            }
                            CellRange[] ranges = null;
                            try {
                                ranges = range.getCellRanges();
                            } catch (Exception ex) {
                            }
                            if (ranges == null || ranges.length == 0) {
                                return;
                            }
                            // Only the first range and its first cell are used, and the tab is
                            // found by the sheet's name.
                            sheetName = ranges[0].getSheet().getSheetName();
                            tabIndex = _tabbedPane.indexOfTab(sheetName);
                            if (tabIndex < 0) {
                                return;
                            }
                            
                            _tabbedPane.setSelectedIndex(tabIndex);
                            
                            CellHandle[] cells = ranges[0].getCells();
                            if (cells == null || cells.length == 0) {
                                return;
                            }
                            row = cells[0].getRowNum();
                            // Adding one converts the sheet column to a table column, skipping the
                            // row-number column.
                            column = cells[0].getColNum() + 1;
                        } else {
                            // cell address typed into the combobox
                            int[] rowcol;
                            try {
                                // A typed address is applied to the currently shown tab; text that
                                // isn't an address beeps and is ignored.
                                rowcol = ExcelTools.getRowColFromString(item);
                            } catch (NumberFormatException ex) {
                                Toolkit.getDefaultToolkit().beep();
                                return;
                            }
                            tabIndex = _tabbedPane.getSelectedIndex();
                            if (tabIndex < 0) {
                                return;
                            }
                            sheetName = _tabbedPane.getTitleAt(tabIndex);
                            row = rowcol[0];
                            column = rowcol[1] + 1;
                        }
                        // Remembered before the selection moves, so the selection listener's
                        // updateCellLocation sees the same location and keeps the text the user
                        // chose.
                        _addressComboBox.setSelectedLocation(sheetName, row, column);
                        JScrollPane scrollPane = (JScrollPane)_tabbedPane.getComponentAt(tabIndex);
                        ExcelMappingTable table = (ExcelMappingTable)scrollPane.getViewport().getView();
                        // Nothing to do when the target cell is already selected.
                        if (row == table.getSelectedRow()
                            && column == table.getSelectedColumn()) {
                            return;
                        }
                        table.setRowSelectionInterval(row, row);
                        table.setColumnSelectionInterval(column, column);
                        table.requestFocus();
                    }
                });
            // Enter in the formula box writes its text into the selected cell, if that cell is
            // editable.
            _formulaText.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent evt) {
                        int tabIndex = _tabbedPane.getSelectedIndex();
                        if (tabIndex < 0) {
                            return;
                        }
                        JScrollPane scrollPane = (JScrollPane)_tabbedPane.getComponentAt(tabIndex);
                        ExcelMappingTable table = (ExcelMappingTable)scrollPane.getViewport().getView();
                        int row = table.getSelectedRow();
                        int column = table.getSelectedColumn();
                        if (row < 0 || column < 0) {
                            return;
                        }
                        if (!table.isCellEditable(row, column)) {
                            return;
                        }
                        table.setValueAt(_formulaText.getText(), row, column);
                    }
                });
            _workAreaColumnText.setAllowDouble(false);
            _workAreaColumnText.setAllowNegative(false);
            _workAreaColumnText.setMaxLength(2);
            _workAreaColumnText.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent evt) {
                        // Applies only to the currently shown tab; negative input is clamped to 0.
                        int workAreaColumns = (int)_workAreaColumnText.longValue();
                        if (workAreaColumns < 0) {
                            workAreaColumns = 0;
                        }
                        JScrollPane scrollPane = (JScrollPane)_tabbedPane.getSelectedComponent();
                        ExcelMappingTable table = (ExcelMappingTable)scrollPane.getViewport().getView();
                        table.setWorkAreaColumns(workAreaColumns);
                    }
                });
            // Repainting is enough to switch views because the renderer reads the checkbox on
            // every paint.
            _calculateCheckBox.addItemListener(new ItemListener() {
                    public void itemStateChanged(ItemEvent evt) {
                        if (_initializing) {
                            return;
                        }
                        JScrollPane scrollPane = (JScrollPane)_tabbedPane.getSelectedComponent();
                        scrollPane.getViewport().getView().repaint();
                    }
                });

            // initialize book
            _book = new WorkBookHandle();
            _book.setFormulaCalculationMode(2);
            // Sheet names equal the tab labels, so tabs and sheets can be matched by name in both
            // directions.
            _book.createWorkSheet(UI.FIELD_TAB);
            _book.createWorkSheet(UI.STREAM_VARIABLE_TAB);
            _book.createWorkSheet(UI.FLOW_VARIABLE_TAB);
            _book.createWorkSheet(UI.SYSTEM_VARIABLE_TAB);
            // All four sheets start with the text field's initial work-area width; a saved mapping
            // can change each sheet separately.
            int workAreaColumns = (int)_workAreaColumnText.longValue();
            if (workAreaColumns < 0) {
                workAreaColumns = 0;
            }
            // Field sheet: input names come from the definition and are locked, and each gets an
            // as.in. range. Output names are editable and have no ranges.
            _fieldSheetModel = new ExcelMappingTableModel(_book.getWorkSheet(UI.FIELD_TAB),
                                                          "field",
                                                          workAreaColumns,
                                                          UI.COLUMN_FIELD,
                                                          INPUT_FIELD_RANGE_PREFIX,
                                                          null,
                                                          false,
                                                          true);
            // Stream and system variable sheets have input columns only.
            _streamVarSheetModel = new ExcelMappingTableModel(_book.getWorkSheet(UI.STREAM_VARIABLE_TAB),
                                                              "streamVar",
                                                              workAreaColumns,
                                                              UI.COLUMN_VARIABLE,
                                                              STREAM_VARIABLE_RANGE_PREFIX);
            // Flow variable sheet has both sides, locked, with ranges only on the input side.
            _flowVarSheetModel = new ExcelMappingTableModel(_book.getWorkSheet(UI.FLOW_VARIABLE_TAB),
                                                            "flowVar",
                                                            workAreaColumns,
                                                            UI.COLUMN_VARIABLE,
                                                            FLOW_VARIABLE_RANGE_PREFIX,
                                                            null,
                                                            false,
                                                            false);
            _systemVarSheetModel = new ExcelMappingTableModel(_book.getWorkSheet(UI.SYSTEM_VARIABLE_TAB),
                                                              "systemVar",
                                                              workAreaColumns,
                                                              UI.COLUMN_VARIABLE,
                                                              SYSTEM_VARIABLE_RANGE_PREFIX);
            
            _tabbedPane.add(UI.FIELD_TAB,
                            new JScrollPane(new ExcelMappingTable(_fieldSheetModel)));
            _tabbedPane.add(UI.STREAM_VARIABLE_TAB,
                            new JScrollPane(new ExcelMappingTable(_streamVarSheetModel)));
            _tabbedPane.add(UI.FLOW_VARIABLE_TAB,
                            new JScrollPane(new ExcelMappingTable(_flowVarSheetModel)));
            _tabbedPane.add(UI.SYSTEM_VARIABLE_TAB,
                            new JScrollPane(new ExcelMappingTable(_systemVarSheetModel)));
            // Selected before the change listener is added, so no tab-change event fires for the
            // initial tab.
            _tabbedPane.setSelectedIndex(0);
            _tabbedPane.addChangeListener(new ChangeListener() {
                    public void stateChanged(ChangeEvent evt) {
                        updateCellLocation();
                    }
                });

            // Wires every tab the same way: both selection models report to this dialog, and every
            // model reports range-name changes to the shared updater.
            for (int tabIndex = 0; tabIndex < _tabbedPane.getTabCount(); ++tabIndex) {
                JScrollPane scrollPane = (JScrollPane)_tabbedPane.getComponentAt(tabIndex);
                ExcelMappingTable table = (ExcelMappingTable)scrollPane.getViewport().getView();
                table.getSelectionModel().addListSelectionListener(this);
                table.getColumnModel().getSelectionModel().addListSelectionListener(this);
                
                ExcelMappingTableModel sheetModel = (ExcelMappingTableModel)table.getModel();
                sheetModel.setRangeNameUpdater(_rangeNameUpdater);
            }
            
            // The "f" button only gets its font; no listener is attached to it here.
            _functionButton = new JButton("f");
            _functionButton.setFont(FUNCTION_BUTTON_FONT);
            
            JButton okButton = new JButton(UI.OK);
            // OK closes without a prompt and marks the result accepted.
            okButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent evt) {
                        _isOK = true;
                        setVisible(false);
                    }
                });
            JButton cancelButton = new JButton(UI.CANCEL);
            // Cancel goes through the save prompt: cancelling the prompt keeps the dialog open,
            // and answering yes still accepts the edits.
            cancelButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent evt) {
                        if (!confirmSave()) {
                            return;
                        }
                        setVisible(false);
                    }
                });
            JButton editByExcelButton = new JButton(UI.EDIT_BY_EXCEL);
            editByExcelButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent evt) {
                        startExcel();
                    }
                });
            
            JPanel controlPanel = new JPanel();
            controlPanel.add(_addressComboBox);
            controlPanel.add(_functionButton);
            controlPanel.add(_formulaText);
            controlPanel.add(Box.createHorizontalStrut(10));
            controlPanel.add(_calculateCheckBox);
            
            JPanel buttonPanel = new JPanel();
            buttonPanel.add(new JLabel(UI.WORK_AREA_COLUMNS_TEXT));
            buttonPanel.add(_workAreaColumnText);
            buttonPanel.add(Box.createHorizontalStrut(100));
            buttonPanel.add(editByExcelButton);
            buttonPanel.add(Box.createHorizontalStrut(100));
            buttonPanel.add(okButton);
            buttonPanel.add(cancelButton);
            
            _mainPanel.add(controlPanel, BorderLayout.NORTH);
            _mainPanel.add(_tabbedPane, BorderLayout.CENTER);
            _mainPanel.add(buttonPanel, BorderLayout.SOUTH);
            // Sized on the main panel so that pack() gives the dialog a usable default size.
            _mainPanel.setPreferredSize(new Dimension(800, 400));
            getContentPane().add(_mainPanel);
            
            pack();
            
            setLocationRelativeTo(owner);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    
    /**
     * Only meaningful after the dialog has been hidden by OK, Cancel or close.
     */
    boolean isOK() {
        return _isOK;
    }
    
    /**
     * Fills the tabs in two passes. First the names from the current definitions, then the saved
     * mapping document, which adds referenced but unknown fields after them, sets work-area widths
     * and restores cells. Tabs that end up with no names and no editable side are then removed.
     * Throws IllegalArgumentException for an unknown sheet name or a negative width.
     */
    void initialize(Document mappingDocument,
                    FieldDefinition inputFieldDef,
                    FieldDefinition outputFieldDef,
                    FieldDefinition streamVars,
                    VariableDefinition flowVars,
                    NameDef[] systemVars) {
        _initializing = true;
        // Stored before any names are set, because isCellEditable reads them to decide whether
        // name columns are locked.
        _inputFieldDefinitionType = (inputFieldDef == null
                                     ? null
                                     : inputFieldDef.getType());
        _outputFieldDefinitionType = (outputFieldDef == null
                                      ? null
                                      : outputFieldDef.getType());
        if (inputFieldDef != null) {
            for (int i = 0; i < inputFieldDef.size(); ++i) {
                Field field = inputFieldDef.getField(i);
                String name = field.getName();
                _fieldSheetModel.setInputFieldNameAt(i, name, null, false);
            }
        }
        if (outputFieldDef != null) {
            for (int i = 0; i < outputFieldDef.size(); ++i) {
                String name = outputFieldDef.getField(i).getName();
                _fieldSheetModel.setOutputFieldNameAt(i, name, null, false);
            }
        }
        if (streamVars != null && streamVars.size() > 0) {
            for (int i = 0; i < streamVars.size(); ++i) {
                Field field = streamVars.getField(i);
                String name = field.getName();
                _streamVarSheetModel.setInputFieldNameAt(i, name, null, false);
            }
        }
        // Each flow variable appears as both input and output name, so a formula can read it and
        // write it back.
        if (flowVars != null && flowVars.size() > 0) {
            for (int i = 0; i < flowVars.size(); ++i) {
                Field field = flowVars.getField(i);
                String name = field.getName();
                _flowVarSheetModel.setInputFieldNameAt(i, name, null, false);
                _flowVarSheetModel.setOutputFieldNameAt(i, name, null, false);
            }
        }
        if (systemVars != null && systemVars.length > 0) {
            for (int i = 0; i < systemVars.length; ++i) {
                String name = systemVars[i].getDisplayName();
                // System variables show their display name, but their range is built from the
                // internal name instead of the generated one.
                String rangeName = SYSTEM_VARIABLE_RANGE_PREFIX + systemVars[i].getName();
                _systemVarSheetModel.setInputFieldNameAt(i, name, rangeName, false);
            }
        }
        
        Element elemRoot = mappingDocument.getDocumentElement();
        for (Node nodeSheet = elemRoot.getFirstChild();
             nodeSheet != null;
             nodeSheet = nodeSheet.getNextSibling()) {
            if (!DOMUtil.isQName(nodeSheet, null, "Sheet")) {
                continue;
            }
            
            Element elemSheet = (Element)nodeSheet;
            String sheetName = elemSheet.getAttribute("name");
            // Sheets are matched by tab title, so the saved names must equal the current labels,
            // which depend on the locale.
            int tabIndex = _tabbedPane.indexOfTab(sheetName);
            if (tabIndex == -1) {
                throw new IllegalArgumentException("unknown sheet, " + sheetName);
            }
            
            JScrollPane scrollPane = (JScrollPane)_tabbedPane.getComponentAt(tabIndex);
            ExcelMappingTable table = (ExcelMappingTable)scrollPane.getViewport().getView();
            ExcelMappingTableModel sheetModel = (ExcelMappingTableModel)table.getModel();
            String strWorkAreaColumns = elemSheet.getAttribute("workAreaColumns");
            if (strWorkAreaColumns.length() != 0) {
                int workAreaColumns = (int)_workAreaColumnText.longValue();
                // Integer.parseInt throws NumberFormatException on non-numeric text; the value is
                // applied directly to the model, and the text field is not updated.
                workAreaColumns = Integer.parseInt(strWorkAreaColumns);
                if (workAreaColumns < 0) {
                    throw new IllegalArgumentException("invalid work area columns, " + workAreaColumns);
                }
                sheetModel.setWorkAreaColumns(workAreaColumns);
            }
            
            Element elemInputs = DOMUtil.getChild(elemSheet, "Inputs");
            if (elemInputs != null) {
                // Saved fields are appended after the names taken from the definitions, starting
                // at the first free row.
                int row = sheetModel.getInputFieldCount();
                for (Node child = elemInputs.getFirstChild();
                     child != null;
                     child = child.getNextSibling()) {
                    if (!DOMUtil.isQName(child, null, "Field")) {
                        continue;
                    }
                    String name = ((Element)child).getAttribute("name");
                    // Fields already known from the definitions, and saved fields no formula
                    // referred to, are dropped. The rest are kept with their saved range name and
                    // marked unknown.
                    if (sheetModel.indexOfInputFieldName(name) != -1) {
                        continue;
                    }
                    String referenced = ((Element)child).getAttribute("referenced");
                    if (!Boolean.parseBoolean(referenced)) {
                        continue;
                    }
                    String rangeName = ((Element)child).getAttribute("rangeName");
                    sheetModel.setInputFieldNameAt(row, name, rangeName, true);
                    ++row;
                }
            }
            
            Element elemOutputs = DOMUtil.getChild(elemSheet, "Outputs");
            if (elemOutputs != null) {
                int row = sheetModel.getOutputFieldCount();
                for (Node child = elemOutputs.getFirstChild();
                     child != null;
                     child = child.getNextSibling()) {
                    if (!DOMUtil.isQName(child, null, "Field")) {
                        continue;
                    }
                    String name = ((Element)child).getAttribute("name");
                    if (sheetModel.indexOfOutputFieldName(name) != -1) {
                        continue;
                    }
                    String referenced = ((Element)child).getAttribute("referenced");
                    if (!Boolean.parseBoolean(referenced)) {
                        continue;
                    }
                    String rangeName = ((Element)child).getAttribute("rangeName");
                    sheetModel.setOutputFieldNameAt(row, name, rangeName, true);
                    ++row;
                }
            }
            
            Element elemCells = DOMUtil.getChild(elemSheet, "Cells");
            if (elemCells != null) {
                for (Node child = elemCells.getFirstChild();
                     child != null;
                     child = child.getNextSibling()) {
                    if (!DOMUtil.isQName(child, null, "Cell")) {
                        continue;
                    }
                    // Row and column here are sheet coordinates, matching what getMappingDocument
                    // writes; setCellAt converts them to table columns.
                    String strRow = ((Element)child).getAttribute("row");
                    int row = Integer.parseInt(strRow);
                    String strColumn = ((Element)child).getAttribute("column");
                    int column = Integer.parseInt(strColumn);
                    String value = ((Element)child).getAttribute("value");
                    sheetModel.setCellAt(value, row, column);
                }
            }
        }
        // remove unused tabs
        for (int tabIndex = _tabbedPane.getTabCount() - 1; tabIndex >= 0; --tabIndex) {
            JScrollPane scrollPane = (JScrollPane)_tabbedPane.getComponentAt(tabIndex);
            ExcelMappingTable table = (ExcelMappingTable)scrollPane.getViewport().getView();
            ExcelMappingTableModel sheetModel = (ExcelMappingTableModel)table.getModel();
            if (sheetModel.getInputFieldCount() == 0
                && !sheetModel.isInputFieldEditable()
                && sheetModel.getOutputFieldCount() == 0
                && !sheetModel.isOutputFieldEditable()) {
                _tabbedPane.remove(tabIndex);
            }
        }
        
        // Clears the address box before _initializing drops, so the cleared selection triggers no
        // navigation.
        _addressComboBox.setSelectedItem(null);
        _initializing = false;
    }
    
    /**
     * Returns false only when the user picks Cancel in the prompt, meaning the dialog stays open.
     * Unmodified dialogs close without asking and keep _isOK as it was.
     */
    private boolean confirmSave() {
        // confirm save
        if (!_modified) {
            return true;
        }
        int option = JOptionPane.showConfirmDialog(this,
                                                   UI.CONFIRM_SAVE,
                                                   getTitle(),
                                                   JOptionPane.YES_NO_CANCEL_OPTION,
                                                   JOptionPane.WARNING_MESSAGE);
        if (option == JOptionPane.CANCEL_OPTION) {
            return false;
        }
        // Yes accepts and No discards. Closing the prompt window returns CLOSED_OPTION, which is
        // not CANCEL_OPTION, so it counts as No.
        _isOK = (option == JOptionPane.YES_OPTION);
        return true;
    }
    
    /**
     * The "Edit By Excel" button only shows a message box.
     */
    private void startExcel() {
        JOptionPane.showMessageDialog(this, "not yet implemented");
    }
    
    /**
     * Swallowing WINDOW_CLOSING when the user cancels the save prompt keeps the dialog open; every
     * other event passes on.
     */
    protected void processWindowEvent(WindowEvent e) {
        if (e.getID() == WindowEvent.WINDOW_CLOSING
            && !confirmSave()) {
            return;
        }
        super.processWindowEvent(e);
    }
    
    public void valueChanged(ListSelectionEvent evt) {
        updateCellLocation();
    }
    
    /**
     * Mirrors the selected cell into the control bar. The formula box shows the cell's text and is
     * editable only when the cell is, and the address box shows the cell's sheet address. Without
     * a selection, or on the row-number column, both are cleared.
     */
    private void updateCellLocation() {
        int tabIndex = _tabbedPane.getSelectedIndex();
        if (tabIndex < 0) {
            return;
        }
        String sheetName = _tabbedPane.getTitleAt(tabIndex);
        JScrollPane scrollPane = (JScrollPane)_tabbedPane.getComponentAt(tabIndex);
        ExcelMappingTable table = (ExcelMappingTable)scrollPane.getViewport().getView();
        int column = table.getSelectedColumn();
        int row = table.getSelectedRow();
        if (column > 0 && row >= 0) {
            String value = (String)table.getValueAt(row, column);
            if (value == null) {
                value = "";
            }
            _formulaText.setEditable(table.isCellEditable(row, column));
            _formulaText.setText(value);
            // Skips rewriting the address when it equals the location the address box just
            // navigated to, so a named range chosen there stays visible instead of being replaced
            // by a plain address.
            if (sheetName.equals(_addressComboBox.getSelectedSeetName())
                && row == _addressComboBox.getSelectedRow()
                && column == _addressComboBox.getSelectedColumn()) {
                // no update
            } else {
                // Converts back to a sheet column before formatting the address.
                int[] rowcol = new int[] { row, column - 1 };
                String address = ExcelTools.formatLocation(rowcol);
                _addressComboBox.setSelectedItem(address);
                _addressComboBox.setSelectedLocation(sheetName,
                                                     row,
                                                     column);
            }
        } else {
            _formulaText.setEditable(false);
            _formulaText.setText("");
            _addressComboBox.setSelectedItem(null);
            _addressComboBox.setSelectedLocation(sheetName, -1, -1);
        }
    }
    
    /**
     * Fills blank editable names first (telling the user if any were filled), then builds a
     * definition of the definition's type with one STRING field per name up to the last non-blank
     * input name.
     */
    public FieldDefinition getInputFieldDefinition() {
        if (_fieldSheetModel.processBlankFieldName()) {
            JOptionPane.showMessageDialog(getOwner(),
                                          UI.BLANK_FIELD_NAME_AUTO_PROCESSED,
                                          getTitle(),
                                          JOptionPane.INFORMATION_MESSAGE);
        }
        FieldDefinition fd = FieldDefinitionFactory.getInstance(_inputFieldDefinitionType,
                                                                ACCEPT_TYPES);
        int fieldCount = _fieldSheetModel.getInputFieldCount();
        for (int i = 0; i < fieldCount; ++i) {
            Field field = new Field(_fieldSheetModel.getInputFieldNameAt(i),
                                    FieldType.STRING);
            fd.add(field);
        }
        return fd;
    }
    
    /**
     * Same as getInputFieldDefinition for the output names of the field sheet.
     */
    public FieldDefinition getOutputFieldDefinition() {
        if (_fieldSheetModel.processBlankFieldName()) {
            JOptionPane.showMessageDialog(getOwner(),
                                          UI.BLANK_FIELD_NAME_AUTO_PROCESSED,
                                          getTitle(),
                                          JOptionPane.INFORMATION_MESSAGE);
        }
        FieldDefinition fd = FieldDefinitionFactory.getInstance(_outputFieldDefinitionType,
                                                                ACCEPT_TYPES);
        int fieldCount = _fieldSheetModel.getOutputFieldCount();
        for (int i = 0; i < fieldCount; ++i) {
            Field field = new Field(_fieldSheetModel.getOutputFieldNameAt(i),
                                    FieldType.STRING);
            fd.add(field);
        }
        return fd;
    }
    
    /**
     * Serializes every remaining tab as ExcelMappings/Sheet with name, type and layout attributes,
     * then Inputs and Outputs of named fields, then Cells with row, column, address, text and cell
     * type. Blank editable names are filled first, one message per sheet that needed it. The
     * output is the same format initialize reads.
     */
    public Document getMappingDocument() {
        Document doc = DOMUtil.newInstance().createDocument();
        Element elemRoot = doc.createElementNS(null, "ExcelMappings");
        doc.appendChild(elemRoot);
        for (int tabIndex = 0; tabIndex < _tabbedPane.getTabCount(); ++tabIndex) {
            JScrollPane scrollPane = (JScrollPane)_tabbedPane.getComponentAt(tabIndex);
            ExcelMappingTable table = (ExcelMappingTable)scrollPane.getViewport().getView();
            ExcelMappingTableModel sheetModel = (ExcelMappingTableModel)table.getModel();
            String sheetName = _tabbedPane.getTitleAt(tabIndex);
            String sheetType = sheetModel.getSheetType();
            Element elemSheet = doc.createElementNS(null, "Sheet");
            elemRoot.appendChild(elemSheet);
            elemSheet.setAttribute("name", sheetName);
            elemSheet.setAttribute("type", sheetType);
            int workAreaColumns = sheetModel.getWorkAreaColumns();
            elemSheet.setAttribute("workAreaColumns", String.valueOf(workAreaColumns));
            // The value columns are written as sheet column indexes: 1 for input (B) and
            // workAreaColumns + 2 for output.
            elemSheet.setAttribute("inputValueColumn", "1");
            if (sheetModel.hasOutputField()) {
                elemSheet.setAttribute("outputValueColumn",
                                       String.valueOf(workAreaColumns + 2));
            }
            
            if (sheetModel.processBlankFieldName()) {
                JOptionPane.showMessageDialog(getOwner(),
                                              UI.BLANK_FIELD_NAME_AUTO_PROCESSED,
                                              getTitle(),
                                              JOptionPane.INFORMATION_MESSAGE);
            }
            
            // inputs
            int inputFieldCount = sheetModel.getInputFieldCount();
            if (inputFieldCount > 0) {
                Element elemInputs = doc.createElementNS(null, "Inputs");
                elemSheet.appendChild(elemInputs);
                for (int i = 0; i < inputFieldCount; ++i) {
                    Element elemField = doc.createElementNS(null, "Field");
                    elemInputs.appendChild(elemField);
                    String name = sheetModel.getInputFieldNameAt(i);
                    elemField.setAttribute("name", name);
                    elemField.setAttribute("location", sheetModel.getInputRangeLocationAt(i));
                    String rangeName = sheetModel.getInputRangeNameAt(i);
                    if (rangeName != null && rangeName.length() != 0) {
                        elemField.setAttribute("rangeName", rangeName);
                    }
                    // Only written when some formula depends on the value cell.
                    // isInputFieldReferenced may add empty cells to the sheet while checking.
                    if (sheetModel.isInputFieldReferenced(i)) {
                        elemField.setAttribute("referenced", "true");
                    }
                }
            }
            
            // outputs
            int outputFieldCount = sheetModel.getOutputFieldCount();
            if (outputFieldCount > 0) {
                Element elemOutputs = doc.createElementNS(null, "Outputs");
                elemSheet.appendChild(elemOutputs);
                for (int i = 0; i < outputFieldCount; ++i) {
                    Element elemField = doc.createElementNS(null, "Field");
                    elemOutputs.appendChild(elemField);
                    String name = sheetModel.getOutputFieldNameAt(i);
                    elemField.setAttribute("name", name);
                    elemField.setAttribute("location", sheetModel.getOutputRangeLocationAt(i));
                    String rangeName = sheetModel.getOutputRangeNameAt(i);
                    if (rangeName != null && rangeName.length() != 0) {
                        elemField.setAttribute("rangeName", rangeName);
                    }
                    if (sheetModel.isOutputFieldReferenced(i)) {
                        elemField.setAttribute("referenced", "true");
                    }
                }
            }

            // cells
            Element elemCells = doc.createElementNS(null, "Cells");
            // Cells is written even when the sheet has no cells.
            elemSheet.appendChild(elemCells);
            for (int row = 0; row < sheetModel.getRowCount(); ++row) {
                String strRow = String.valueOf(row);
                // Sheet columns 1 through the output value column are saved; column 0 and the
                // output name are already saved as Field names. Cells without a value or outside
                // the layout are skipped.
                for (int column = 1; column < (workAreaColumns + 3); ++column) {
                    Object value = sheetModel.getCellAt(row, column);
                    if (value == null) {
                        continue;
                    }
                    String cellType = sheetModel.getCellTypeAt(row, column);
                    if (cellType == null) {
                        continue;
                    }
                    String strColumn = String.valueOf(column);
                    Element elemCell = doc.createElementNS(null, "Cell");
                    elemCells.appendChild(elemCell);
                    elemCell.setAttribute("row", strRow);
                    elemCell.setAttribute("column", strColumn);
                    elemCell.setAttribute("location", sheetModel.getCellLocation(row, column));
                    elemCell.setAttribute("value", value.toString());
                    elemCell.setAttribute("type", cellType);
                }
            }
        }
        return doc;
    }
    
    
    /**
     * Callback from a table model to the dialog when a row's range name changes, with the old name
     * (null for a new row), the new name and the cell location.
     */
    private interface RangeNameUpdater {
        void update(String oldRangeName,
                    String newRangeName,
                    String location);
    }
}
