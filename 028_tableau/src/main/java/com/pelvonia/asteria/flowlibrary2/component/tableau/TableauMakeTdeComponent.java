/*
 * Writes the records of the input stream into a Tableau extract file as rows of one table named
 * DEFAULT_TABLE_NAME, whose columns come from the Fields property, and then passes the stream on.
 * init and doInit resolve the destination file; in append mode they also keep one Extract open
 * across executions. execute re-runs that setup when the FilePath value changed or the append
 * extract was closed. write then opens or reuses the extract and table, and insertData converts
 * each record column by column. The component registers itself as a transaction: commit and
 * rollback close the extract, and rollback outside append mode deletes the files recorded while
 * FileDelete is on.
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
import com.pelvonia.asteria.flowlibrary2.component.tableau.plugin.ReceiverTde;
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
import com.tableausoftware.extract.Extract;
import com.tableausoftware.extract.Row;
import com.tableausoftware.extract.Table;
import com.tableausoftware.extract.TableDefinition;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TableauMakeTdeComponent extends TableauComponentBase implements Transaction {

	private final static String COMPONENT_NAME = "TableauMakeTde";
	
	public final static String DEFAULT_TABLE_NAME = "Extract";
	
	/**
	 * Used by setDuration to split a total number of seconds into days, hours, minutes and
	 * seconds.
	 */
	private final static int SECONDS_OF_MINUTE = 60;
	private final static int SECONDS_OF_HOUR = SECONDS_OF_MINUTE * 60;
	private final static int SECONDS_OF_DAY = SECONDS_OF_HOUR * 24;
	
	/**
	 * The same numbers are given to the two ExceptionProperty fields below and to the matching
	 * "already exists" exceptions thrown in doInit and write.
	 */
	private static final int STATE_FOLDER_ALREADY_EXIST 	= 1;
	private static final int STATE_FILE_ALREADY_EXIST 		= 2;
	
	private static final String ERROR_CODE_REQUIED_PARAMETER_NOT_SPECIFIED= "1";
	private static final String ERROR_CODE_FOLDER_ALREADY_EXIST 		= "2";
	private static final String ERROR_CODE_FAILED_CREATE_FOLDER 		= "3";
	private static final String ERROR_CODE_FAILED_OPEN_FILE 			= "4";
	private static final String ERROR_CODE_FILE_ALREADY_EXIST 			= "5";
	private static final String ERROR_CODE_FAILED_OVERWRITE_FILE 		= "6";
	private static final String ERROR_CODE_FAILED_PARSE_DURATION 		= "7";
	private static final String ERROR_CODE_FAILED_DELETE_FILE 			= "8";
	private static final String ERROR_CODE_FAILED_MAKE_TDE 				= "10";
	
	private static final String PROP_FILE_PATH 					= "FilePath";
	private static final String PROP_HOME_DIRECTORY 			= "HomeDirectory";
	private static final String PROP_ALLOW_ABSOLUTE 			= "AllowAbsolute";
	private static final String PROP_ALLOW_UPDIR 				= "AllowUpDir";
	private static final String PROP_DEFAULT_COLLATION 			= "DefaultCollation";
	private static final String PROP_APPEND_MODE				= "AppendMode";
	private static final String PROP_ALLOW_OVERWRITE			= "AllowOverwrite";
	private static final String PROP_FILE_DELETE 				= "FileDelete";
	public static final String PROP_CATEGORY_FIELDS 			= "Fields";
	private static final String PROP_FOLDER_ALREADY_EXIST_EXCEPTION 	= "FolderAlreadyExistException";
	private static final String PROP_FILE_ALREADY_EXIST_EXCEPTION 	= "FileAlreadyExistException";
	
	public final static String APPEND_MODE_NEW = "new";
	public final static String APPEND_MODE_APPEND = "append";
	
	public final static String PROP_CATEGORY_FIELDS_NAME = "Name";
	public final static String PROP_CATEGORY_FIELDS_TYPE = "Type";
	public final static String PROP_CATEGORY_FIELDS_COLLATION = "Collation";

	private final static String DEFAULT_COLLATION = "";
	
	private StringProperty _propDestFilePath	= new StringProperty(PROP_FILE_PATH, true, true);
	private PathResolverProperty _propHomeMode = new PathResolverProperty(PROP_HOME_DIRECTORY, "Relative");
	private BooleanProperty _propAllowAbsolute = new BooleanProperty(PROP_ALLOW_ABSOLUTE, true, true, true);
	private BooleanProperty _propAllowUpDir = new BooleanProperty(PROP_ALLOW_UPDIR, true, true, true);
	private EnumProperty _propDefaultCollation 	= new EnumProperty(PROP_DEFAULT_COLLATION, true, true, DEFAULT_COLLATION);
	private EnumProperty _propAppendMode 		= new EnumProperty(PROP_APPEND_MODE, true, true, APPEND_MODE_APPEND);
	private BooleanProperty _propAllowOverwrite = new BooleanProperty(PROP_ALLOW_OVERWRITE, true, true, true);
	private BooleanProperty _propFileDelete 	= new BooleanProperty(PROP_FILE_DELETE, true, true, false);
	private FieldsCategoryProperty _propFields	= new FieldsCategoryProperty(PROP_CATEGORY_FIELDS);
	private ExceptionProperty _propFolderAlreadyExistException 	= new ExceptionProperty(PROP_FOLDER_ALREADY_EXIST_EXCEPTION, STATE_FOLDER_ALREADY_EXIST);
	private ExceptionProperty _propFileAlreadyExistException 	= new ExceptionProperty(PROP_FILE_ALREADY_EXIST_EXCEPTION, STATE_FILE_ALREADY_EXIST);
	
	/**
	 * Destination resolved by doInit; _saveFilePath holds the FilePath value that doInit used, so
	 * execute can tell when the path changed.
	 */
	private File _dest = null;
	private String _saveFilePath = null;
	
	private List<File> _deleteFiles = null;
	
	/**
	 * Set only in append mode and kept open between executions until doTerm closes it; the table
	 * is cached after the first write to this extract.
	 */
	private Extract _extractForAppend = null;
	private Table _tableForAppend = null;
	
	@Override
	public String getComponentName() {
		return COMPONENT_NAME;
	}

	public TableauMakeTdeComponent() {
		super();
		
		getInputConnector().setAcceptType(16);
		getOutputConnector().setAcceptType(16);
		
		_propDefaultCollation.addEnumeration(DEFAULT_COLLATION);
		// BINARY is left out of the default-collation choices; the empty choice added just before
		// leaves the default collation unset.
		for (Collation collation : Collation.values()) {
			if (collation != Collation.BINARY) {
				_propDefaultCollation.addEnumeration(collation.name());
			}
		}
		
		_propAppendMode.addEnumeration(APPEND_MODE_NEW);
		_propAppendMode.addEnumeration(APPEND_MODE_APPEND);

		this.registerProperty(_propDestFilePath);
		this.registerProperty(_propHomeMode);
		this.registerProperty(_propAllowAbsolute);
		this.registerProperty(_propAllowUpDir);
		this.registerProperty(_propDefaultCollation);
		this.registerProperty(_propAppendMode);
		this.registerProperty(_propAllowOverwrite);
		this.registerProperty(_propFileDelete);
		this.registerProperty(_propFields);
		this.registerProperty(_propFolderAlreadyExistException);
		this.registerProperty(_propFileAlreadyExistException);
		
	}

	@Override
	public void init(ExecuteContext context) throws FlowException {
		super.init(context);
		
		// The allow flags are copied into the resolver before doInit, so the path resolution in
		// doInit applies them.
		_propHomeMode.setAllowAbsolute(_propAllowAbsolute.booleanValue());
		_propHomeMode.setAllowUpDir(_propAllowUpDir.booleanValue());

		doInit(context);
	}
		
	private void doInit(ExecuteContext context) throws FlowException {
		
		// getPropertyValue rejects a missing or empty required value with error code 1.
		_saveFilePath = getPropertyValue(_propDestFilePath).strValue();
		
		_dest = FileOperationComponent.getFile(this, context, _propHomeMode, _propDestFilePath.strValue());

		// A folder at the destination path is an error; an existing file is handled later by
		// write.
		if (_dest.isDirectory()) {
			throw new ComponentExceptionByMessageCode(this, ERROR_CODE_FOLDER_ALREADY_EXIST, getFullPath(_dest), STATE_FOLDER_ALREADY_EXIST);
		}
		
		if (isAppend()) {
			// Closes any extract from an earlier destination before opening the new one. The
			// cached table belonged to that extract, so it is dropped too.
			if (_extractForAppend != null) {
				_extractForAppend.close();
			}
			_tableForAppend = null;
			_extractForAppend = open(_dest);
		}

		// The list collects every destination the component may write while FileDelete is on,
		// without duplicates. It survives doTerm, so rollback can still delete the files.
		if (_propFileDelete.booleanValue()) {
			if (_deleteFiles == null) {
				_deleteFiles = new ArrayList<File>();
			}
			// An already existing file is recorded only when AllowOverwrite is true. For example,
			// an existing file with AllowOverwrite false is not added here.
			if (!_deleteFiles.contains(_dest) && (!_dest.exists() || _propAllowOverwrite.booleanValue())) {
				_deleteFiles.add(_dest);
			}
		}
		
	}
		
	/**
	 * Creates any missing parent folders, then opens an Extract on the canonical destination path;
	 * each failure becomes a component exception with its own error code.
	 */
	private Extract open(File file) throws FlowException {
		File parent = file.getParentFile();
		try {
			Files.createDirectories(parent.toPath());
		}
		catch (IOException e) {
			ComponentException ce = new ComponentExceptionByMessageCode(this, ERROR_CODE_FAILED_CREATE_FOLDER);
			ce.setOriginalException(e);
			throw ce;
		}
		
		Extract extract = null;
		try {
			extract = new Extract(getFullPath(_dest));
		}
		catch (TableauException e) {
			ComponentException ce = new ComponentExceptionByMessageCode(this, ERROR_CODE_FAILED_OPEN_FILE);
			ce.setOriginalException(e);
			throw ce;
		}
		
		return extract;
	}

	@Override
	public void term(ExecuteContext context) {
		doTerm(context);
		_deleteFiles = null;
	}
	
	/**
	 * Clearing _saveFilePath makes the next execute see a changed path and run doInit again.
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
		
		// Registering here lets the context call commit or rollback for the work done by this
		// execution.
		context.addTransaction(this);
		
		boolean bInit = false;
		// After doTerm has set _saveFilePath to null, any path counts as changed.
		if (!_propDestFilePath.strValue().equals(_saveFilePath)) {
			bInit = true;
		}
		// Reopens the append extract after commit or rollback has closed it.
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
	
	/**
	 * Append mode reuses the open extract and table. Otherwise an existing file is deleted when
	 * AllowOverwrite is true (or refused), and a fresh extract is opened and then closed once this
	 * execution ends.
	 */
	private void write(ExecuteContext context) throws FlowException {
		
		Extract extract = null;
		Table table = null;
		try {
			if (_extractForAppend != null) {
				extract = _extractForAppend;
			}
			else {
				if (_dest.exists()) {
					if (_propAllowOverwrite.booleanValue()) {
						deleteFile(_dest, ERROR_CODE_FAILED_OVERWRITE_FILE);
					}
					else {
						throw new ComponentExceptionByMessageCode(this, ERROR_CODE_FILE_ALREADY_EXIST, getFullPath(_dest), STATE_FILE_ALREADY_EXIST);
					}
				}
				extract = open(_dest);
			}
			
			if (_tableForAppend != null) {
				table = _tableForAppend;
			}
			else if (!extract.hasTable(DEFAULT_TABLE_NAME)) {
				TableDefinition tableDef = makeTableDefinition();
				table = extract.addTable(DEFAULT_TABLE_NAME, tableDef);
			} else {
				table = extract.openTable(DEFAULT_TABLE_NAME);
			}
			
			insertData(context, table);
			
		}
		catch (TableauException e) {
			ComponentException ce = new ComponentExceptionByMessageCode(this, ERROR_CODE_FAILED_MAKE_TDE, getFullPath(_dest));
			ce.setOriginalException(e);
			throw ce;
		}
		finally {
			// In append mode the extract stays open, and the table is cached even when the insert
			// failed.
			if (_extractForAppend == null) {
				if (extract != null) {
					extract.close();
				}
			}
			else {
				_tableForAppend = table;
			}
		}
		
	}
	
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
		
		// In append mode rollback deletes nothing, so rows already written stay in the file.
		if (!isAppend()) {
			if (_deleteFiles != null) {
				for (File file : _deleteFiles) {
					deleteFile(file, ERROR_CODE_FAILED_DELETE_FILE);
				}
				_deleteFiles.clear();
			}
		}
	}
	
	private Value getPropertyValue(ValueProperty property) throws ComponentExceptionByMessageCode {
		Value value = property.getValue();
		// A required value counts as missing when it is null or its string form is empty.
		if (property.isRequired() && (value.isNull() || value.strValue().isEmpty())) {
			throw new ComponentExceptionByMessageCode(this, ERROR_CODE_REQUIED_PARAMETER_NOT_SPECIFIED, property.getName());
		}
		return value;
	}

	private void deleteFile(File file, String errorMessageKey) throws ComponentException {
		try {
			Files.delete(file.toPath());
		}
		catch (IOException e) {
			ComponentException ce = new ComponentExceptionByMessageCode(this, errorMessageKey, getFullPath(file));
			ce.setOriginalException(e);
			throw ce;
		}
	}
	
	private String getFullPath(File file) {
		try {
			// Falls back to the absolute path when canonical resolution fails, so messages and
			// open always receive a path string.
			return file.getCanonicalPath();
		} catch (IOException e) {
			return file.getAbsolutePath();
		}
	}

	private boolean isAppend() throws PropertyException {
		// Any value other than "append", including "new", selects new-file mode.
		return _propAppendMode.strValue().equals(APPEND_MODE_APPEND);
	}
	
	/**
	 * Field type and collation names must match the Tableau enum constant names exactly, since
	 * valueOf throws IllegalArgumentException for any other name. Columns follow the order of the
	 * Fields list.
	 */
	private TableDefinition makeTableDefinition() throws TableauException, FlowException {
		TableDefinition tableDef = new TableDefinition();
		
		String strCollation = _propDefaultCollation.strValue();
		if (!StringUtil.isEmpty(strCollation)) {
			// The default collation applies to columns that do not name their own collation.
			tableDef.setDefaultCollation(Collation.valueOf(strCollation));
		}
		
		for (CategoryField field : _propFields.getFields()) {
			if (!StringUtil.isEmpty(field.getCollation())) {
				tableDef.addColumnWithCollation(field.getName(), Type.valueOf(field.getType()), Collation.valueOf(field.getCollation()));
			}
			else {
				tableDef.addColumn(field.getName(), Type.valueOf(field.getType()));
			}
		}
		
		return tableDef;
	}
	
	private void insertData(ExecuteContext context, Table table) throws TableauException, FlowException {
		// One Row is reused for every record. Each column is overwritten or set to null per
		// record, so no value carries over from the previous record.
		Record inputRecord = getInputConnector().getStream().getRecord();
		try {
			TableDefinition tableDef = table.getTableDefinition();
			Row row = new Row(tableDef);
			int numColumns = tableDef.getColumnCount();
			while (inputRecord != null) {
				for (int i = 0; i < numColumns; i ++) {
					setRowData(tableDef, inputRecord, i, row);
				}
				table.insert(row);
				
				inputRecord = inputRecord.nextRecord();
				
				// Reports progress once per inserted record.
				context.notifyRunning();
			}
		}
		finally {
			// inputRecord is non-null here only when the loop ended early through an exception, so
			// the resources of the unfinished record are released.
			if (inputRecord != null) {
				inputRecord.closeResources();
			}
		}
	}
	
	private void setRowData(TableDefinition tableDef, Record inputRecord, int columnIndex, Row row) throws TableauException, StreamException, ComponentException {
		// Record value i is written to table column i, so the input field order must match the
		// table's column order.
		Value value = inputRecord.getValue(columnIndex);
		if (value.isNull()) {
			row.setNull(columnIndex);
			return;
		}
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
		case DATE: {
			Calendar cal = Calendar.getInstance();
			cal.setTime(value.dateValue());
			// Calendar months start at 0, so January (0) is written as 1.
			row.setDate(columnIndex, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
			break;
		}
		case DATETIME: {
			Calendar cal = Calendar.getInstance();
			cal.setTime(value.dateValue());
			// The fraction is in 1/10000-second units; 123 ms becomes 1230.
			row.setDateTime(columnIndex, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), 
									cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), millisecond2Fraction(cal.get(Calendar.MILLISECOND)));
			break;
		}
		case DURATION:
			setDuration(columnIndex, row, value.strValue());
			break;
		case SPATIAL:
			row.setSpatial(columnIndex, value.strValue());
			break;
		// Any other column type falls back to the value's string form.
		default:
			row.setString(columnIndex, value.strValue());
		}
	}
	
	private void setDuration(int columnIndex, Row row, String text) throws TableauException, ComponentException {
		Duration duration = null;
		try {
			// The text must be an ISO-8601 duration. Example: "P1DT2H3M4.5S" gives 93784 seconds,
			// which splits into 1 day, 2 hours, 3 minutes and 4 seconds, and 500000000 nanos
			// become 5000.
			duration = Duration.parse(text);
		}
		catch (DateTimeParseException e) {
			ComponentException ce = new ComponentExceptionByMessageCode(this, ERROR_CODE_FAILED_PARSE_DURATION, text);
			ce.setOriginalException(e);
			throw ce;
		}
		
		long totalSeconds = duration.getSeconds();
		
		// The day count is cast to int after the division, so only the day part needs to fit in an
		// int.
		int day = (int)(totalSeconds / SECONDS_OF_DAY);
		int remainderOfDay = (int)(totalSeconds % SECONDS_OF_DAY);
		
		int hour = remainderOfDay / SECONDS_OF_HOUR;
		int remainderOfHour = remainderOfDay % SECONDS_OF_HOUR;
		
		int minute = remainderOfHour / SECONDS_OF_MINUTE;
		int second = remainderOfHour % SECONDS_OF_MINUTE;

		row.setDuration(columnIndex, day, hour, minute, second, nano2Fraction(duration.getNano()));
	}
	
	// Converts nanoseconds to 1/10000-second units, rounding half up.
	private int nano2Fraction(int nano) {
		int digit5 = 100000;
		int digit4 = nano / digit5;
		int beforeFourDigits = nano % digit5;
		// Example: 123450000 nanos gives 1234 with remainder 50000, which reaches the half, so the
		// result is 1235.
		if (beforeFourDigits >= (digit5 / 2)) {
			digit4++;
		}
		
		return digit4;
	}
	
	/**
	 * One millisecond is ten 1/10000-second units; no rounding is needed.
	 */
	private int millisecond2Fraction(int millisecond) {
		int digit3 = 10;
		return millisecond * digit3;
	}

	/**
	 * Hands a test-time plugin request to a ReceiverTde built on the test context and returns its
	 * response.
	 */
	public PluginResponse pluginCall(TestContext context, PluginRequest request) throws FlowException {
		return new ReceiverTde(context).receive(request , ReceiverTde.class);
	}
	
}
