/*
 * Writes flow data into an Excel workbook and passes the resulting workbook bytes downstream.
 * execute reads one list of input records per record mapping, from the default connector and from
 * the named sub-connectors that getComponentEntrance adds. It also reads single-cell values from
 * the Cell property, then calls writeWorkBook. writeWorkBook opens the workbook through the
 * ExcelUtil chosen in init, resolves or creates each mapped sheet, writes the cells, and applies
 * the records according to the output mode, using RecordRange to stage keyed changes. init must
 * run before execute because it allocates the per-record lists and the library; term releases the
 * library. When the ScenarioMode property is true, every cell write, move and clear is also logged
 * to a .sce file next to the workbook.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.excel.ExcelCellAttributes;
import com.pelvonia.asteria.excel.ExcelUtil;
import com.pelvonia.asteria.excel.ExcelUtilProvider;
import com.pelvonia.asteria.excel.ExcelWorkbook;
import com.pelvonia.asteria.excel.ExcelWorksheet;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.ComponentCompiler;
import com.pelvonia.asteria.flowengine2.flow.ComponentEntrance;
import com.pelvonia.asteria.flowengine2.flow.InputConnector;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExtendedCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.PathResolverProperty;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;
import com.pelvonia.asteria.flowlibrary2.property.SimpleCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.Record;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Per-run data such as the file path, input values, execute context and scenario stream is held in
 * instance fields that execute overwrites on each call, so overlapping calls on one instance would
 * share them.
 */
public class ExcelOutputComponent extends SimpleComponent {

    //コンポーネント名
    public static final String COMPONENT_NAME = "Excel(Output)";

    //エラーメッセージ
     public static final String M_FAIL_TO_CREATE_SHEET = "202";
     /**
      * These codes are passed to getMessage together with an optional detail, such as a path or
      * cell address. This one is only a warning, raised when the mapping defines no cells and no
      * record fields, so nothing is written.
      */
     public static final String M_NO_CHANGES = "203";
     /**
      * Thrown when a record would extend past the last row of its record mapping's layout, in both
      * the sequential and the keyed write paths.
      */
     public static final String M_RECORD_OVERFLOW         = "204";
     /**
      * Warned in Delete mode when no existing record matches the key; the detail lists the key
      * fields as name=value pairs joined by commas.
      */
     public static final String M_NO_SUCH_RECORD          = "205";
     public static final String M_FAIL_TO_WRITE_CELL      = "206";
     public static final String M_FAIL_TO_MOVE_CELL       = "207";
     public static final String M_FAIL_TO_REMOVE_CELL     = "208";
     /**
      * Used both when the selected Excel library cannot be obtained or initialized in init, and
      * for unexpected non-FlowException errors raised while writing the workbook.
      */
     public static final String M_ERROR_IN_EXTERNAL_LIBRARY = "209";
     /**
      * The codes from this one through the small-block code are mapped from the specific
      * exceptions that openWorkbook can throw, with the original exception attached.
      */
     public static final String M_UNSUPPORTED_XLS         = "210";
     public static final String M_DUAL_STREAM_UNSUPPORTED = "211";
     /**
      * Warned once for each entry that AttrUtil collects while turning attribute columns into cell
      * attributes; the entry is the message detail.
      */
     public static final String M_INVALID_CELL_ATTR       = "212";
     public static final String M_SMALL_BLOCK_UNSUPPORTED = "213";

    //列挙値 出力モード
    private static final String S_MODE_OVERRIDE = "Override";
    /**
     * Values of the Mode property; getAccessMode maps each to a MODE_ constant. Override clears
     * leftover layout rows after writing, OverrideNonClear leaves them.
     */
    private static final String S_MODE_OVERRIDE_NON_CLEAR = "OverrideNonClear";
    private static final String S_MODE_APPEND = "Append";
    private static final String S_MODE_INSERT = "Insert";
    private static final String S_MODE_UPDATE = "Update";
    private static final String S_MODE_DELETE = "Delete";

    //列挙値 出力シートの作成モード
    private static final String P_OUTPUT_SHEET_CREATE_MODE = "OutputSheetCreateMode";
    /**
     * Key looked up in the attribute map of a Sheet property entry; an entry whose value is "Copy"
     * makes a missing target sheet a copy of the mapped sheet.
     */
    private static final String COLUMN_OUTPUT_SHEET_CREATE_MODE = "Mode";
    private static final String S_CREATE_MODE_NEW = "New";
    private static final String S_CREATE_MODE_COPY = "Copy";

    //列挙値 NULL値の扱い
    private static final String S_CONVERT_NULL_TO_ZERO = "Zero";
    /**
     * execute sets _convertNullToZero to true only when ConvertNull equals "Zero"; any other
     * value, including "Empty", makes it false.
     */
    private static final String S_CONVERT_NULL_TO_EMPTY = "Empty";

    //外部ライブラリの種類
    protected static final String S_LIBRARY_EXTEN_XLS       = "MultiPlatform";
    /**
     * getExcelUtilID maps "NativeExcel" to 1, both "MultiPlatform(Light)" and
     * "MultiPlatform(Fast)" to 2, and anything else to 0, and init passes that number to
     * ExcelUtilProvider.getInstance.
     */
    protected static final String S_LIBRARY_JNI_WRAPPER = "NativeExcel";
    protected static final String S_LIBRARY_JEXCEL_API = "MultiPlatform(Light)";
    protected static final String S_LIBRARY_JEXCEL_API2 = "MultiPlatform(Fast)";

    //出力モード
    private static final int MODE_OVERRIDE = 0;
    /**
     * getAccessMode returns -1 for a Mode string matching none of these constants.
     */
    private static final int MODE_APPEND = 1;
    private static final int MODE_INSERT = 2;
    private static final int MODE_UPDATE = 3;
    private static final int MODE_DELETE = 4;
    private static final int MODE_OVERRIDE_NON_CLEAR = 5;

    //プロパティ
    protected EnumProperty _externalLibrary = new EnumProperty("ExternalLibrary", false, false, S_LIBRARY_EXTEN_XLS);
    /**
     * The default is "Override": records are written from the layout's first row and any remaining
     * layout rows are cleared.
     */
    private EnumProperty _outputMode = new EnumProperty("Mode", false, true, S_MODE_OVERRIDE);
    /**
     * When true and a file path is set, closing the workbook saves it back to _filePath; the bytes
     * are produced either way.
     */
    private BooleanProperty _updateFile = new BooleanProperty("UpdateFile", false, true, true);
    /**
     * Relative paths are resolved through _homeMode in execute; an empty or unset value leaves
     * _filePath null.
     */
    private StringProperty _outputFilePath = new StringProperty("FilePath", false, true, null);
    /**
     * Passed to RecordRange and isBlankRecord. When true, any non-null cell, even an empty string,
     * marks a record as present; when false, empty strings count as blank.
     */
    private BooleanProperty _allowBlankRecord = new BooleanProperty("AllowBlankRecord", false, true, true);
    /**
     * When non-empty, names the target sheet for the first distinct mapped sheet that
     * writeWorkBook meets; later sheets fall back to the Sheet property.
     */
    private StringProperty _outputSheetNameProperty = new StringProperty("OutputSheetName", false, true, null);
    /**
     * Per mapped sheet name, gives an optional target sheet name plus a Mode attribute that
     * chooses between copying and creating.
     */
    private ExtendedCategoryProperty _outputSheetNamesProperty = new ExtendedCategoryProperty("Sheet");
    /**
     * Only decides copy-or-create for the sheet renamed through OutputSheetName; every other sheet
     * takes its choice from its own Sheet entry.
     */
    private EnumProperty _outputSheetCreateMode = new EnumProperty("OutputSheetCreateMode", false, true, "New");
    private EnumProperty _convertNullMode = new EnumProperty("ConvertNull", false, true, "Zero");
    private SimpleCategoryProperty _cellProperty = new SimpleCategoryProperty("Cell");
    /**
     * Provides the ExcelMapping, whose record mappings and cell mappings drive the reading of
     * inputs and the writing of cells.
     */
    private ExcelMappingProperty _mappingProperty = new ExcelMappingProperty("EMF");
    private StringProperty _templateProperty = new StringProperty("Template");
    /**
     * Resolves the FilePath value against the execution context, with relative resolution as the
     * default.
     */
    private PathResolverProperty _homeMode = new PathResolverProperty("HomeDirectory", "Relative");
    /**
     * This property and RoundUpFormula are copied onto the workbook right after it is opened;
     * recalculation of formulas is always forced.
     */
    private BooleanProperty _autoCalculation = new BooleanProperty("AutoCalculation", false, true, false);
    private BooleanProperty _roundUpFormula = new BooleanProperty("RoundUpFormula", false, true, false);
    /**
     * When true, execute sets SCENARIO_OUT, which logs each sheet operation and still applies it;
     * SCENARIO_ONLY logs without touching the sheet.
     */
    private BooleanProperty _scenarioModeProperty = new BooleanProperty("ScenarioMode", false, true, false);

    //シナリオモード
    private static final int SCENARIO_NONE = 0;
    private static final int SCENARIO_ONLY = 1;
    private static final int SCENARIO_OUT = 2;
    /**
     * Recomputed at the start of every execute and forced back to SCENARIO_NONE when no file path
     * is set, because the log file name is derived from that path.
     */
    private int _scenarioMode = SCENARIO_NONE;
    /**
     * Opened in append mode by execute and closed after writeWorkBook returns; the write, move and
     * clear helpers print to it whenever _scenarioMode is not SCENARIO_NONE.
     */
    private PrintStream _scenarioStream = null;

    //NULL値の扱い
    private boolean _convertNullToZero = true;

    //実行時処理データ
    private String _filePath;   //ファイルパス
    /**
     * Index-aligned with the mapping's cell mappings and reallocated by readCells on each run; a
     * null entry means that cell is skipped.
     */
    private Value[] _cellValues;    //セルに出力する値
    private ExcelCellAttributes[] _cellAttrs;   //セルに適用する属性
    /**
     * One list per record mapping, allocated in init and cleared by readRecord on each run; each
     * element is a Value[] indexed like that mapping's fields. _recordAttrs holds matching
     * ExcelCellAttributes[] at the same positions.
     */
    private ArrayList[] _records;   //レコードに出力する値
    private ArrayList[] _recordAttrs;   //レコードに適用する属性
    /**
     * Shared with CellUtil for converting between Value dates and cell values, both when reading
     * key cells and when writing.
     */
    private Calendar _calendar = Calendar.getInstance();    //実行時カレンダー
    /**
     * Chosen and initialized in init from the ExternalLibrary property, used to open workbooks and
     * for value conversion, and terminated in term.
     */
    private ExcelUtil _excelUtil;   //Excelライブラリの抽象化インターフェース
    /**
     * Set at the start of execute and used by readRecord, readCells and writeWorkBook to emit
     * warnings.
     */
    private ExecuteContext _executeContext;

    /**
     * Returns true only when every field cell of the record starting at row is blank. A field
     * counts as non-blank when its value is non-null, and when allowBlankRecord is false it must
     * also not be an empty string. For example, a cell holding "" makes the record non-blank only
     * when allowBlankRecord is true.
     */
    private static boolean isBlankRecord(ExcelWorksheet sheet, ExcelRecordMapping mapping, int row, boolean allowBlankRecord) {
        StringBuilder addr = new StringBuilder();
        for (int i = 0; i < mapping.getFieldCount(); i++) {
            ExcelFieldMapping cm = mapping.getFieldMapping(i);
            addr.setLength(0);
            // Each field's address is its column letters followed by the record row plus the
            // field's row offset; column "B", row 5 and offset 1 give "B6".
            addr.append(cm.getColumn()).append(row + cm.getRow());
            Object value = sheet.getValue(addr.toString());
            if (value != null && (allowBlankRecord || !(value instanceof String) || ((String)value).length() != 0))
                return false;
        }
        return true;
    }

    /**
     * データの重複処理時に使用するレコードキャッシュクラス
     */
    private class RecordRange extends ExcelRecordMapping {

        /**
         * One slot per record position from the start row. A null slot leaves the existing record
         * where it is, a Value[] slot holds data still to be written, and an Integer slot holds
         * the original start row of an existing record that must be moved into this slot.
         * _cacheAttr holds attributes at the same indexes.
         */
        ArrayList _cache = new ArrayList();
        ArrayList _cacheAttr = new ArrayList();
        ExcelWorksheet _sheet;
        /**
         * Number of record positions that held data when the cache was built; in Delete mode the
         * flush clears every position from the final cache size up to this count.
         */
        int _cacheMax;

        /**
         * Results of match. OUT_OF_RANGE means the row lies past the cached records, and NO_KEY
         * means the mapping defines no key field, so no row can match.
         */
        private static final int OUT_OF_RANGE = -2;
        private static final int NO_KEY = -1;
        private static final int NOT_MATCHED = 0;
        private static final int MATCHED = 1;

        /**
         * コンストラクタ
         * @param sheet シートオブジェクト
         * @param mapping レコードマッピング
         * @param allowBlankRecord ブランクレコードを許すかどうか
         */
        RecordRange(ExcelWorksheet sheet, ExcelRecordMapping mapping, boolean allowBlankRecord) {
            // Built from the given mapping, so the start row, last row, row count and fields used
            // below are those of the record being processed.
            super(mapping);
            _sheet = sheet;
            // Begins at the first row of the last record slot and steps back one record at a time
            // over blank records. For start 5, last 14 and a row count of 2, it begins at 13.
            int lastRow = this.getLastRow() - this.getRowCount() + 1;   //最後のレコードの最初の行
            while (lastRow >= getStartRow() && isBlankRecord(sheet, this, lastRow, allowBlankRecord))
                lastRow -= this.getRowCount();
            // Counts the occupied slots up to and including the last non-blank record, gaps
            // included. If lastRow ends at 9 with start 5 and a row count of 2, this gives
            // (9-5)/2+1 = 3 null slots.
            _cacheMax = lastRow >= getStartRow() ? (lastRow - getStartRow()) / this.getRowCount() + 1 : 0;
            _cache = _cacheMax > 0 ? new ArrayList(Collections.nCopies(_cacheMax, null)) : new ArrayList();
            _cacheAttr = _cacheMax > 0 ? new ArrayList(Collections.nCopies(_cacheMax, null)) : new ArrayList();
        }

        /**
         * レイアウト上の上限に達したかどうかの取得
         */
        boolean isFull() {
            // The layout holds (last-start)/rowCount+1 records. For start 5, last 14 and a row
            // count of 2, five records fit (rows 5 to 14); at size 5, 10 > 9 reports full, while
            // at size 4, 8 > 9 does not.
            return _cache.size() * getRowCount() > this.getLastRow() - this.getStartRow();
        }

        /**
         * 行データがない個所を行の表現（Integerオブジェクト）で埋める
         */
        private void fillWithRowNumber(int start) {
            // Called before an insert or removal shifts slot indexes. It turns untouched null
            // slots into their original start row, so that after the shift the flush knows to move
            // each record from where it really is. It stops at the first Integer, treating later
            // slots as already converted.
            for (int i = start; i < _cache.size(); i++) {
                Object cache = _cache.get(i);
                if (cache instanceof Integer)
                    break;
                if (cache == null) {
                    // The original row is start + index × row count; with start 5 and a row count
                    // of 2, index 3 gives row 11.
                    _cache.set(i, new Integer(getStartRow() + i * getRowCount()));
                    _cacheAttr.set(i, new Integer(getStartRow() + i * getRowCount()));
                }
            }
        }

        /**
         * Compares the key fields of the record at row with recValues. A Value[] slot is compared
         * directly; otherwise the key cells are read from the sheet, at the slot's original row if
         * it holds an Integer, and converted to the field type. Values are compared through their
         * toString text. NO_KEY is returned only after the loop, since any break happens inside a
         * key field.
         */
        int match(int row, Value[] recValues)  {
            if (row < getStartRow() || row - getStartRow() >= _cache.size() * getRowCount())
                return OUT_OF_RANGE;
            // Slot index of the record containing row; row 9 with start 5 and a row count of 2 is
            // slot 2.
            Object rowCached = _cache.get((row - getStartRow()) / getRowCount());
            StringBuilder addr = new StringBuilder();
            boolean match = true;
            boolean hasKey = false;
            for (int j = 0; j < getFieldCount(); j++) {
                ExcelFieldMapping cm = getFieldMapping(j);
                if (cm.isKey()) {   //キー項目でれば
                    hasKey = true;

                    Value value = null;
                    if (rowCached instanceof Value[]) {
                        Value[] values = (Value[])rowCached;
                        if (values == null || j >= values.length) {
                            match = false;
                            break;
                        }
                        value = values[j];
                    } else {
                        // A moved record has not changed position in the sheet yet, so its key
                        // cells are still read at its original start row.
                        if (rowCached instanceof Integer)
                            row = ((Integer)rowCached).intValue();
                        try {
                            addr.setLength(0);
                            addr.append(cm.getColumn()).append(row + cm.getRow());
                            Object cellValue = null;
                              // String and binary keys prefer the formatted cell text, so the
                              // comparison sees what the cell displays; the raw value is used when
                              // no formatted value is returned.
                              if (cm.getType() == Value.TYPE_STRING || cm.getType() == Value.TYPE_BINARY)
                                  cellValue = _sheet.getFormattedValue(addr.toString());
                              if (cellValue == null)
                                  cellValue = _sheet.getValue(addr.toString());
                            value = CellUtil.cellToValue(cellValue, cm.getType(), _calendar);
                        } catch (ValueConvertException e) {
                            match = false;
                            break;
                        }   //例外が出なくてもnullになることがある。下の処理でチェック
                        if (value == null) {
                            match = false;
                            break;
                        }
                    }
                    // recValues is indexed like the field mappings, so entry j is the input value
                    // for key field j.
                    Value varKey = recValues[j];
                    if (value == null) {
                        if (varKey != null) {
                            match = false;
                            break;
                        }
                    } else {
                        String strValue = value.toString();
                        if (varKey == null || !strValue.equals(varKey.toString())) {
                            match = false;
                            break;
                        }
                    }
                }
            }
            if (!hasKey)
                return NO_KEY;
            return match ? MATCHED : NOT_MATCHED;
        }

        /**
         * Adds a slot after the last one. Callers check isFull first and raise M_RECORD_OVERFLOW,
         * so this exception only guards against a missed check.
         */
        void append(Value[] values, ExcelCellAttributes[] attrs) {
            if (isFull())
                throw new ArrayIndexOutOfBoundsException();
            _cache.add(values);
            _cacheAttr.add(attrs);
        }

        /**
         * Replaces the contents of the slot holding row; row must be a record start row within the
         * layout.
         */
        void update(int row, Value[] values, ExcelCellAttributes[] attrs) {
            if (row < getStartRow() || row > getLastRow() - getRowCount() + 1)
                throw new ArrayIndexOutOfBoundsException();
            int idx = (row - getStartRow()) / getRowCount();
            _cache.set(idx, values);
            _cacheAttr.set(idx, attrs);
        }

        /**
         * Converts the following untouched slots to original row numbers, then shifts them down by
         * one. For start 5, a row count of 2 and slots [null,null], inserting at row 5 gives
         * [new,5,7]. The flush then moves row 7 to 9, moves row 5 to 7, and writes the new record
         * at row 5.
         */
        void insert(int row, Value[] values, ExcelCellAttributes[] attrs) {
            if (isFull() || row < getStartRow() || row > getLastRow() - getRowCount() + 1)
                throw new ArrayIndexOutOfBoundsException();
            int idx = (row - getStartRow()) / getRowCount();
            fillWithRowNumber(idx);
            _cache.add(idx, values);
            _cacheAttr.add(idx, attrs);
        }

        /**
         * Records after the removed one are first given their original rows, then shift up one
         * slot; the Delete flush moves them up and clears the freed positions at the end.
         */
        void remove(int row) {
            if (row < getStartRow() || row > getLastRow() - getRowCount() + 1)
                throw new ArrayIndexOutOfBoundsException();
            int idx = (row - getStartRow()) / getRowCount();
            fillWithRowNumber(idx + 1);
            _cache.remove(idx);
            _cacheAttr.remove(idx);
        }

        /**
         * Applies the staged slots to the sheet. Outside Delete mode it walks backwards, because
         * records only shift downward there and each source row must be read before a lower record
         * overwrites it. Delete walks forwards, since records shift upward. Null slots are left
         * untouched.
         */
        void flushToWorkSheet(ExcelOutputComponent compo, int mode) throws FlowException {
            if (mode != MODE_DELETE) {
                for (int i = _cache.size() - 1; i >= 0; i--) {
                    Object cache = _cache.get(i);
                    if (cache != null) {
                        if (cache instanceof Value[]) {
                            Value[] values = (Value[])cache;
                            ExcelCellAttributes[] attrs = (ExcelCellAttributes[])_cacheAttr.get(i);
                            compo.writeRecord(this, _sheet, getStartRow() + i *getRowCount(), values, attrs);
                        } else if (cache instanceof Integer) {
                            int rowSrc = ((Integer)cache).intValue();
                            compo.moveRecord(this, _sheet, rowSrc, getStartRow() + i * getRowCount());
                        }
                    }
                }
            } else {
                for (int i = 0; i < _cache.size(); i++) {
                    Object cache = _cache.get(i);
                    if (cache != null && cache instanceof Integer) {
                        int rowSrc = ((Integer)cache).intValue();
                        compo.moveRecord(this, _sheet, rowSrc, getStartRow() + i * getRowCount());
                    }
                }
                // Positions from the shrunken cache size up to the original occupied count are
                // cleared; after one removal from three records, only position 2 is cleared.
                for (int i = _cache.size(); i < _cacheMax; i++)
                    compo.deleteRecord(this, _sheet, getStartRow() + i * getRowCount());
            }
        }
    }

    /**
     * Fills in the enumeration choices for Mode, OutputSheetCreateMode, ConvertNull and
     * ExternalLibrary, and registers every property of the component, including the keyed
     * "Field(Input)" category from ExcelMappingCompiler.
     */
    public ExcelOutputComponent() {
        getInputConnector().setAcceptType(112);
        getOutputConnector().setAcceptType(1);
        _outputMode.addEnumeration(S_MODE_OVERRIDE);
        _outputMode.addEnumeration(S_MODE_OVERRIDE_NON_CLEAR);
        _outputMode.addEnumeration(S_MODE_APPEND);
        _outputMode.addEnumeration(S_MODE_INSERT);
        _outputMode.addEnumeration(S_MODE_UPDATE);
        _outputMode.addEnumeration(S_MODE_DELETE);
        registProperty(_outputFilePath);
        registProperty(_updateFile);
        registProperty(_allowBlankRecord);
        registProperty(_outputMode);
        registProperty(_outputSheetNameProperty);
        _outputSheetCreateMode.addEnumeration(S_CREATE_MODE_NEW);
        _outputSheetCreateMode.addEnumeration(S_CREATE_MODE_COPY);
        registProperty(_outputSheetNamesProperty);
        registProperty(_outputSheetCreateMode);
        _convertNullMode.addEnumeration(S_CONVERT_NULL_TO_ZERO);
        _convertNullMode.addEnumeration(S_CONVERT_NULL_TO_EMPTY);
        registProperty(_convertNullMode);
        registProperty(_cellProperty);
        registProperty(_mappingProperty);
        registProperty(_templateProperty);
        registProperty(_homeMode);
        _externalLibrary.addEnumeration(S_LIBRARY_EXTEN_XLS);
        _externalLibrary.addEnumeration(S_LIBRARY_JNI_WRAPPER);
        _externalLibrary.addEnumeration(S_LIBRARY_JEXCEL_API);
        _externalLibrary.addEnumeration(S_LIBRARY_JEXCEL_API2);
        registProperty(_externalLibrary);

        registProperty(new ExcelMappingCompiler.KeyedCategoryProperty("Field(Input)"));

        registProperty(_autoCalculation);
        registProperty(_roundUpFormula);
        registProperty(_scenarioModeProperty);
    }

    /**
     * Fills _records and _recordAttrs with one entry per input record for each record mapping.
     * Mapping 0 reads the default connector and each later mapping reads the sub-connector named
     * by its connector name, which getComponentEntrance creates. Attribute values are read from
     * the fields named by the field name plus each suffix.
     */
    private void readRecord(int accessMode) throws StreamException {
        //行毎の不正属性情報を保持しておくリスト
        ArrayList failedAttrs = new ArrayList();

        ExcelMapping mapping = _mappingProperty.getMapping();
        ComponentEntrance entrance = getComponentEntrance();
        for (int r = 0; r < _records.length; r++) {

            ExcelRecordMapping erm = mapping.getRecordMapping(r);
            InputConnector con = r == 0 ? entrance.getDefaultConnector() : entrance.getSubConnector(erm.getConnectorName());

            // The lists are allocated once in init and reused on every run, so clearing them keeps
            // records from an earlier execute from being written again.
            _records[r].clear();
            _recordAttrs[r].clear();
            StreamDataObject inputStream = con.getStream();
            // A connector without a stream leaves that mapping's list empty; in Override mode that
            // clears the whole layout.
            if (inputStream != null) {
                Record rec = inputStream.getRecord();
                if (rec != null && rec.first()) {
                    do {
                        Value[] values = new Value[erm.getFieldCount()];
                        ExcelCellAttributes[] cellAttrs = new ExcelCellAttributes[erm.getFieldCount()];
                        for (int i = 0; i < erm.getFieldCount(); i++) {
                            ExcelFieldMapping fm = erm.getFieldMapping(i);
                            values[i] = new Value(rec.getValue(fm.getName()));
                            // Fields without attribute columns keep a null entry in cellAttrs,
                            // which writeRecord then passes on as no attributes.
                            if (fm.getAttrCount() > 0) {
                                String[] suffix = fm.getAttrSuffix();
                                Value[] attrValues = new Value[fm.getAttrCount()];
                                for (int j = 0; j < suffix.length; j++)
                                    attrValues[j] = rec.getValue(fm.getName() + suffix[j]);
                                // Invalid attribute values are appended to failedAttrs, and the
                                // warnings are emitted once after every connector has been read.
                                cellAttrs[i] = AttrUtil.getCellAttributes(fm.getAttrMask(), attrValues, failedAttrs);
                            }
                        }
                        _records[r].add(values);
                        _recordAttrs[r].add(cellAttrs);
                    } while (rec.next());
                }
            }
        }
        for (int i = 0; i < failedAttrs.size(); i++) {
            _executeContext.warn(getMessage(M_INVALID_CELL_ATTR, failedAttrs.get(i)));
        }
    }

    /**
     * Reads each mapped cell's value from the Cell property by its mapping name, and its
     * attributes from names formed by appending the suffixes. Invalid attributes are gathered and
     * warned about afterwards, as in readRecord.
     */
    private void readCells() {

        //行毎の不正属性情報を保持しておくリスト
        ArrayList failedAttrs = new ArrayList();

        ExcelMapping mapping = _mappingProperty.getMapping();
        _cellValues = new Value[mapping.getCellCount()];
        _cellAttrs = new ExcelCellAttributes[mapping.getCellCount()];
        for (int i = 0; i < mapping.getCellCount(); i++) {
            ExcelCellMapping cm = mapping.getCellMapping(i);
            _cellValues[i] = _cellProperty.getValue(cm.getName());
            if (cm.getAttrCount() > 0) {
                String[] suffix = cm.getAttrSuffix();
                Value[] attrValues = new Value[cm.getAttrCount()];
                for (int j = 0; j < suffix.length; j++)
                    attrValues[j] = _cellProperty.getValue(cm.getName() + suffix[j]);
                _cellAttrs[i] = AttrUtil.getCellAttributes(cm.getAttrMask(), attrValues, failedAttrs);
            }
        }

        for (int i = 0; i < failedAttrs.size(); i++) {
            // リスト内の各要素がセル属性に関するメッセージ
            _executeContext.warn(getMessage(M_INVALID_CELL_ATTR, failedAttrs.get(i)));
        }
    }

    /**
     * Returns the workbook bytes to publish. With nothing mapped, it returns the existing file
     * content unchanged, or null when there is no path or no file. Otherwise it opens the
     * workbook, maps sheets, writes single cells, then applies each record mapping by mode, and
     * finally closes the workbook to get its bytes.
     */
    private byte[] writeWorkBook(String filePath, int accessMode) throws PropertyException, FlowException {
        ExcelMapping mapping = _mappingProperty.getMapping();
        int count = mapping.getCellCount();
        for (int i = 0; i < mapping.getRecordCount(); i++)
            count += mapping.getRecordMapping(i).getFieldCount();
        if (count == 0) {   //何も更新しない場合
            _executeContext.warn(getMessage(M_NO_CHANGES));
            byte[] inputBytes = null;   //既存ファイルの内容
            if (filePath != null) {
                File file = new File(filePath);
                if (file.exists()) {
                    try {
                        FileInputStream fis = new FileInputStream(file);
                        BufferedInputStream bis = new BufferedInputStream(fis);
                        // The file is read in a single call into a buffer sized to its length; a
                        // short read is treated as a failure, like an IOException, and raises a
                        // FlowException.
                        inputBytes = new byte[(int)file.length()];
                        if (bis.read(inputBytes) < inputBytes.length)
                            inputBytes = null;
                        bis.close();
                    } catch (IOException e) {
                        inputBytes = null;
                    }   
                    if (inputBytes == null)
                        throw new FlowException("Cannot read file, " + filePath);
                }
            }
            return inputBytes;
        }

        ExcelWorkbook workBook;
        try {
            // Each library-specific failure to open is mapped to its own message, with the
            // original exception attached to the FlowException.
            workBook = _excelUtil.openWorkbook(filePath, false);
            if (workBook == null)
                throw new FlowException(getMessage(M_UNSUPPORTED_XLS, filePath));
            workBook.setAutoCalculation(_autoCalculation.booleanValue());
            workBook.setForceFormulaRecalculation(true);
            workBook.setRoundUpFormula(_roundUpFormula.booleanValue());
        } catch (ExcelUtil.DualStreamException e) {
            FlowException fe = new FlowException(getMessage(M_DUAL_STREAM_UNSUPPORTED, filePath));
            fe.setOriginalException(e);
            throw fe;
        } catch (ExcelUtil.SmallBlockException e) {
            FlowException fe = new FlowException(getMessage(M_SMALL_BLOCK_UNSUPPORTED, filePath));
            fe.setOriginalException(e);
            throw fe;
        } catch (ExcelUtil.UnsupportedExcelFileException e) {
            FlowException fe = new FlowException(getMessage(M_UNSUPPORTED_XLS, filePath) + ", " + e.getLocalizedMessage());
            fe.setOriginalException(e);
            throw fe;
        } catch (IOException e) {
            FlowException fe = new FlowException("Cannot read file, " + filePath);
            fe.setOriginalException(e);
            throw fe;
        }

        String outputSheetName = null;

        // An unset or empty OutputSheetName leaves every sheet to the Sheet property.
        if (_outputSheetNameProperty.getValue() != null && _outputSheetNameProperty.strValue().length() != 0) {
            outputSheetName = _outputSheetNameProperty.strValue();
        }

        boolean outputCopyIf = "Copy".equals(_outputSheetCreateMode.strValue());

        HashMap mapSheet = new HashMap();
        // Visits record mappings first and then cell mappings, creating or copying each distinct
        // mapped sheet once; mapSheet then maps each mapped sheet name to the worksheet actually
        // written.
        for (int i = 0; i < mapping.getRecordCount()+mapping.getCellCount(); i++) { //シートを列挙する
            ExcelCellMapping cm = i < mapping.getRecordCount() ? (ExcelCellMapping)mapping.getRecordMapping(i) : mapping.getCellMapping(i - mapping.getRecordCount());
            if (cm != null) {
                String sheetName = cm.getSheetName();
                if (!mapSheet.containsKey(sheetName)) {
                    String mappedSheetName;
                    // Cleared after use so OutputSheetName renames only the first sheet
                    // encountered; that sheet keeps the global copy-or-create setting.
                    if (outputSheetName != null) {
                        mappedSheetName = outputSheetName;
                        outputSheetName = null;
                    } else {
                         Value v = _outputSheetNamesProperty.getValue(sheetName);
                         // A blank entry keeps the mapped name and creates the sheet when it is
                         // missing rather than copying it.
                         if (v == null || v.isNull() || v.strValue().length() == 0) {
                             mappedSheetName = sheetName;
                             outputCopyIf = false;
                         } else {
                             mappedSheetName = v.strValue();
                             Map attrMap = _outputSheetNamesProperty.getAttributeMap(sheetName);
                             outputCopyIf = attrMap != null && "Copy".equals(attrMap.get(COLUMN_OUTPUT_SHEET_CREATE_MODE));
                         }
                    }
                    // An existing sheet is reused as is; a missing one is either created empty or
                    // copied from the sheet with the mapped name.
                    ExcelWorksheet sheet = workBook.getWorksheet(mappedSheetName);
                    if (sheet == null) {
                        if (!outputCopyIf) {
                            if (_scenarioMode != SCENARIO_NONE)
                                _scenarioStream.println("create worksheet " + mappedSheetName);
                            workBook.createWorksheet(mappedSheetName);
                        } else {
                            if (_scenarioMode != SCENARIO_NONE)
                                _scenarioStream.println("copy worksheet " + sheetName + " to " + mappedSheetName);
                            workBook.copyWorksheet(sheetName, mappedSheetName);
                        }
                    }
                    // Fetched again so that a create or copy that produced no sheet is caught
                    // here.
                    sheet = workBook.getWorksheet(mappedSheetName);
                    if (sheet == null)
                        throw new FlowException(getMessage(M_FAIL_TO_CREATE_SHEET, mappedSheetName));
                    mapSheet.put(sheetName, sheet);
                }
            }
        }
        for (int i = 0; i < mapping.getCellCount(); i++) {  //単セルのマッピング
            ExcelCellMapping cm = mapping.getCellMapping(i);
            ExcelWorksheet sheet = (ExcelWorksheet)mapSheet.get(cm.getSheetName());
            if (sheet != null && _cellValues[i] != null)
                writeCellValue(sheet, cm.getAddress(), _cellValues[i], _cellAttrs[i]);
        }

        // Override and OverrideNonClear write records in sequence from the start row. A keyless
        // Delete clears the whole layout. Every other case stages keyed changes in a RecordRange
        // and flushes them afterwards.
        for (int r = 0; r < mapping.getRecordCount(); r++) {    //レコードのマッピング
            ArrayList arrRecValue = _records[r];
            ArrayList arrRecAttr = _recordAttrs[r];
            ExcelRecordMapping erm = mapping.getRecordMapping(r);
            int rowCount = erm.getRowCount();

            boolean hasKey = false; //レコードに対するキーが定義してあるかどうか
            for (int j = 0; j < erm.getFieldCount(); j++) {
                if (erm.getFieldMapping(j).isKey()) {
                    hasKey = true;
                    break;
                }
            }
            ExcelWorksheet sheet = (ExcelWorksheet)mapSheet.get(erm.getSheetName());
            if (sheet != null) {
                if (accessMode == MODE_OVERRIDE || accessMode == MODE_OVERRIDE_NON_CLEAR) {   //無条件で上書きする場合
                    int row = erm.getStartRow();
                    Value nowKeyValue = null;   //改ページキーの現在の値
                    int borderKeyNo = erm.getBorderKeyFieldNo();    //改ページキーの場所
                    for (int j = 0; j < arrRecValue.size(); j++, row += rowCount) {
                        // With start 5, last 14 and a row count of 2, a record at row 13 ends at
                        // 14 and fits; the next one, at row 15, would end at 16 and throws.
                        if (row + rowCount - 1 > erm.getLastRow()) {    //上限を越えている
                            throw new FlowException(getMessage(M_RECORD_OVERFLOW));
                        }
                        ExcelCellAttributes[] attrs = (ExcelCellAttributes[])arrRecAttr.get(j);
                        // When the border key field changes between consecutive records, every
                        // cell of the record where it changes gets the mapping's border. With key
                        // values A, A, B, only the third record gets one. Missing attributes are
                        // created first.
                        if (borderKeyNo >= 0) {
                            Value keyValue = ((Value[])arrRecValue.get(j))[erm.getBorderKeyFieldNo()];
                            if (nowKeyValue != null && !keyValue.equals(nowKeyValue)) {    //改ページキーの変化点に線を引く
                                for (int a = 0; a < attrs.length; a++) {
                                    ExcelCellAttributes attr = attrs[a];
                                    if (attr == null)
                                        attr = new ExcelCellAttributes(2048);
                                    attr.setBorder(erm.getBorderType(), erm.getBorderColor());
                                    attrs[a] = attr;
                                }
                                arrRecAttr.set(j, attrs);
                            }
                            nowKeyValue = keyValue;
                        }
                        writeRecord(erm, sheet, row, (Value[])arrRecValue.get(j), attrs);
                    }
                    // Only Override clears the rows left after the last written record, through
                    // the layout's last row; OverrideNonClear keeps their old contents.
                    if (accessMode == MODE_OVERRIDE) {
                        for (; row <= erm.getLastRow(); row += rowCount)
                            deleteRecord(erm, sheet, row);
                    }
                } else if (!hasKey && accessMode == MODE_DELETE) {  //無条件削除の場合
                    for (int row = erm.getStartRow(); row <= erm.getLastRow(); row += rowCount)
                        deleteRecord(erm, sheet, row);
                } else {    //アペンド、インサート、アップデート、デリートでキー条件がある場合
                    RecordRange recordCache = new RecordRange(sheet, erm, _allowBlankRecord.booleanValue());
                    for (int i = 0; i < arrRecValue.size(); i++) {
                        Value[] recValues = (Value[])arrRecValue.get(i);
                        ExcelCellAttributes[] recAttrs = (ExcelCellAttributes[])arrRecAttr.get(i);
                        int rowMatched = -1;
                        // Scans record start rows until a match is found, the rows run past the
                        // cached records, or the mapping has no key. Without key fields, NO_KEY
                        // stops at once, so every record takes the not-found path.
                        for (int row = erm.getStartRow(); row >= 0; row = erm.getNextRow(row)) {
                            int match = recordCache.match(row, recValues);
                            if (match == RecordRange.NO_KEY || match == RecordRange.OUT_OF_RANGE)
                                break;
                            if (match == RecordRange.MATCHED) {
                                rowMatched = row;
                                break;
                            }
                        }
                        if (rowMatched == -1) { //存在しない場合
                            // A new key is appended after the last record in Append and Update
                            // modes, and placed at the top in Insert mode.
                            if (accessMode == MODE_APPEND || accessMode == MODE_UPDATE) {
                                if (recordCache.isFull())
                                    throw new FlowException(getMessage(M_RECORD_OVERFLOW));
                                recordCache.append(recValues, recAttrs);
                            } else if (accessMode == MODE_INSERT) {
                                if (recordCache.isFull())
                                    throw new FlowException(getMessage(M_RECORD_OVERFLOW));
                                recordCache.insert(recordCache.getStartRow(), recValues, recAttrs);
                             } else if (accessMode == MODE_DELETE) {
                                StringBuilder key = new StringBuilder();
                                for (int j = 0; j < erm.getFieldCount(); j++) {
                                    ExcelFieldMapping cm = erm.getFieldMapping(j);
                                    if (cm.isKey()) {
                                        if (key.length() != 0)
                                            key.append(',');
                                        // Builds the warning detail from key fields only, such as
                                        // "Code=10,Branch=2".
                                        key.append(cm.getName()).append('=').append(recValues[j].toString());
                                    }
                                 }
                                _executeContext.warn(getMessage(M_NO_SUCH_RECORD, key.toString()));
                            }
                        } else {    //既存のレコードが存在する場合
                            // Append steps past consecutive matching records and inserts after
                            // them, while Insert goes just before the first match. If rows 5 and 7
                            // match and 9 does not, Append inserts at 9.
                            if (accessMode == MODE_APPEND || accessMode == MODE_INSERT) {
                                if (accessMode == MODE_APPEND) {
                                    do {
                                        rowMatched += rowCount;
                                    } while (recordCache.match(rowMatched, recValues) == RecordRange.MATCHED);
                                }
                                if (recordCache.isFull())
                                    throw new FlowException(getMessage(M_RECORD_OVERFLOW));
                                recordCache.insert(rowMatched, recValues, recAttrs);
                            } else if (accessMode == MODE_UPDATE) {
                                recordCache.update(rowMatched, recValues, recAttrs);
                              } else if (accessMode == MODE_DELETE) {
                                recordCache.remove(rowMatched);
                            }
                        }
                    }
                    // Changes are applied to the sheet only after every input record has been
                    // staged, so matching always runs against the cached layout.
                    recordCache.flushToWorkSheet(this, accessMode);
                }
            }
        }

        try {
            // The file is saved only when UpdateFile is true and a path is set, but the bytes are
            // returned in every case for the output connector.
            byte[] outputBytes = workBook.close(_filePath, _updateFile.booleanValue() && _filePath != null, true);
            if (_updateFile.booleanValue() && _filePath != null && _scenarioMode != SCENARIO_NONE)
                _scenarioStream.println("close workbook " + _filePath);
            return outputBytes;
        } catch (IOException e) {
            throw new FlowException(e);
        }
    }

    /**
     * Writes each field to its column at the record row plus the field's row offset. attrs is
     * indexed like the fields; readRecord sizes it to the field count, leaving null where a field
     * has no attribute columns.
     */
    private void writeRecord(ExcelRecordMapping erm, ExcelWorksheet sheet, int row, Value[] values, ExcelCellAttributes[] attrs) throws FlowException {
        
        StringBuilder addr = new StringBuilder();
        for (int i = 0; i < erm.getFieldCount(); i++) {
            ExcelFieldMapping cm = erm.getFieldMapping(i);
            addr.setLength(0);
            addr.append(cm.getColumn()).append(row + cm.getRow());
            ExcelCellAttributes attr = cm.getAttrCount() > 0 ? attrs[i] : (attrs[i] == null ? null : attrs[i]);
            if (attr != null && cm.getRow() > 0)    //罫線は一番上段にしか付けない
                attr.clearBorder();
            writeCellValue(sheet, addr.toString(), values[i], attr);
        }
    }

    /**
     * Formats a value for the scenario log and error messages. Strings are quoted, whole integer
     * or decimal values are printed without a fraction, datetimes become Excel serial day numbers,
     * and doubles print as they are. Null and unhandled types give "null".
     */
    private String valueToString(Value value) {
        if (value == null || value.isNull()) {
            return "null";
        }
        Value.Type type = value.getType();
        if (type == Value.TYPE_STRING) {
            return "\"" + value.toString() + "\"";
        } else {
            double d = Double.NaN;
            if (type == Value.TYPE_INTEGER || type == Value.TYPE_DECIMAL) {
                // A value that fits in an int prints as an integer, so 42 gives "42"; otherwise it
                // falls through to the double text.
                double dv = value.longValue();
                int iv = value.intValue();
                if (dv == iv) {
                    return String.valueOf(iv);
                } else {
                    d = dv;
                }
            } else if (type == Value.TYPE_DATETIME) {
                // Milliseconds since the epoch divided by one day give a day count; one day after
                // the epoch becomes 1.0, which the offset turns into 25570.0.
                d = value.dateValue().getTime();
                d /= (1000 * 60 * 60 * 24);
                d += 25569.0; // 1970-01-01 のExcelシリアル値
            } else if (type == Value.TYPE_DOUBLE) {
                d = value.doubleValue();
            }
            if (!Double.isNaN(d)) {
                return String.valueOf(d);
            }
        }
        return "null";
    }

    /**
     * Logs the write with any formatting when scenario logging is on, and in SCENARIO_ONLY returns
     * before touching the sheet. Otherwise it converts the Value through CellUtil with the
     * null-handling flag and sets the cell, wrapping any exception in M_FAIL_TO_WRITE_CELL with
     * the address, value text and cause.
     */
    private void writeCellValue(ExcelWorksheet sheet, String address, Value value, ExcelCellAttributes attr) throws FlowException {
        
        if (_scenarioMode != SCENARIO_NONE) {
            _scenarioStream.print("write cell " + sheet.getSheetName() + "!" + address + " as " + valueToString(value));
            if (attr != null && attr.hasAttributes()) {
                _scenarioStream.print(" with format ");
                if (attr.hasBackgroundColor())
                    _scenarioStream.print("background " + attr.getBackgroundColor().getName());
                if (attr.hasForegroundColor())
                    _scenarioStream.print("foreground " + attr.getForegroundColor().getName());
                if (attr.hasFontName())
                    _scenarioStream.print("font " + attr.getFontName());
                if (attr.hasFontSize())
                    _scenarioStream.print("font " + attr.getFontSize());
                if (attr.hasFontStyle()) {
                    _scenarioStream.print("style " + attr.getFontStyle());
                }
                if (attr.hasStruckOut()) {
                    _scenarioStream.print("struckOut" + attr.getStruckOut());
                }
                if (attr.hasUnderlineStyle()) {
                    _scenarioStream.print("underlineStyle " + attr.getUnderlineStyle());
                }
                if (attr.hasFormatPattern())
                    _scenarioStream.print("format " + attr.getFormatPattern());
                if (attr.hasComment())
                    _scenarioStream.print("comment " + attr.getComment());
                if (attr.hasHyperlink())
                    _scenarioStream.print("hyperlink "+ attr.getHyperlink());
                if (attr.hasFormula()) {
                    _scenarioStream.print("formula "+ attr.getFormula());
                }
            }
            _scenarioStream.println();
            if (_scenarioMode == SCENARIO_ONLY) {
                return;
            }
        }

        // Null values are converted according to _convertNullToZero, which execute sets from the
        // ConvertNull property.
        Object cellValue = CellUtil.valueToObject(value, _convertNullToZero, _calendar, _excelUtil);
        try {
            sheet.setValue(address, cellValue, attr);
        } catch (Exception e) {
            if (_scenarioMode != SCENARIO_NONE)
                e.printStackTrace();
            FlowException fe = new FlowException(getMessage(M_FAIL_TO_WRITE_CELL, address + ',' + valueToString(value) + ',' + e.toString()));
            fe.setOriginalException(e);
            throw fe;
        }
    }

    /**
     * Copies each field cell of the record at row to the same column at rowDest. A null or empty
     * source clears the destination instead, and the copy passes no attributes. The source cells
     * are left in place; a later move or clear overwrites them.
     */
    private void moveRecord(ExcelRecordMapping erm, ExcelWorksheet sheet, int row, int rowDest) throws FlowException {

        StringBuilder addrSrc = new StringBuilder();
        StringBuilder addrDest = new StringBuilder();
        for (int i = 0; i < erm.getFieldCount(); i++) {
            ExcelFieldMapping cm = erm.getFieldMapping(i);
            addrSrc.setLength(0);
            addrSrc.append(cm.getColumn()).append(row + cm.getRow());
            addrDest.setLength(0);
            addrDest.append(cm.getColumn()).append(rowDest + cm.getRow());
            if (_scenarioMode != SCENARIO_NONE) {
                _scenarioStream.println("move cell " + sheet.getSheetName() + "!" + addrSrc + " to " + addrDest);
                if (_scenarioMode == SCENARIO_ONLY) {
                    continue;
                }
            }
            try {
                Object value = sheet.getValue(addrSrc.toString());
                if (value == null || (value instanceof String && ((String)value).length() == 0))
                    sheet.clearValue(addrDest.toString());
                else
                    sheet.setValue(addrDest.toString(), value, null);
            } catch (Exception e) {
                if (_scenarioMode != SCENARIO_NONE)
                    e.printStackTrace();
                FlowException fe = new FlowException(getMessage(M_FAIL_TO_MOVE_CELL, addrSrc.toString() + ',' + addrDest + ',' + e.toString()));
                fe.setOriginalException(e);
                throw fe;
            }
        }
    }

    /**
     * Clears every field cell of the record starting at row, including the cells on its row
     * offsets; in SCENARIO_ONLY it only logs.
     */
    private void deleteRecord(ExcelRecordMapping erm, ExcelWorksheet sheet, int row) throws FlowException {

        StringBuilder addr = new StringBuilder();
        for (int i = 0; i < erm.getFieldCount(); i++) {
            ExcelFieldMapping cm = erm.getFieldMapping(i);
            addr.setLength(0);
            addr.append(cm.getColumn()).append(row + cm.getRow());
            if (_scenarioMode != SCENARIO_NONE) {
                _scenarioStream.println("remove cell " + sheet.getSheetName() + "!" + addr);
                if (_scenarioMode == SCENARIO_ONLY) {
                    continue;
                }
            }
            try {
                sheet.clearValue(addr.toString());
            } catch (Exception e) {
                if (_scenarioMode != SCENARIO_NONE)
                    e.printStackTrace();
                FlowException fe = new FlowException(getMessage(M_FAIL_TO_REMOVE_CELL, addr.toString() + ',' + e.toString()));
                fe.setOriginalException(e);
                throw fe;
            }
        }
    }

    /**
     * Maps the Mode string to a MODE_ constant by exact, case-sensitive comparison.
     */
    private int getAccessMode() throws PropertyException {
        String strMode = _outputMode.strValue();
        if (S_MODE_OVERRIDE.equals(strMode))
            return MODE_OVERRIDE;
        else if (S_MODE_OVERRIDE_NON_CLEAR.equals(strMode))
            return MODE_OVERRIDE_NON_CLEAR;
        else if (S_MODE_APPEND.equals(strMode))
            return MODE_APPEND;
        else if (S_MODE_INSERT.equals(strMode))
            return MODE_INSERT;
        else if (S_MODE_UPDATE.equals(strMode))
            return MODE_UPDATE;
        else if (S_MODE_DELETE.equals(strMode))
            return MODE_DELETE;
        return -1;
    }

    protected ComponentCompiler getCompiler() {
        return new ExcelMappingCompiler(this, false);
    }

    /**
     * Adds one input sub-connector per record mapping after the first, named by its connector
     * name, and skips names already present so repeated calls do not duplicate them. Record
     * mapping 0 reads from the default connector instead.
     */
    public ComponentEntrance getComponentEntrance() {
        ComponentEntrance entrance = super.getComponentEntrance();
        ExcelMapping mapping = _mappingProperty.getMapping();
        if (mapping == null)
            return entrance;
        for (int i = 1; i < mapping.getRecordCount(); i++) {
            ExcelRecordMapping erm = mapping.getRecordMapping(i);
            String recName = erm.getConnectorName();
            if (entrance.getSubConnector(recName) == null)
                entrance.addSubConnector(recName, new InputConnector(16, true));
        }
        return entrance;
    }

    /**
     * Fails when the selected library is unavailable or does not initialize. It then allocates one
     * record list and one attribute list per record mapping, which readRecord reuses, so the
     * mapping must already be set when init runs.
     */
    public void init(ExecuteContext context) throws FlowException {
        int utilID = getExcelUtilID();
        _excelUtil = ExcelUtilProvider.getInstance(utilID);
        if (_excelUtil == null || !_excelUtil.initialize())
            throw new FlowException(getMessage(M_ERROR_IN_EXTERNAL_LIBRARY, "no native excel available"));
        _records = new ArrayList[_mappingProperty.getMapping().getRecordCount()];
        _recordAttrs = new ArrayList[_mappingProperty.getMapping().getRecordCount()];
        for (int i = 0; i < _records.length; i++) {
            _records[i] = new ArrayList();
            _recordAttrs[i] = new ArrayList();
        }
        super.init(context);
    }
    /**
     * Any ExternalLibrary value other than the native and the two light or fast names, including
     * the default, yields 0.
     */
    protected int getExcelUtilID() throws FlowException {
        if(S_LIBRARY_JNI_WRAPPER.equals(_externalLibrary.strValue())) {
            return 1;
        }else if (S_LIBRARY_JEXCEL_API.equals(_externalLibrary.strValue()) || S_LIBRARY_JEXCEL_API2.equals(_externalLibrary.strValue())) {
            return 2;
        }else{
            return 0;
        }
    }

    /**
     * Releases the library obtained in init.
     */
    public void term(ExecuteContext context) {
        _excelUtil.terminate();
    }

    /**
     * Order matters. Inputs are read before the scenario log opens, the log needs a resolved file
     * path, and the output stream is set only after the workbook has been fully written.
     */
    public boolean execute(ExecuteContext ec) throws FlowException {
        _executeContext = ec;
        _scenarioMode = _scenarioModeProperty.booleanValue() ? SCENARIO_OUT : SCENARIO_NONE;
        _filePath = null;
        if (_outputFilePath.getValue() != null && _outputFilePath.strValue().length() != 0)
            _filePath = _homeMode.getFilePath(ec, _outputFilePath.strValue());
        int accessMode = getAccessMode();
        _convertNullToZero = _convertNullMode.strValue().equals(S_CONVERT_NULL_TO_ZERO);
        readRecord(accessMode);
        readCells();
        if (_filePath == null)
            _scenarioMode = SCENARIO_NONE;
        if (_scenarioMode != SCENARIO_NONE) {
            // The log path replaces the text after the last dot with ".sce", so "report.xlsx"
            // gives "report.sce"; a path with no dot just gets ".sce" appended.
            int ext = _filePath.lastIndexOf('.');
            String scenarioPath = (ext == -1 ? _filePath : _filePath.substring(0, ext)) + ".sce";
            try {
                // Opened for appending with auto-flush and UTF-8, so successive runs add to the
                // same log.
                _scenarioStream = new PrintStream(new BufferedOutputStream(new FileOutputStream(scenarioPath, true)), true, "utf-8");
            } catch (Exception e) {
                throw new FlowException(e);
            }
            _scenarioStream.println(_filePath != null ? "open workbook " + _filePath : "create workbook");
        }
        byte[] outputBytes = null;
        // FlowExceptions pass through unchanged; any other exception from the library is wrapped
        // with M_ERROR_IN_EXTERNAL_LIBRARY.
        try {
            outputBytes = writeWorkBook(_filePath, accessMode);
        } catch (FlowException e) {
            throw e;
        } catch (Exception e) {
            FlowException fe = new FlowException(getMessage(M_ERROR_IN_EXTERNAL_LIBRARY, e.toString()));
            fe.setOriginalException(e);
            throw fe;
        }
        if (_scenarioMode != SCENARIO_NONE) {
            _scenarioStream.close();
            _scenarioStream = null;
        }

        StreamFactory factory = getOutputConnector().getStreamFactory();
        // outputBytes may be null when nothing is mapped and no existing file was read; it is
        // passed to the factory as is.
        StreamDataObject outputStream = factory.create(outputBytes);
        getOutputConnector().setStream(outputStream);

        return true;
    }


    public String getComponentName() {
        return COMPONENT_NAME;
    }

    public String getLicenseStr() {
        return ExcelLicenseManager.getLicenseStr();
    }
}
