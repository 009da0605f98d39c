/*
 * Runs a spreadsheet mapping step in a flow, using an in-memory workbook. init builds the workbook
 * from the compiled ExcelMapperProperty: every mapped sheet, the named ranges, and the initial
 * cell values and formulas. execute sorts sheets by type: stream-variable and system-variable
 * sheets are written once, while field and flow-variable sheets are kept in fields for later.
 * processStream then writes flow variables and calls processRecord (record fields in, formulas
 * recalculated, output fields out). It packs the rows into the output stream according to the
 * output factory's type and copies cell results back into flow variables. init must run before
 * execute, and execute before executeLoop, because those calls set _workbook, the kept sheets and
 * _inputRecord.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.excel.ExcelCellAttributes;
import com.pelvonia.asteria.excel.ExcelUtil;
import com.pelvonia.asteria.excel.ExcelUtilProvider;
import com.pelvonia.asteria.excel.ExcelWorkbook;
import com.pelvonia.asteria.excel.ExcelWorksheet;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.SystemVariables;
import com.pelvonia.asteria.flowengine2.flow.ComponentCompiler;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.stream.Field;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.Record;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataParameterList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryCSV;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryFixedString;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryParameterList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryRecord;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryText;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;
import com.pelvonia.asteria.value.VariableList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

//-----------------------------------------------------------------------------------------
/**
 * ExcelSheetMapper
 *
 */
public class ExcelMapperComponent extends SimpleComponent
            implements ExcelMapperConstants
{
    // Component Name
	public static final String COMPONENT_NAME = "SpreadsheetMapper";
    
    //--------------------------------------------------------------------------------
	// Message IDs for execution errors
	public static final String M_FAIL_TO_VALUE_CONVERSION = "200";
	public static final String M_NO_SUCH_INPUT_FIELD = "201";
	public static final String M_NO_SUCH_OUTPUT_FIELD = "202";
	public static final String M_NO_SUCH_STREAM_VARIABLE = "203";
	public static final String M_NO_SUCH_FLOW_VARIABLE = "204";
    public static final String M_NO_SUCH_SYSTEM_VARIABLE = "205";
	/**
	 * Used both when init cannot set up the library or workbook and when getCellValue fails to
	 * read a cell.
	 */
	public static final String M_ERROR_IN_EXTERNAL_LIBRARY = "209";
	
	//--------------------------------------------------------------------------------
	// Properties
	private ExcelMapperProperty _mappings = new ExcelMapperProperty("Mappings");
	/**
	 * When true, each execute or executeLoop call handles a single record, and loopPossibility
	 * reports true.
	 */
	private BooleanProperty _loopProcess = new BooleanProperty("LoopProcess", false, false, false);
    /**
     * When true, the input stream is passed on unchanged as the output, and processRecord returns
     * before building any output row.
     */
    private BooleanProperty _passStream = new BooleanProperty("PassStream", false, false, false);
	private BooleanProperty _zeroException = new BooleanProperty("CountZeroException", false, false, true);

	/**
	 * Passed to CellUtil.valueToObject on every write into the workbook; it is assigned only here.
	 */
	private boolean _convertNullToZero = true;
	/**
	 * One Calendar is shared by every value-to-cell and cell-to-value conversion of this component
	 * instance.
	 */
	private Calendar _calendar = Calendar.getInstance();
	
	private ExcelUtil _util;
	private ExcelWorkbook _workbook;
	/**
	 * Set in execute when a sheet of the field type is met; if none exists it stays null and
	 * processRecord skips field mapping. With several such sheets, the last one in the list is
	 * used.
	 */
	private ExcelMapperProperty.Sheet _fieldSheetMapping = null;
	/**
	 * Set in execute for the flow-variable sheet type, with the same last-one-wins rule; null
	 * means processStream neither writes nor reads flow variables.
	 */
	private ExcelMapperProperty.Sheet _flowVarSheetMapping = null;
	private ExcelWorksheet _fieldWorksheet = null;
	private ExcelWorksheet _flowVarWorksheet = null;
	/**
	 * Cursor over the input stream's records: taken in execute, advanced by next() in
	 * processStream, and set to null once no record follows.
	 */
	private Record _inputRecord;
	
    //--------------------------------------------------------------------------------
	public ExcelMapperComponent()
	{
		// Property registration
		registProperty(_mappings);
		registProperty(_loopProcess);
		registProperty(_passStream);
		registProperty(_zeroException);
	}
	
	//--------------------------------------------------------------------------------
	/**
	 * get compiler
	 */
	protected ComponentCompiler getCompiler()
	{
		// A new compiler is made on each call and bound to this component; it fills _mappings from
		// the property XML.
		return new ExcelMapperCompiler(this);
	}

	//--------------------------------------------------------------------------------
    /**
     * @see com.pelvonia.asteria.flowengine2.flow.Component#getComponentName()
     */
    public String getComponentName()
    {
        return COMPONENT_NAME;
    }

    //--------------------------------------------------------------------------------
    /**
     * @see com.pelvonia.asteria.flowengine2.flow.Component#getLicenseStr()
     */
    public String getLicenseStr()
    {
        return ExcelLicenseManager.getLicenseStr();
    }
    
	//--------------------------------------------------------------------------------
	/**
	 * 컴퍼넌트의 초기화를 담당한다.
	 */
	@Override
	public void init(ExecuteContext context) throws FlowException
	{
        // Get Excel API
	 	_util = ExcelUtilProvider.getInstance(0);
	 	// A null provider or a failed initialize stops init with an external-library error before
	 	// any workbook is opened.
	 	if (_util == null || !_util.initialize()) {
	 		throw new FlowException(getMessage(M_ERROR_IN_EXTERNAL_LIBRARY,
	 			"initialization"));
	 	}
        
        // Open new workbook
        try {
            _workbook = _util.openWorkbook((byte[])null, false);
        } catch (IOException e) {
            // The IOException is attached as the original exception, so its cause travels with the
            // FlowException.
            FlowException fe = new FlowException(getMessage(M_ERROR_IN_EXTERNAL_LIBRARY, e));
            fe.setOriginalException(e);
            throw fe;
        }
    	// With automatic calculation off, formulas are only evaluated by the explicit
    	// calculateFormulas call in processRecord, once per record after its inputs are written.
    	_workbook.setAutoCalculation(false);

    	//--------------------------------------------------------------------------------
    	// Worksheet creation
    	for (int i = 0; i < _mappings.getSheetCount(); i++) {
	 		// All sheets are created in this first pass, before any named range or cell is set up
	 		// in the later passes over the same list.
	 		ExcelMapperProperty.Sheet sheetMapping = _mappings.getSheet(i);
            
            // Create sheet
            _workbook.createWorksheet(sheetMapping.getName());
    	}
        
        // Ranges
        for (int i = 0; i < _mappings.getSheetCount(); i++) {
            ExcelMapperProperty.Sheet sheetMapping = _mappings.getSheet(i);

            // Field input name definition
            for (int j = 0; j < sheetMapping.getInputFieldCount(); j++) {
                ExcelMapperProperty.Field field = sheetMapping.getInputField(j);
                String rangeName = field.getRangeName();
                if (rangeName != null && rangeName.length() != 0) {
                    // Input and output fields that have a non-empty range name each get a named
                    // range at the field's range location; fields without one get none.
                    _workbook.createNamedRange(rangeName, field.getRangeLocation());
                }
            }
            
            // Field output name definition
            for (int j = 0; j < sheetMapping.getOutputFieldCount(); j++) {
                ExcelMapperProperty.Field field = sheetMapping.getOutputField(j);
                String rangeName = field.getRangeName();
                if (rangeName != null && rangeName.length() != 0) {
                    _workbook.createNamedRange(rangeName, field.getRangeLocation());
                }
            }
        }
    	
        //--------------------------------------------------------------------------------
        // Cell initialization
        for (int i = 0; i < _mappings.getSheetCount(); i++) {
            ExcelMapperProperty.Sheet sheetMapping = _mappings.getSheet(i);
            ExcelWorksheet worksheet =
                _workbook.getWorksheet(sheetMapping.getName());

            // Cell initial value/formula
            for (int j = 0; j < sheetMapping.getCellCount(); j++) {
                ExcelMapperProperty.Cell cellMapping = sheetMapping.getCell(j);
                String location = cellMapping.getCellLocation();
                String value = cellMapping.getValue();
                // Plain cells get their stored text as the value. Formula cells get an empty value
                // plus attributes carrying the formula text, which is evaluated at
                // calculateFormulas.
                if (!cellMapping.isFormula()) {
                    worksheet.setValue(location, value, null);
                } else {
                    ExcelCellAttributes formulaAttr =
                        new ExcelCellAttributes(64);
                    formulaAttr.setFormula(value);
                    worksheet.setValue(location, "", formulaAttr);
                }
            }
        }
	}

	//--------------------------------------------------------------------------------
	/**
	 * 컴퍼넌트의 실행을 담당한다. 
	 */
	public boolean execute(ExecuteContext context) throws FlowException
	{
        // Get input record data
        StreamDataObject inputStream = getInputConnector().getStream();
        // The record cursor is taken from the input stream here, which is why processStream and
        // executeLoop depend on execute having run first.
        _inputRecord = inputStream.getRecord();
        SystemVariables systemVars = context.getSystemVariables();
        
		for (int i = 0; i < _mappings.getSheetCount(); i++) {
			ExcelMapperProperty.Sheet sheetMapping = _mappings.getSheet(i);
            ExcelWorksheet worksheet =
                _workbook.getWorksheet(sheetMapping.getName());
			// The sheet type decides when a sheet is filled. Stream-variable and system-variable
			// sheets are written only here, once per execute. Field and flow-variable sheets are
			// only kept, and are written in processStream and processRecord, which run again on
			// every executeLoop.
			String sheetType = sheetMapping.getSheetType();
            
            // Field sheet
			if (sheetType.equals(S_FIELD_SHEET))
            {
				_fieldSheetMapping = sheetMapping;
                _fieldWorksheet = worksheet;
            }
            // Stream variable sheet
			else if (sheetType.equals(S_STREAM_VAR_SHEET)) {
    			for (int j = 0; j < sheetMapping.getInputFieldCount(); j++) {
    				ExcelMapperProperty.Field field = sheetMapping.getInputField(j);
    				Value value = inputStream.getStreamVariable(field.getName());
    				// A missing stream variable only warns; its cell keeps whatever it held, such
    				// as the initial value set in init.
    				if (value == null) {
    					context.warn(getMessage(M_NO_SUCH_STREAM_VARIABLE,
    						field.getName()));
    				} else {
                        Object cellValue = CellUtil.valueToObject(
                            value, _convertNullToZero, _calendar, _util);
                        worksheet.setValue(field.getRangeLocation(),
                            cellValue, null);
    				}
    			}
			}
            // Flow variable sheet
			else if (sheetType.equals(S_FLOW_VAR_SHEET)) {
				_flowVarSheetMapping = sheetMapping;
                _flowVarWorksheet = worksheet;
			}
            // System variable sheet
            else if (sheetType.equals(S_SYSTEM_VAR_SHEET)) {
                for (int j = 0; j < sheetMapping.getInputFieldCount(); j++) {
                    ExcelMapperProperty.Field field = sheetMapping.getInputField(j);
                    Value value = systemVars.getValue(field.getName());
                    // System variables are looked up by the field name, and a missing one also
                    // only warns.
                    if (value == null) {
                        context.warn(getMessage(M_NO_SUCH_SYSTEM_VARIABLE,
                            field.getName()));
                    } else {
                        Object cellValue = CellUtil.valueToObject(
                            value, _convertNullToZero, _calendar, _util);
                        worksheet.setValue(field.getRangeLocation(),
                            cellValue, null);
                    }
                }
            }
		}
        
        // True means no further loop call is needed, because processStream returns the inverse of
        // its own hasNext.
        return processStream(context);
	}

	//--------------------------------------------------------------------------------
	/**
	 * 컴퍼넌트의 반복 실행을 담당한다.
	 */
	public int executeLoop(ExecuteContext context) throws FlowException
	{
		// processStream returns true once the records are used up, which becomes 1 here; 0 means
		// another record is waiting.
		boolean hasNext = processStream(context);
		return (hasNext ? 1 : 0);
	}

	//--------------------------------------------------------------------------------
	/**
	 * loop가 가능한 컴퍼넌트인지 판별한다.
	 */
	public boolean loopPossibility()
	{
		return _loopProcess.booleanValue();
	}

	//--------------------------------------------------------------------------------
	/**
	 * 종료 작업을 담당한다. 
	 */
	public void term(ExecuteContext context)
	{
        // Both references are dropped, so init must run again before this component can execute
        // another time.
        _workbook = null;
        _util = null;
	}

	//--------------------------------------------------------------------------------
	/**
	 * stream data 처리
	 */
	private boolean processStream(ExecuteContext context) throws FlowException
	{
        VariableList flowVars = context.getFlowVariables();
        
    	//--------------------------------------------------------------------------------
    	// Flow variables -> Excel
        if (_flowVarSheetMapping != null) {
            // Flow variables are written before each record, so formulas see their current values
            // on every loop call; names missing from the flow variables only warn.
            for (int j = 0; j < _flowVarSheetMapping.getInputFieldCount(); j++) {
                ExcelMapperProperty.Field field =
                    _flowVarSheetMapping.getInputField(j);
                Value value = flowVars.getValue(field.getName());
                if (value == null) {
                    context.warn(getMessage(M_NO_SUCH_FLOW_VARIABLE, field.getName()));
                } else {
                    Object cellValue = CellUtil.valueToObject(
                        value, _convertNullToZero, _calendar, _util);
                    _flowVarWorksheet.setValue(field.getRangeLocation(),
                        cellValue, null);
                }
            }
        }

		//--------------------------------------------------------------------------------
		// 스트림에 레코드가 하나 남아있는 경우 처리하고 종료
        Value[] outputValues = processRecord(context);
        // Stays false unless LoopProcess is on and another record follows; false ends the loop
        // after this call.
        boolean hasNext = false;

        StreamDataObject outStream = null;
        if (_passStream.booleanValue()) {
        	outStream = getInputConnector().getStream();
        }
		// 레코드가 없으면 empty record 생성
		else if (outputValues.length <= 0) {
            StreamFactory outputStreamFactory = 
                    getOutputConnector().getStreamFactory();
			// outputValues has one slot per output field, so this branch runs when the output
			// definition has no fields, and an empty stream is produced.
			outStream = outputStreamFactory.createEmptyStream();
		}
		// 레코드가 하나 있으면 파라미터로 만들고 또 다른 레코드가 있는 경우 루프 설정.
		else {
            StreamFactory outputStreamFactory =
                getOutputConnector().getStreamFactory();
			
            List<Value[]> outputRecords = new ArrayList<Value[]>();
            // The current record is already processed. Without looping, the remaining records are
            // processed now and collected, so a 3-record input ends with 3 rows here.
            outputRecords.add(outputValues);

            if (!_loopProcess.booleanValue()) {
    			while (_inputRecord.next()) {
                    outputValues = processRecord(context);
    				outputRecords.add(outputValues);
    			}
            } else {
                // In loop mode only this record's row is used, and moving the cursor now lets the
                // next executeLoop call process the following record.
                hasNext = _inputRecord.next();
            }
            
            // The factory's type code chooses how the rows are packed. Each branch casts the
            // factory to the subclass it expects, so a type code and its cast must stay matched.
            int streamType = outputStreamFactory.getType();
            if (streamType == 1
                || streamType == 128)
            {
				// 레코드가 두개 이상 있을 경우는 모든 데이터를 연결하여 하나의 byte[]를 생성
				if (outputRecords.size() <= 1) {
					// These types use only the first output value of each row, as bytes. Several
					// rows are joined in order, e.g. rows of 3 and 5 bytes give one 8-byte stream.
					outStream = outputStreamFactory.create(outputValues[0].byteValue());
				} else {
					try {
						ByteArrayOutputStream os = new ByteArrayOutputStream();
						for (Value[] values : outputRecords) {
							os.write(values[0].byteValue());
						}
						outStream = outputStreamFactory.create(os.toByteArray());
						os.close();
					} catch (IOException e) {
						throw new FlowException(e);
					}
				}
            }
            else if (streamType == 2
                || streamType == 4)
            {
				// 레코드가 두개 이상 있을 경우는 모든 데이터를 연결하여 하나의 String를 생성
				if (outputRecords.size() <= 1) {
					// These types likewise use only the first output value, as text, and join
					// several rows with no separator.
					outStream = ((StreamFactoryText)outputStreamFactory)
						.create(outputValues[0].strValue());
				} else {
	                StringBuilder sb = new StringBuilder();
	                for (Value[] values : outputRecords) {
	                	sb.append(values[0].strValue());
	                }
	                
					outStream = ((StreamFactoryText)outputStreamFactory).create(sb.toString());
				}
            }
            else if (streamType == 8) {
                StreamDataParameterList parameterList = 
                        ((StreamFactoryParameterList)outputStreamFactory).create();
                // This type takes only the last collected row, so rows processed earlier in the
                // same call do not appear in the output.
                Value[] values = outputRecords.get(outputRecords.size() - 1);
				for (int i = 0; i < outputValues.length; i++) {
					parameterList.setValue(i, values[i]);
				}
                outStream = parameterList;
            }
            else if (streamType == 16) {
            	// The record factory gets every collected row as a Value array, in input order.
            	outStream = ((StreamFactoryRecord)outputStreamFactory).create(outputRecords);
            }
            else if (streamType == 32) {
                // Every value of every row is turned into its string form before the rows go to
                // the CSV factory.
                ArrayList<String[]> outputStrings = new ArrayList<String[]>();
                for (Value[] values : outputRecords) {
                    String[] strings = new String[values.length];
                    for (int i = 0; i < values.length; i++) {
                        strings[i] = values[i].strValue();
                    }
                    outputStrings.add(strings);
                }
                outStream = ((StreamFactoryCSV)outputStreamFactory).create(outputStrings);
            }
            else if (streamType == 64) {
            	outStream = ((StreamFactoryFixedString)outputStreamFactory).create(outputRecords);
            }
		}
        
        //--------------------------------------------------------------------------------
        // Excel -> flow variables
        if (_flowVarSheetMapping != null) {
            for (int j = 0; j < _flowVarSheetMapping.getOutputFieldCount(); j++) {
                ExcelMapperProperty.Field fieldMapping =
                    _flowVarSheetMapping.getOutputField(j);
                // Only flow variables that already exist are updated: the current value supplies
                // the type the cell is converted to, and a missing name only warns.
                Value value = flowVars.getValue(fieldMapping.getName());
                if (value == null) {
                    context.warn(getMessage(M_NO_SUCH_FLOW_VARIABLE, fieldMapping.getName()));
                } else {
                    Value cellValue = getCellValue(_flowVarWorksheet,
                        fieldMapping.getRangeLocation(), value.getType());
                    flowVars.putValue(fieldMapping.getName(), cellValue);
                }
            }
        }

        // The stream is set after the flow variables are updated, and even in PassStream mode.
        getOutputConnector().setStream(outStream);

        // _inputRecord is cleared once the input is used up, and true is returned in that case.
        if (!hasNext) _inputRecord = null;
        return !hasNext;
	}
	
	//--------------------------------------------------------------------------------
    /**
     * record data process
     */
    private Value[] processRecord(ExecuteContext context)
        throws FlowException
    {
    	//--------------------------------------------------------------------------------
    	// Field values -> Excel
        if (_fieldSheetMapping != null) {
            for (int j = 0; j < _fieldSheetMapping.getInputFieldCount(); j++) {
                ExcelMapperProperty.Field field =
                    _fieldSheetMapping.getInputField(j);
                Value value = _inputRecord.getValue(field.getName());
                if (value == null) {
                    context.warn(getMessage(M_NO_SUCH_INPUT_FIELD, field.getName()));
                } else {
                    Object cellValue = CellUtil.valueToObject(
                        value, _convertNullToZero, _calendar, _util);
                    _fieldWorksheet.setValue(field.getRangeLocation(),
                        cellValue, null);
                }
            }
        }
        
    	//--------------------------------------------------------------------------------
        // Workbook calculation
        _workbook.calculateFormulas();
        // With PassStream the cells are still filled and recalculated, so processStream can still
        // read flow-variable results, but no output row is built.
        if (_passStream.booleanValue()) {
        	return null;
        }
        
        StreamFactory outputStreamFactory = getOutputConnector().getStreamFactory();
        FieldDefinition outputFieldDefinition =
            outputStreamFactory.getFieldDefinition();
        // One slot per output field, in the definition's order, so the index from indexOfName
        // addresses the array directly.
        Value[] outputValues = new Value[
            outputFieldDefinition.getFieldCount()];
        Arrays.fill(outputValues, null);
        
        //--------------------------------------------------------------------------------
        // Excel -> Field values
        if (_fieldSheetMapping != null) {
            for (int j = 0; j < _fieldSheetMapping.getOutputFieldCount(); j++) {
                ExcelMapperProperty.Field fieldMapping =
                    _fieldSheetMapping.getOutputField(j);
                // An output name missing from the definition only warns, and its slot stays null
                // until the pass below.
                int fieldIndex = outputFieldDefinition.indexOfName(fieldMapping.getName());
                if (fieldIndex < 0) {
                    context.warn(getMessage(M_NO_SUCH_OUTPUT_FIELD, fieldMapping.getName()));
                } else {
                    Field field = outputFieldDefinition.getField(fieldIndex);
                    // The cell is converted to the declared value type of the matching output
                    // field.
                    outputValues[fieldIndex] = getCellValue(_fieldWorksheet,
                        fieldMapping.getRangeLocation(), field.getValueType());
                }
            }
        }
        
        //--------------------------------------------------------------------------------
        // 아직 셋팅되지 않은 필드의 경우 Null로 설정한다. 
        if (outputFieldDefinition != null) {
        	// Every slot still null gets a fresh Value of its field's type, e.g. with fields a, b
        	// and c and only b mapped, a and c get new Values. Callers therefore get no null
        	// entries.
        	for (int j = 0; j < outputFieldDefinition.getFieldCount(); j++) {
        		if (outputValues[j] == null) {
        			Field field = outputFieldDefinition.getField(j);
        			outputValues[j] = new Value(field.getValueType());
        		}
        	}
        }

        return outputValues;
    }

    //--------------------------------------------------------------------------------
    /**
     * Get cell value
     * @throws FlowException 
     */
    private Value getCellValue(ExcelWorksheet worksheet, String location,
        Value.Type type) throws FlowException
    {
        Object cellValue = null;
        try {
            // Any exception from the read, checked or not, is wrapped with a sheet!location
            // message and kept as the original exception.
            cellValue = worksheet.getValue(location);
        }
        catch (Exception e) {
            FlowException fe = new FlowException(getMessage(M_ERROR_IN_EXTERNAL_LIBRARY,
                "read " + worksheet.getSheetName() + '!' + location));
            fe.setOriginalException(e);
            throw fe;
        }
        try {
            // A failed conversion reports sheet!location, the raw cell value (or null) and the
            // requested type. For example, text abc at B2 on sheet Data is reported as
            // Data!B2,abc, followed by the type's string form.
            return CellUtil.cellToValue(cellValue, type, _calendar);
        }
        catch (ValueConvertException e) {
            FlowException fe = new FlowException(getMessage(M_FAIL_TO_VALUE_CONVERSION,
                worksheet.getSheetName() + '!' + location + ',' +
                    (cellValue == null ? "null" : cellValue.toString()) + ',' +
                    type.toString()));
                fe.setOriginalException(e);
                throw fe;
        }
    }
}
