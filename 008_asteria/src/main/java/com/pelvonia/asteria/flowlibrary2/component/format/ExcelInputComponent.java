/*
 * Reads a binary Excel workbook from the input stream and turns it into cell variables and record
 * streams, following the component's cell and record mapping. init picks and initializes an
 * ExcelUtil, execute asks readWorkBook to fill _cellValues, _cellAttrs and one row list per record
 * mapping in _records, and writeCellValues then copies the cell values into the Cell property.
 * With looping on, execute emits only the first row of record list 0 and executeLoop emits the
 * rest one per call, tracked by _recordIndex. Otherwise every record list is sent at once, list 0
 * to the default connector and the others to sub connectors named by their mappings. term releases
 * the library that init prepared.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.excel.ExcelCellAttributes;
import com.pelvonia.asteria.excel.ExcelUtil;
import com.pelvonia.asteria.excel.ExcelUtilProvider;
import com.pelvonia.asteria.excel.ExcelWorkbook;
import com.pelvonia.asteria.excel.ExcelWorksheet;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.ComponentCompiler;
import com.pelvonia.asteria.flowengine2.flow.ComponentExit;
import com.pelvonia.asteria.flowengine2.flow.OutputConnector;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.SimpleCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataBinary;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryRecord;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ExcelInputComponent extends SimpleComponent {

	/**
	 * 컴포넌트 이름.
	 */
	public static final String COMPONENT_NAME = "Excel(Input)";

	public String getComponentName() {
		return COMPONENT_NAME;
	}

	/**
	 * 라이센스 키 문자열을 반환한다.
	 */
	public String getLicenseStr() {
		return ExcelLicenseManager.getLicenseStr();
	}

	// message code
	public static final String M_UNKNOWN_CELL = Integer.toString(4);
	public static final String M_FAIL_TO_VALUE_CONVERSION = "200";
	public static final String M_NO_SHEETS = "201";
	public static final String M_ERROR_IN_EXTERNAL_LIBRARY = "209";
	public static final String M_UNSUPPORTED_XLS = "210";
	public static final String M_DUAL_STREAM_UNSUPPORTED = "211";
	public static final String M_SMALL_BLOCK_UNSUPPORTED = "213";

	// library type
	protected static final String S_LIBRARY_EXTEN_XLS = "MultiPlatform";
	/**
	 * getExcelUtilID maps these names to library IDs: NativeExcel gives 1, both
	 * MultiPlatform(Light) and MultiPlatform(Fast) give 2, and any other value, including the
	 * default MultiPlatform, gives 0.
	 */
	protected static final String S_LIBRARY_JNI_WRAPPER = "NativeExcel";
	protected static final String S_LIBRARY_JEXCEL_API = "MultiPlatform(Light)";
	protected static final String S_LIBRARY_JEXCEL_API2 = "MultiPlatform(Fast)";

	// merged cell value
	protected static final String S_MERGED_CELL_PARENT = "parent";
	/**
	 * Only "parent" switches the workbook to take merged-cell values from the parent cell; the
	 * default "original" leaves that off.
	 */
	protected static final String S_MERGED_CELL_ORIGINAL = "original";

	// no sheet exception
	protected static final String S_NO_SHEET_IGNORE = "Continue";
	/**
	 * "Continue" only logs missing sheets as info; any other value, including the default
	 * "Exception", makes execute throw after the output streams are already set.
	 */
	protected static final String S_NO_SHEET_ABORT = "Exception";

	/**
	 * ExternalLibrary에 대한 프로퍼티.
	 */
	protected EnumProperty _externalLibrary;

	private BooleanProperty _loop;
	private BooleanProperty _ignoreBlankRow;
	private StringProperty _inputSheetNameProperty;
	private SimpleCategoryProperty _inputSheetNamesProperty;
	private SimpleCategoryProperty _cellProperty;
	private ExcelMappingProperty _mappingProperty;
	private StringProperty _templateProperty;

	private BooleanProperty _autoCalculation;
	private BooleanProperty _roundUpFormula;
	private EnumProperty _mergedCellValue;
	private EnumProperty _sheetNotExist;

	/**
	 * Shared by getCellValue and valueToString for date conversion.
	 */
	private Calendar _calendar;

	private ExcelUtil _excelUtil;

	private ExecuteContext _executeContext;
	/**
	 * Position in _records[0] of the next row to emit in loop mode; execute and readWorkBook reset
	 * it to 0, and execute sets it to 1 after sending the first row.
	 */
	private int _recordIndex;
	/**
	 * Indexed in parallel with the mapping's cell mappings; an entry stays null when its sheet is
	 * missing.
	 */
	private Value _cellValues[];
	private ExcelCellAttributes _cellAttrs[];
	/**
	 * One row list per record mapping; index 0 feeds the default connector and the others feed
	 * named sub connectors.
	 */
	private List<Value[]> _records[];

	public ExcelInputComponent() {
		super();

		_externalLibrary = new EnumProperty("ExternalLibrary", false, false, S_LIBRARY_EXTEN_XLS);
		_loop = new BooleanProperty("LoopProcess", false, false, true);
		_ignoreBlankRow = new BooleanProperty("IgnoreBlankRow", false, true, false);
		_inputSheetNameProperty = new StringProperty("InputSheetName", false, true, null);
		_inputSheetNamesProperty = new SimpleCategoryProperty("Sheet");
		_cellProperty = new SimpleCategoryProperty("Cell");
		_mappingProperty = new ExcelMappingProperty("EMF");
		_templateProperty = new StringProperty("Template");
		_autoCalculation = new BooleanProperty("AutoCalculation", false, true, false);
		_roundUpFormula = new BooleanProperty("RoundUpFormula", false, true, false);
		_mergedCellValue = new EnumProperty("MergedCellValue", false, false, S_MERGED_CELL_ORIGINAL);
		_sheetNotExist = new EnumProperty("SheetNotExist", false, false, S_NO_SHEET_ABORT);

		_calendar = Calendar.getInstance();

		// The input takes a single binary stream, not a container, and the output carries record
		// data, as the two comments below note.
		getInputConnector().setAcceptContainer(false);
		// binary input
		getInputConnector().setAcceptType(1);

		// record (object) output
		getOutputConnector().setAcceptType(16);

		registProperty(_loop);
		registProperty(_ignoreBlankRow);
		registProperty(_inputSheetNameProperty);
		registProperty(_inputSheetNamesProperty);
		registProperty(_cellProperty);
		registProperty(_mappingProperty);
		registProperty(_templateProperty);

		_externalLibrary.addEnumeration(S_LIBRARY_EXTEN_XLS);
		_externalLibrary.addEnumeration(S_LIBRARY_JNI_WRAPPER);
		_externalLibrary.addEnumeration(S_LIBRARY_JEXCEL_API);
		_externalLibrary.addEnumeration(S_LIBRARY_JEXCEL_API2);
		registProperty(_externalLibrary);

		registProperty(_autoCalculation);
		registProperty(_roundUpFormula);

		_mergedCellValue.addEnumeration(S_MERGED_CELL_PARENT);
		_mergedCellValue.addEnumeration(S_MERGED_CELL_ORIGINAL);
		registProperty(_mergedCellValue);

		_sheetNotExist.addEnumeration(S_NO_SHEET_IGNORE);
		_sheetNotExist.addEnumeration(S_NO_SHEET_ABORT);
		registProperty(_sheetNotExist);
	}

	/**
	 * workbook을 읽어 셀 값과 레코드를 만든다. 존재하지 않는 워크시트 이름은 unknownSheets에 추가한다.
	 */
	private void readWorkBook(byte[] inputBytes, List<String> unknownSheets) throws FlowException {
		// Null or empty input is reported as an unsupported file instead of being passed to the
		// library.
		if (inputBytes == null || inputBytes.length == 0)
			throw new FlowException(getMessage(M_UNSUPPORTED_XLS));

		ExcelMapping mapping = _mappingProperty.getMapping();
		ExcelWorkbook workBook;

		try {
			// Each library-specific failure gets its own message code, with the cause attached as
			// the original exception.
			workBook = _excelUtil.openWorkbook(inputBytes, true);
			if (workBook == null)
				throw new FlowException(getMessage(M_UNSUPPORTED_XLS));
			// Options are applied right after opening, before any cell is read, so every value
			// read below reflects them.
			workBook.setAutoCalculation(_autoCalculation.booleanValue());
			workBook.setRoundUpFormula(_roundUpFormula.booleanValue());
			workBook.setMergedCellValueFromParent(S_MERGED_CELL_PARENT.equals(_mergedCellValue.strValue()));
		} catch (ExcelUtil.DualStreamException e) {
			FlowException fe = new FlowException(getMessage(M_DUAL_STREAM_UNSUPPORTED));
			fe.setOriginalException(e);
			throw fe;
		} catch (ExcelUtil.SmallBlockException e) {
			FlowException fe = new FlowException(getMessage(M_SMALL_BLOCK_UNSUPPORTED));
			fe.setOriginalException(e);
			throw fe;
		} catch (ExcelUtil.UnsupportedExcelFileException e) {
			FlowException fe = new FlowException(getMessage(M_UNSUPPORTED_XLS) + " : "
					+ e.getLocalizedMessage());
			fe.setOriginalException(e);
			throw fe;
		} catch (IOException e) {
			FlowException fe = new FlowException(e);
			fe.setOriginalException(e);
			throw fe;
		}

		_recordIndex = 0;
		// A null or empty InputSheetName counts as unset.
		String inputSheetName = null;
		if (_inputSheetNameProperty.getValue() != null
				&& _inputSheetNameProperty.strValue().length() != 0) {
			inputSheetName = _inputSheetNameProperty.strValue();
		}

		HashMap<String, ExcelWorksheet> mapSheet = new HashMap<String, ExcelWorksheet>();

		// One index covers record mappings first and then cell mappings; with 2 record and 3 cell
		// mappings, i = 0 and 1 are records and i = 2 to 4 are cells 0 to 2.
		for (int i = 0; i < mapping.getRecordCount() + mapping.getCellCount(); i++) {
			ExcelCellMapping cm = i < mapping.getRecordCount() ? (ExcelCellMapping) mapping
					.getRecordMapping(i) : mapping.getCellMapping(i
					- mapping.getRecordCount());
			if (cm == null)
				continue;

			String sheetName = cm.getSheetName();
			// Each mapping sheet name is resolved only once; later mappings reuse the first
			// result.
			if (mapSheet.containsKey(sheetName))
				continue;

			String mappedSheetName;

			// InputSheetName overrides only the first distinct sheet met and is then cleared, so
			// for sheets A then B, A is read from InputSheetName and B goes through the Sheet
			// category.
			if (inputSheetName != null) {
				mappedSheetName = inputSheetName;
				inputSheetName = null;
			} else {
				// The Sheet category maps a mapping sheet name to a real sheet name; a missing,
				// null or empty entry keeps the mapping name.
				Value v = _inputSheetNamesProperty.getValue(sheetName);
				if (v == null || v.isNull() || v.strValue().length() == 0) {
					mappedSheetName = sheetName;
				} else {
					mappedSheetName = v.strValue();
				}
			}

			ExcelWorksheet sheet = workBook.getWorksheet(mappedSheetName);
			// Each missing name is reported once, and null is still stored so that the loops below
			// skip that sheet's mappings without looking it up again.
			if (sheet == null) {
				if (!unknownSheets.contains(mappedSheetName))
					unknownSheets.add(mappedSheetName);
			}
			mapSheet.put(sheetName, sheet);
		}

		_cellValues = new Value[mapping.getCellCount()];
		_cellAttrs = new ExcelCellAttributes[mapping.getCellCount()];
		for (int i = 0; i < mapping.getCellCount(); i++) {
			ExcelCellMapping cm = mapping.getCellMapping(i);
			ExcelWorksheet sheet = mapSheet.get(cm.getSheetName());
			if (sheet != null) {
				_cellValues[i] = getCellValue(sheet, cm.getAddress(), cm.getType());
				// Attributes are fetched only when the mapping asks for some; otherwise the
				// attribute entry stays null.
				if (cm.getAttrMask() != 0) {
					_cellAttrs[i] = sheet.getAttrbutes(cm.getAddress(), cm.getAttrMask());
				}
			}
		}

		// One builder is reused for every cell address in the record loop.
		StringBuilder addr = new StringBuilder();
		for (int ri = 0; ri < mapping.getRecordCount(); ri++) {
			List<Value[]> arrRecValue = _records[ri];
			ExcelRecordMapping erm = mapping.getRecordMapping(ri);
			ExcelWorksheet sheet = mapSheet.get(erm.getSheetName());
			if (sheet == null)
				continue;
			boolean bHasEndCond = false;

			// The row width is the field count plus each field's attribute count; 3 fields where
			// one has 2 attributes give 5 slots.
			int fieldCount = erm.getFieldCount(); // for attrs
			for (int i = 0; i < erm.getFieldCount(); i++) {
				ExcelFieldMapping cm = erm.getFieldMapping(i);
				fieldCount += cm.getAttrCount();
				if (cm.getEndCondition() != null)
					bHasEndCond = true;
			}
			int lastNonBlankRec = -1;
			// Rows are visited from the start row through getNextRow until it yields a negative
			// number.
			for (int row = erm.getStartRow(); row >= 0; row = erm.getNextRow(row)) {
				// bVoid stays true only if every field is null or an empty string; bEnd starts
				// true only when some field has an end condition and is cleared as soon as any
				// such field fails to match.
				boolean bVoid = true;
				boolean bEnd = bHasEndCond;
				Value[] values = new Value[fieldCount];
				for (int i = 0, vi = 0; i < erm.getFieldCount(); i++) {
					ExcelFieldMapping cm = erm.getFieldMapping(i);

					addr.setLength(0);
					// The address is the field's column followed by the current row plus the
					// field's row offset.
					addr.append(cm.getColumn()).append(row + cm.getRow());
					values[vi] = getCellValue(sheet, addr.toString(), cm.getType());
					if (!values[vi].isNull()
							&& (values[vi].getType() != Value.TYPE_STRING || values[vi].strValue()
									.length() != 0)) {
						bVoid = false;
					}

					if (cm.getEndCondition() != null) {
						String strValue = values[vi] != null ? values[vi].strValue() : null;
						// A field matches when its string equals the end condition, or when the
						// condition is empty and the value's string is null.
						if (!cm.getEndCondition().equals(strValue)
								&& !(cm.getEndCondition().length() == 0 && strValue == null)) {
							bEnd = false;
						}
					}
					vi++;

					// Attribute values take the slots right after their field; when the cell has
					// no attributes, null Values fill them so every row keeps the same width.
					if (cm.getAttrCount() > 0) {
						ExcelCellAttributes attr = sheet.getAttrbutes(addr.toString(), cm
								.getAttrMask());
						if (attr == null) {
							for (int j = 0; j < cm.getAttrCount(); j++) {
								values[vi + j] = Value.create(null);
							}
						} else {
							AttrUtil.getCellAttrValues(attr, values, vi);
						}
						vi += cm.getAttrCount();
					}
				}

				// The row that meets the end condition is not added.
				if (bEnd)
					break;
				// Records the index this row takes in the list, since a non-blank row is always
				// added below.
				if (!bVoid)
					lastNonBlankRec = arrRecValue.size();
				if (!bVoid || !_ignoreBlankRow.booleanValue())
					arrRecValue.add(values);
			}

			// Without an end condition, trailing blank rows are trimmed: for [data, blank, data,
			// blank, blank] lastNonBlankRec is 2 and indexes 3 and 4 are removed, while an
			// all-blank list is cleared.
			if (!bHasEndCond) {
				if (lastNonBlankRec < 0) {
					arrRecValue.clear();
				} else {
					for (int i = arrRecValue.size() - 1; i > lastNonBlankRec; i--) {
						arrRecValue.remove(i);
					}
				}
			}
		}
	}

	/**
	 * For string or binary targets the formatted display text is preferred, and the raw value is
	 * used when that text is null; a conversion failure becomes a FlowException naming the
	 * address, raw value and type.
	 */
	private Value getCellValue(ExcelWorksheet sheet, String addr, Value.Type type) throws FlowException {
		Object cellValue = null;
		if (type == Value.TYPE_STRING || type == Value.TYPE_BINARY) {
			cellValue = sheet.getFormattedValue(addr);
		}
		if (cellValue == null) {
			cellValue = sheet.getValue(addr);
		}

		try {
			return CellUtil.cellToValue(cellValue, type, _calendar);
		} catch (ValueConvertException e) {
			FlowException fe = new FlowException(getMessage(M_FAIL_TO_VALUE_CONVERSION, addr + ','
					+ (cellValue == null ? "null" : cellValue.toString()) + ',' + type.toString()));
			fe.setOriginalException(e);
			throw fe;
		}
	}

	/**
	 * Assigns each mapped cell value to the Cell property variable of the same name; a variable
	 * that doesn't exist only produces a warning.
	 */
	private void writeCellValues() throws FlowException {
		ExcelMapping mapping = _mappingProperty.getMapping();

		for (int i = 0; i < mapping.getCellCount(); i++) {
			ExcelCellMapping ecm = mapping.getCellMapping(i);

			Value value = _cellProperty.getValue(ecm.getName());

			if (value == null) {
				_executeContext.warn(getMessage(M_UNKNOWN_CELL, ecm.getName()));
			} else {

				try {
					// When _cellValues was never built, the variable is assigned null.
					value.assign(_cellValues == null ? null : _cellValues[i]);
				} catch (ValueConvertException e) {
					FlowException fe = new FlowException(getMessage(M_FAIL_TO_VALUE_CONVERSION,
							ecm.getAddress() + ',' + valueToString(_cellValues[i])
									+ ',' + value.getType().toString()));
					fe.setOriginalException(e);
					throw fe;
				}

				// Attribute variables are named cell name plus suffix; when the cell has no
				// attributes, those that exist are set to null.
				if (ecm.getAttrCount() > 0) {
					String[] suffix = ecm.getAttrSuffix();
					if (_cellAttrs[i] == null) {
						for (int j = 0; j < suffix.length; j++) {
							Value attrValue = _cellProperty.getValue(ecm.getName() + suffix[j]);
							if (attrValue != null)
								attrValue.setNull();
						}
					} else {
						// Attribute values are built from index 0, so suffix j receives attribute
						// value j.
						Value[] attrValues = AttrUtil.getCellAttrValues(_cellAttrs[i], new Value[ecm
								.getAttrCount()], 0);
						for (int j = 0; j < suffix.length; j++) {
							Value attrValue = _cellProperty.getValue(ecm.getName() + suffix[j]);
							if (attrValue != null)
								attrValue.setValue(attrValues[j]);
						}
					}
				}
			}
		}
	}

	/**
	 * Renders a value for error messages: null as "null", strings in quotes, integral numbers
	 * without a fraction, dates as the double that CellUtil.dateToDouble gives.
	 */
	private String valueToString(Value value) {
		if (value == null || value.isNull())
			return "null";

		Value.Type type = value.getType();
		if (type == Value.TYPE_STRING)
			return "\"" + value.toString() + "\"";

		double d = Double.NaN;
		if (type == Value.TYPE_INTEGER || type == Value.TYPE_DECIMAL) {
			// If the long value fits in an int it is printed as an int, so 42 gives "42", while
			// 5000000000 differs from its int cast and prints as "5.0E9".
			double dv = value.longValue();
			int iv = value.intValue();
			if (dv == iv)
				return String.valueOf(iv);

			d = dv;
		} else if (type == Value.TYPE_DATETIME) {
			d = CellUtil.dateToDouble(value.dateValue(), _calendar);
		} else if (type == Value.TYPE_DOUBLE) {
			d = value.doubleValue();
		}
		if (!Double.isNaN(d)) {
			return String.valueOf(d);
		}
		return "null";
	}

	/**
	 * True while at most one row of record list 0 has been emitted.
	 */
	boolean isStart() {
		return _recordIndex <= 1;
	}

	/**
	 * True once _recordIndex has reached the size of record list 0.
	 */
	boolean isEnd() {
		return _recordIndex >= _records[0].size();
	}

	protected ComponentCompiler getCompiler() {
		return new ExcelMappingCompiler(this, true);
	}

	/**
	 * @see com.pelvonia.asteria.flowlibrary2.component.SimpleComponent#getComponentExit(java.lang.String)
	 */
	public ComponentExit getComponentExit(String state) {
		// Adds a sub connector for each record mapping after the first, named by its connector
		// name, only if absent, so repeated calls don't duplicate connectors.
		ComponentExit exit = super.getComponentExit(state);

		ExcelMapping mapping = _mappingProperty.getMapping();

		// Without a mapping the base exit is returned unchanged.
		if (mapping == null)
			return exit;

		for (int i = 1; i < mapping.getRecordCount(); i++) {
			ExcelRecordMapping erm = mapping.getRecordMapping(i);

			String recName = erm.getConnectorName();

			if (exit.getSubConnector(recName) == null) {
				exit.addSubConnector(recName, new OutputConnector(16, true));
			}
		}

		return exit;
	}

	public boolean loopPossibility() {
		return _loop.booleanValue();
	}

	/**
	 * The library is chosen and initialized before super.init; if none is available or
	 * initialization fails, init throws.
	 */
	public void init(ExecuteContext context) throws FlowException {
		int utilID = getExcelUtilID();
		_excelUtil = ExcelUtilProvider.getInstance(utilID);
		if (_excelUtil == null || !_excelUtil.initialize())
			throw new FlowException(getMessage(M_ERROR_IN_EXTERNAL_LIBRARY, "no native excel available"));

		super.init(context);
	}

	protected int getExcelUtilID() throws FlowException {
		if (S_LIBRARY_JNI_WRAPPER.equals(_externalLibrary.strValue())) {
			return 1;
		} else if (S_LIBRARY_JEXCEL_API.equals(_externalLibrary.strValue()) || S_LIBRARY_JEXCEL_API2.equals(_externalLibrary.strValue())) {
			return 2;
		} else {
			return 0;
		}
	}

	/**
	 * Releases the library that init obtained.
	 */
	public void term(ExecuteContext context) {
		_excelUtil.terminate();
	}

	public boolean execute(ExecuteContext ec) throws FlowException {
		// At least one list is created even with no record mappings, so _records[0] is always
		// valid for isEnd and executeLoop.
		int nRec = _mappingProperty.getMapping().getRecordCount();
		if (nRec <= 0)
			nRec = 1;

		_records = new List[nRec];
		for (int i = 0; i < _records.length; i++) {
			_records[i] = new ArrayList<Value[]>();
		}

		_recordIndex = 0;
		_executeContext = ec;

		// The input connector accepts only binary data, so the stream is read as a byte array.
		StreamDataBinary inputStream = (StreamDataBinary) getInputConnector().getStream();
		byte[] inputBytes = inputStream.byteValue();

		FlowException noSheetException = null;
		try {
			List<String> unknownSheets = new ArrayList<String>();
			readWorkBook(inputBytes, unknownSheets);
			// Missing sheet names are joined with ", " for the message.
			if (unknownSheets.size() > 0) {
				StringBuilder sb = new StringBuilder();
				for (Iterator<String> it = unknownSheets.iterator(); it.hasNext();) {
					String name = it.next();
					if (sb.length() != 0)
						sb.append(", ");
					sb.append(name);
				}

				if (S_NO_SHEET_IGNORE.equals(_sheetNotExist.strValue())) {
					ec.info(getMessage(M_NO_SHEETS, sb.toString()));
				} else {
					// The exception is held back so the output streams are still set before it is
					// thrown.
					noSheetException = new ComponentExceptionByMessageCode(this, M_NO_SHEETS, sb
							.toString());
				}
			}
		} catch (FlowException e) {
			// FlowExceptions pass through unchanged, while any other failure from the library is
			// wrapped with the external-library message code.
			throw e;
		} catch (Exception e) {
			FlowException fe = new ComponentExceptionByMessageCode(this,
					M_ERROR_IN_EXTERNAL_LIBRARY, e.toString());
			fe.setOriginalException(e);
			throw fe;
		}

		// Cell values must be written before any stream is built, because setStreamVariables
		// copies the Cell property into each stream.
		writeCellValues();

		ComponentExit exit = getComponentExit("default");
		ExcelMapping mapping = _mappingProperty.getMapping();

		// In loop mode only the first row of list 0 is sent and sub connectors get no stream here;
		// an empty list falls through to the path below.
		if (_loop.booleanValue() && _records[0].size() > 0) {
			StreamFactoryRecord factory = (StreamFactoryRecord) exit.getDefaultConnector()
					.getStreamFactory();
			List<Value[]> singleRecord = new ArrayList<Value[]>(1);
			singleRecord.add(_records[0].get(0));
			StreamDataObject outputStream = factory.create(singleRecord);
			setStreamVariables(outputStream);
			getOutputConnector().setStream(outputStream);
			_recordIndex = 1;
			if (noSheetException != null)
				throw noSheetException;
			// With 1 row the index 1 reaches the size and true is returned; with 3 rows false is
			// returned and executeLoop sends the rest.
			return _recordIndex >= _records[0].size();
		}

		// Sends every record list at once, list 0 to the default connector and list i to the sub
		// connector named by record mapping i.
		for (int i = 0; i < _records.length; i++) {
			OutputConnector con;
			if (i == 0) {
				con = exit.getDefaultConnector();
			} else {
				con = exit.getSubConnector(mapping.getRecordMapping(i)
						.getConnectorName());
			}

			StreamFactoryRecord factory = (StreamFactoryRecord) con.getStreamFactory();
			StreamDataObject outputStream = factory.create(_records[i]);
			setStreamVariables(outputStream);
			con.setStream(outputStream);
		}
		if (noSheetException != null)
			throw noSheetException;
		return true;
	}

	/**
	 * Returns 2 when no row is left; otherwise sends the next row and returns 0 if it was the last
	 * or 1 if more follow, so 3 rows give 1 and then 0 after execute.
	 */
	public int executeLoop(ExecuteContext ec) throws FlowException {
		List<Value[]> arrRecValue = _records[0];
		if (_recordIndex >= arrRecValue.size())
			return 2;

		List<Value[]> singleRecord = new ArrayList<Value[]>(1);
		singleRecord.add(arrRecValue.get(_recordIndex));
		StreamFactoryRecord factory = (StreamFactoryRecord) getOutputConnector()
				.getStreamFactory();
		StreamDataObject outputStream = factory.create(singleRecord);
		setStreamVariables(outputStream);
		getOutputConnector().setStream(outputStream);
		_recordIndex++;
		// 0: last record, 1: more records follow
		return _recordIndex >= arrRecValue.size() ? 0 : 1;
	}

	/**
	 * Gives each sub connector that still has no stream an empty one; failures to create it are
	 * ignored.
	 */
	public void setExceptionParam(FlowException e) {
		// Sub Connector에 스트림을 할당한다.
		ComponentExit exit = getComponentExit("default");

		OutputConnector con;
		Iterator it = exit.subConnectors();
		while (it.hasNext()) {
			con = (OutputConnector) it.next();
			if (con.getStream() == null) {
				try {
					con.setStream(con.getStreamFactory().createEmptyStream());
				} catch (StreamException ex) {
					// Nothing to do...
				}
			}
		}
	}

	/**
	 * Copies every Cell property variable into the stream, so each output stream carries the same
	 * cell values.
	 */
	private void setStreamVariables(StreamDataObject os) {
		for (Iterator it = _cellProperty.keySet().iterator(); it.hasNext();) {
			String name = (String) it.next();
			os.putStreamVariable(name, _cellProperty.getValue(name));
		}
	}
}
