/*
 * Writes every record of the component's input stream as a row into the table "Extract" of a
 * Tableau Hyper extract file, then passes the stream on unchanged. doInit resolves the destination
 * and, in append mode, opens one Extract that stays open across executions. Otherwise each write
 * starts a fresh file, removing an existing one only when overwrite is allowed, and closes it
 * afterwards. When no "Extract" table exists, its columns come from the Fields category. The
 * component registers itself as a transaction: commit and rollback both close the cached extract,
 * and rollback in new mode also deletes the files recorded for deletion.
 */
package com.pelvonia.asteria.flowlibrary2.component.tableau;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.TestContext;
import com.pelvonia.asteria.flowengine2.execute.Transaction;
import com.pelvonia.asteria.flowengine2.interfaces.PluginRequest;
import com.pelvonia.asteria.flowengine2.interfaces.PluginResponse;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.file.FileOperationComponent;
import com.pelvonia.asteria.flowlibrary2.component.tableau.plugin.ReceiverHyper;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.PathResolverProperty;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.property.ValueProperty;
import com.pelvonia.asteria.flowlibrary2.stream.Record;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.value.Value;
import com.tableausoftware.TableauException;
import com.tableausoftware.common.Collation;
import com.tableausoftware.common.Type;
import com.tableausoftware.hyperextract.Extract;
import com.tableausoftware.hyperextract.Row;
import com.tableausoftware.hyperextract.Table;
import com.tableausoftware.hyperextract.TableDefinition;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Hyperを生成するコンポーネント<br>
 *
 */
public class TableauMakeHyperComponent extends TableauComponentBase implements Transaction {
    private static final String COMPONENT_NAME = "TableauMakeHyper";

    /** デフォルトテーブル名 */
    public static final String DEFAULT_TABLE_NAME = "Extract";
    /**
     * Used only by setDuration to split a total number of seconds into days, hours, minutes and
     * seconds.
     */
    private static final int SECONDS_OF_MINUTE = 60;
    private static final int SECONDS_OF_HOUR = SECONDS_OF_MINUTE * 60;
    private static final int SECONDS_OF_DAY = SECONDS_OF_HOUR * 24;

    /**
     * State codes passed with the matching exceptions and bound to the two ExceptionProperty
     * entries below.
     */
    private static final int STATE_FOLDER_ALREADY_EXIST = 1;
    private static final int STATE_FILE_ALREADY_EXIST = 2;

    /**
     * Message codes given to ComponentExceptionByMessageCode; code "10" wraps every
     * TableauException raised while writing.
     */
    private static final String ERROR_CODE_REQUIED_PARAMETER_NOT_SPECIFIED = "1";
    private static final String ERROR_CODE_FOLDER_ALREADY_EXIST = "2";
    private static final String ERROR_CODE_FAILED_CREATE_FOLDER = "3";
    private static final String ERROR_CODE_FAILED_OPEN_FILE = "4";
    private static final String ERROR_CODE_FILE_ALREADY_EXIST = "5";
    private static final String ERROR_CODE_FAILED_OVERWRITE_FILE = "6";
    private static final String ERROR_CODE_FAILED_PARSE_DURATION = "7";
    private static final String ERROR_CODE_FAILED_DELETE_FILE = "8";
    private static final String ERROR_CODE_FAILED_MAKE_TDE = "10";

    private static final String PROP_FILE_PATH = "FilePath";
    private static final String PROP_HOME_DIRECTORY = "HomeDirectory";
    private static final String PROP_ALLOW_ABSOLUTE = "AllowAbsolute";
    private static final String PROP_ALLOW_UPDIR = "AllowUpDir";
    private static final String PROP_DEFAULT_COLLATION = "DefaultCollation";
    private static final String PROP_APPEND_MODE = "AppendMode";
    private static final String PROP_ALLOW_OVERWRITE = "AllowOverwrite";
    private static final String PROP_FILE_DELETE = "FileDelete";
    /**
     * フィールド設定カテゴリの識別子<br>
     *
     * <ul>
     * <li>値: {@value} </li>
     * </ul>
     */
    public static final String PROP_CATEGORY_FIELDS = "Fields";

    private static final String PROP_FOLDER_ALREADY_EXIST_EXCEPTION = "FolderAlreadyExistException";
    private static final String PROP_FILE_ALREADY_EXIST_EXCEPTION = "FileAlreadyExistException";

    /**
     * {@value #PROP_APPEND_MODE}プロパティの「新規ファイル」を表す値
     */
    static public final String APPEND_MODE_NEW = "new";
    /**
     * {@value #PROP_APPEND_MODE}プロパティの「ファイルに追加」を表す値
     */
    static public final String APPEND_MODE_APPEND = "append";

    /**
     * {@value #PROP_CATEGORY_FIELDS}カテゴリのフィールド名を表す識別子
     */
    public static final String PROP_CATEGORY_FIELDS_NAME = "Name";
    /**
     * The type values of this category are passed to Type.valueOf in makeTableDefinition, so they
     * must be names of Tableau Type constants.
     */
    public static final String PROP_CATEGORY_FIELDS_TYPE = "Type";
    /**
     * {@value #PROP_CATEGORY_FIELDS}カテゴリのフィールドコレーションを表す識別子
     */
    public static final String PROP_CATEGORY_FIELDS_COLLATION = "Collation";

    /**
     * The empty value means no default collation is set on a new table definition.
     */
    private static final String DEFAULT_COLLATION = "";

    private StringProperty _propDestFilePath = new StringProperty(PROP_FILE_PATH, true, true);
    private PathResolverProperty _propHomeMode = new PathResolverProperty(
            PROP_HOME_DIRECTORY, "Relative");
    private BooleanProperty _propAllowAbsolute = new BooleanProperty(
            PROP_ALLOW_ABSOLUTE, true, true, true);
    private BooleanProperty _propAllowUpDir = new BooleanProperty(
            PROP_ALLOW_UPDIR, true, true, true);
    private EnumProperty _propDefaultCollation = new EnumProperty(
            PROP_DEFAULT_COLLATION, true, true, DEFAULT_COLLATION);
    private EnumProperty _propAppendMode = new EnumProperty(
            PROP_APPEND_MODE, true, true, APPEND_MODE_APPEND);
    private BooleanProperty _propAllowOverwrite = new BooleanProperty(
            PROP_ALLOW_OVERWRITE, true, true, true);
    private BooleanProperty _propFileDelete = new BooleanProperty(
            PROP_FILE_DELETE, true, true, false);
    private FieldsCategoryProperty _propFields = new FieldsCategoryProperty(PROP_CATEGORY_FIELDS);

    private ExceptionProperty _propFolderAlreadyExistException = new ExceptionProperty(
            PROP_FOLDER_ALREADY_EXIST_EXCEPTION, STATE_FOLDER_ALREADY_EXIST);
    private ExceptionProperty _propFileAlreadyExistException = new ExceptionProperty(
            PROP_FILE_ALREADY_EXIST_EXCEPTION, STATE_FILE_ALREADY_EXIST);


    /**
     * The resolved destination, rebuilt by doInit and cleared by doTerm.
     */
    private File _dest = null;
    /**
     * The path text from the last doInit; execute compares it with the property to decide whether
     * to initialise again.
     */
    private String _saveFilePath = null;
    /**
     * Files this transaction may have created, deleted by rollback in new mode; filled only when
     * FileDelete is true.
     */
    private List<File> _deleteFiles = null;
    /**
     * Set only in append mode; it stays open from doInit until commit, rollback or term.
     */
    private Extract _extractForAppend = null;
    /**
     * Table of the cached extract, stored after the first write so later executions skip the table
     * lookup.
     */
    private Table _tableForAppend = null;

    @Override
    public String getComponentName() {
        return COMPONENT_NAME;
    }

    public TableauMakeHyperComponent() {
        getInputConnector().setAcceptType(16);
        getOutputConnector().setAcceptType(16);

        // The empty choice matches DEFAULT_COLLATION and leaves the table's default collation
        // unset.
        _propDefaultCollation.addEnumeration("");
        for (Collation collation : Collation.values()) {
            // BINARY is not offered as a default collation.
            if (collation != Collation.BINARY) {
                _propDefaultCollation.addEnumeration(collation.name());
            }
        }

        _propAppendMode.addEnumeration(APPEND_MODE_NEW);
        _propAppendMode.addEnumeration(APPEND_MODE_APPEND);

        registerProperty(_propDestFilePath);
        registerProperty(_propHomeMode);
        registerProperty(_propAllowAbsolute);
        registerProperty(_propAllowUpDir);
        registerProperty(_propDefaultCollation);
        registerProperty(_propAppendMode);
        registerProperty(_propAllowOverwrite);
        registerProperty(_propFileDelete);
        registerProperty(_propFields);
        registerProperty(_propFolderAlreadyExistException);
        registerProperty(_propFileAlreadyExistException);
    }

    @Override
    public void init(ExecuteContext context) throws FlowException {
        super.init(context);

        // These flags must be set before doInit so that getFile resolves the path with them.
        _propHomeMode.setAllowAbsolute(_propAllowAbsolute.booleanValue());
        _propHomeMode.setAllowUpDir(_propAllowUpDir.booleanValue());

        doInit(context);
    }

    private void doInit(ExecuteContext context) throws FlowException {
        // Throws when the required path is null or empty; the raw text is kept for the change
        // check in execute.
        _saveFilePath = getPropertyValue(_propDestFilePath).strValue();
        _dest = FileOperationComponent.getFile(this, context, _propHomeMode, _propDestFilePath.strValue());
        // An existing directory at the destination is rejected with code 2.
        if (_dest.isDirectory()) {
            throw new ComponentExceptionByMessageCode(this, ERROR_CODE_FOLDER_ALREADY_EXIST, getFullPath(_dest),
                    STATE_FOLDER_ALREADY_EXIST);
        }

        if (isAppend()) {
            // A re-initialisation in append mode closes the old extract first, and its table is
            // dropped because it belongs to that extract.
            if (_extractForAppend != null) {
                _extractForAppend.close();
            }
            _tableForAppend = null;
            _extractForAppend = open(_dest);
        }

        if (_propFileDelete.booleanValue()) {
            if (_deleteFiles == null) {
                _deleteFiles = new ArrayList<File>();
            }
            // The same path can be initialised again when it is re-entered, so it is recorded only
            // once. A file that already exists and may not be overwritten is never written here, so
            // it is not recorded.
            if (!_deleteFiles.contains(_dest) && (_propAllowOverwrite.booleanValue() || !_dest.exists())) {
                _deleteFiles.add(_dest);
            }
        }
    }

    /**
     * Creates any missing parent folders, then opens the extract; failures become codes 3 and 4
     * with the cause attached.
     */
    private Extract open(File file) throws FlowException {
        File parent = file.getParentFile();
        try {
            Files.createDirectories(parent.toPath());
        } catch (IOException e) {
            ComponentException ce = new ComponentExceptionByMessageCode(this, ERROR_CODE_FAILED_CREATE_FOLDER);
            ce.setOriginalException(e);
            throw ce;
        }

        try {
            return new Extract(getFullPath(_dest));
        } catch (TableauException e) {
            ComponentException ce = new ComponentExceptionByMessageCode(this, ERROR_CODE_FAILED_OPEN_FILE);
            ce.setOriginalException(e);
            throw ce;
        }
    }

    /**
     * After term the delete list is dropped, so a later rollback has no recorded files to remove.
     */
    @Override
    public void term(ExecuteContext context) {
        doTerm(context);
        _deleteFiles = null;
    }
    /**
     * Clearing _saveFilePath makes the next execute call doInit again.
     */
    private void doTerm(ExecuteContext context) {
        _dest = null;
        _saveFilePath = null;
        _tableForAppend = null;
        if (_extractForAppend != null) {
            _extractForAppend.close();
            _extractForAppend = null;
        }
    }

    @Override
    public boolean execute(ExecuteContext context) throws FlowException {
        // Registering on each execute lets the engine call commit or rollback for this run.
        context.addTransaction(this);
        boolean bInit = false;

        // After doTerm the saved path is null, so the next run re-initialises.
        if (!_propDestFilePath.strValue().equals(_saveFilePath)) {
            bInit = true;
        }

        // In append mode a commit or rollback closes the extract, so the next run must reopen it.
        if (isAppend() && _extractForAppend == null) {
            bInit = true;
        }

        if (bInit) {
            doInit(context);
        }

        write(context);

        passStream();
        return true;
    }

    private void write(ExecuteContext context) throws FlowException {
        Extract extract = null;
        Table table = null;

        try {
            // Append mode writes into the extract kept open by doInit.
            if (_extractForAppend != null) {
                extract = _extractForAppend;
            } else {
                // In new mode an existing file is refused with code 5 unless overwrite is allowed;
                // otherwise it is deleted, so the new extract starts empty.
                if (_dest.exists()) {
                    if (!_propAllowOverwrite.booleanValue()) {
                        throw new ComponentExceptionByMessageCode(this, ERROR_CODE_FILE_ALREADY_EXIST,
                                getFullPath(_dest), STATE_FILE_ALREADY_EXIST);
                    }

                    deleteFile(_dest, ERROR_CODE_FAILED_OVERWRITE_FILE);
                }

                extract = open(_dest);
            }

            // A table cached by an earlier append is reused; otherwise an existing "Extract" table
            // is opened as is, and its own definition, not the Fields category, decides the
            // columns.
            if (_tableForAppend != null) {
                table = _tableForAppend;
            } else if (!extract.hasTable(DEFAULT_TABLE_NAME)) {
                TableDefinition tableDef = makeTableDefinition();
                table = extract.addTable(DEFAULT_TABLE_NAME, tableDef);
            } else {
                table = extract.openTable(DEFAULT_TABLE_NAME);
            }

            insertData(context, table);

        } catch (TableauException e) {
            ComponentException ce = new ComponentExceptionByMessageCode(this, ERROR_CODE_FAILED_MAKE_TDE,
                    getFullPath(_dest));
            ce.setOriginalException(e);
            throw ce;

        } finally {
            // New mode closes the extract after every write; append mode keeps it open and caches
            // the table, which is still null when the failure came before the table was obtained.
            if (_extractForAppend == null) {
                if (extract != null) {
                    extract.close();
                }
            } else {
                _tableForAppend = table;
            }
        }
    }

    /**
     * Commit closes the extract and forgets the recorded files so that they are kept.
     */
    @Override
    public void commit(ExecuteContext context) throws FlowException {
        doTerm(context);
        if (_deleteFiles != null) {
            _deleteFiles.clear();
        }
    }

    @Override
    public void rollback(ExecuteContext context) throws FlowException {
        doTerm(context);
        // In append mode no recorded file is deleted, since it may hold rows from earlier runs.
        if (!isAppend() && _deleteFiles != null) {
            for (File file : _deleteFiles) {
                deleteFile(file, ERROR_CODE_FAILED_DELETE_FILE);
            }
            _deleteFiles.clear();
        }
    }

    /**
     * A required property whose value is null or an empty string fails with code 1 and the
     * property name.
     */
    private Value getPropertyValue(ValueProperty property) throws ComponentExceptionByMessageCode {
        Value value = property.getValue();
        if (property.isRequired()) {
            if (value.isNull() || value.strValue().isEmpty()) {
                throw new ComponentExceptionByMessageCode(this,
                        ERROR_CODE_REQUIED_PARAMETER_NOT_SPECIFIED, property.getName());
            }
        }

        return value;
    }

    /**
     * Files.delete also throws for a missing file; any IOException is reported with the given
     * message code and the full path.
     */
    private void deleteFile(File file, String errorMessageKey) throws ComponentException {
        try {
            Files.delete(file.toPath());
        } catch (IOException e) {
            ComponentException ce = new ComponentExceptionByMessageCode(this, errorMessageKey, getFullPath(file));
            ce.setOriginalException(e);
            throw ce;
        }
    }

    /**
     * Canonical path for messages, falling back to the absolute path when resolution fails.
     */
    private String getFullPath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }

    /**
     * Any value other than "append" is treated as new mode.
     */
    private boolean isAppend() throws PropertyException {
        return (_propAppendMode.strValue().equals(APPEND_MODE_APPEND));
    }

    /**
     * Columns are added in the order of the Fields category, and insertData maps record value i to
     * column i. Unknown type or collation names make valueOf throw IllegalArgumentException.
     */
    private TableDefinition makeTableDefinition() throws TableauException, FlowException {
        TableDefinition tableDef = new TableDefinition();
        String strCollation;

        strCollation = _propDefaultCollation.strValue();
        if (!StringUtil.isEmpty(strCollation)) {
            tableDef.setDefaultCollation(Collation.valueOf(strCollation));
        }

        for (CategoryField field : _propFields.getFields()) {
            if (!StringUtil.isEmpty(field.getCollation())) {
                tableDef.addColumnWithCollation(field.getName(), Type.valueOf(field.getType()), Collation.valueOf(field.getCollation()));
            } else {
                tableDef.addColumn(field.getName(), Type.valueOf(field.getType()));
            }
        }

        return tableDef;
    }

    private void insertData(ExecuteContext context, Table table) throws TableauException, FlowException {
        // Starts at the first record of the input stream; one Row object is reused because every
        // column is set again for each record.
        Record inputRecord = getInputConnector().getStream().getRecord();
        try {
            TableDefinition tableDef = table.getTableDefinition();
            Row row = new Row(tableDef);
            int numColumns = tableDef.getColumnCount();

            // The loop ends when nextRecord returns null; if an exception stops it early, the
            // finally block closes the current record's resources.
            while(inputRecord != null) {
                for (int i = 0; i < numColumns; ++i) {
                    setRowData(tableDef, inputRecord, i, row);
                }
                table.insert(row);
                inputRecord = inputRecord.nextRecord();
                // Reports progress to the context after each inserted row.
                context.notifyRunning();
            }
        } finally {
            if (inputRecord != null) {
                inputRecord.closeResources();
            }
        }
    }

    private void setRowData(TableDefinition tableDef, Record inputRecord, int columnIndex, Row row)
            throws TableauException, StreamException, ComponentException {
        Value value = inputRecord.getValue(columnIndex);
        // A null value becomes a null cell whatever the column type.
        if (value.isNull()) {
            row.setNull(columnIndex);
        } else {
            Type type = tableDef.getColumnType(columnIndex);
            switch (type) {
            case BOOLEAN:
                row.setBoolean(columnIndex, value.booleanValue());
                break;
            case INTEGER:
                row.setLongInteger(columnIndex, value.longValue());
                break;
            case DOUBLE:
                row.setDouble(columnIndex, value.doubleValue());
                break;
            case CHAR_STRING:
                row.setCharString(columnIndex, value.strValue());
                break;
            case UNICODE_STRING:
                row.setString(columnIndex, value.strValue());
                break;
            case DATE:
                {
                    // Calendar.getInstance uses the default time zone, and Calendar months count
                    // from zero, so January (0) is written as month 1.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(value.dateValue());
                    row.setDate(columnIndex,
                            cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
                }
                break;
            case DATETIME:
                {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(value.dateValue());
                    // The milliseconds become ten-thousandths of a second: 250 ms is written as
                    // 2500.
                    row.setDateTime(columnIndex,
                            cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
                            cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
                            cal.get(Calendar.SECOND), millisecond2Fraction(cal.get(Calendar.MILLISECOND)));
                }
                break;
            case DURATION:
                // The text must be an ISO-8601 duration such as "PT1H30M"; setDuration splits it
                // into fields.
                setDuration(columnIndex, row, value.strValue());
                break;
            case SPATIAL:
                row.setSpatial(columnIndex, value.strValue());
                break;
            // Any other column type is written as a Unicode string.
            default:
                row.setString(columnIndex, value.strValue());
                break;
            }
        }
    }

    /**
     * Example: "PT26H3M4.5S" is 93784 seconds, giving 1 day, 7384 seconds left, 2 hours, 184 left,
     * 3 minutes and 4 seconds. Its 500000000 ns become a fraction of 5000. Text that does not
     * parse fails with code 7.
     */
    private void setDuration(int columnIndex, Row row, String text) throws TableauException, ComponentException {
        Duration duration = null;
        try {
            duration = Duration.parse(text);
        } catch(DateTimeParseException e) {
            ComponentException ce = new ComponentExceptionByMessageCode(this,
                    ERROR_CODE_FAILED_PARSE_DURATION, text);
            ce.setOriginalException(e);
            throw ce;
        }

        long totalSeconds = duration.getSeconds();
        int day = (int)(totalSeconds / SECONDS_OF_DAY);
        int remainderOfDay = (int)(totalSeconds % SECONDS_OF_DAY);
        int hour = remainderOfDay / SECONDS_OF_HOUR;
        int remainderOfHour = remainderOfDay % SECONDS_OF_HOUR;
        int minute = remainderOfHour / SECONDS_OF_MINUTE;
        int second = remainderOfHour % SECONDS_OF_MINUTE;

        row.setDuration(columnIndex, day, hour, minute, second, nano2Fraction(duration.getNano()));
    }

    // Converts nanoseconds to 1/10000-second units, rounding half up
    private int nano2Fraction(int nano) {
        int divisor = 100000;
        int quotient = nano / 100000;
        int remainder = nano % 100000;

        // Example: 123456789 ns gives quotient 1234 and remainder 56789, which is at least 50000,
        // so the result is 1235.
        if (remainder >= (100000 / 2)) {
            quotient++;
        }

        return quotient;
    }

    /**
     * Converts milliseconds to ten-thousandths of a second: 123 ms becomes 1230.
     */
    private int millisecond2Fraction(int millisecond) {
        return (millisecond * 10);
    }

    /**
     * Test-time plugin requests are handled by a ReceiverHyper built on the test context.
     */
    @Override
    public PluginResponse pluginCall(TestContext context, PluginRequest request) throws FlowException {
        return new ReceiverHyper(context).receive(request, ReceiverHyper.class);
    }

}
