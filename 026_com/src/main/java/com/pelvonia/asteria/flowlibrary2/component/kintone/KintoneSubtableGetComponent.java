/*
 * Turns the rows of a kintone subtable into output stream records, with one output value per field
 * of the output connector's field definition. init builds an OutputField per output field, so each
 * row becomes a Value array in that field order. doExecute reads the subtable of the configured
 * app and record. With looping on and more than one row, it emits the first row and keeps the rest
 * in _loopList, and each executeLoop call emits the next row. Otherwise every row goes out in a
 * single stream. term drops any rows left in the loop list.
 */
package com.pelvonia.asteria.flowlibrary2.component.kintone;

import com.cybozu.kintone.database.FieldType;
import com.cybozu.kintone.database.FileDto;
import com.cybozu.kintone.database.Record;
import com.cybozu.kintone.database.UserDto;
import com.cybozu.kintone.database.exception.DBException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.stream.Field;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataRecordByList;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * [サブテーブルの値を展開する] コンポーネント
 */
public class KintoneSubtableGetComponent extends KintoneSubtableComponentBase {

	public static final String COMPONENT_NAME = "KintoneSubtableGet";

	/**
	 * Message code used when a field value cannot be converted to its output type.
	 */
	private static final String ERROR_CODE_VALUE_CONVERT = "3";
	/**
	 * Message code used when the subtable has no rows and CountZeroException is on.
	 */
	private static final String ERROR_CODE_NOT_FOUND = "4";

	private static final String PROP_NOT_FOUND_EXCEPTION = "NotFoundException";
	private static final String PROP_LOOP_PROCESS = "LoopProcess";
	private static final String PROP_COUNT_ZERO_EXCEPTION = "CountZeroException";
	
	/** データが1件もないエラー */
	private static final int ERROR_STATE_NOT_FOUND = 2;

	private BooleanProperty _propLoopProcess = new BooleanProperty(PROP_LOOP_PROCESS, true, false, false);
	private BooleanProperty _propZeroException = new BooleanProperty(PROP_COUNT_ZERO_EXCEPTION, true, false, true);
	private ExceptionProperty _propNotFoundException = new ExceptionProperty(PROP_NOT_FOUND_EXCEPTION, ERROR_STATE_NOT_FOUND);

	private FieldDefinition _fieldDefinition = null;
	/**
	 * One entry per output field, in field-definition order, so index i of every Value array
	 * matches field i of _fieldDefinition.
	 */
	private List<OutputField> _outputFiledList = new ArrayList<>();
	/**
	 * Rows not yet emitted in loop mode; it is null before the first looping run and after term.
	 */
	private LinkedList<Record> _loopList = null;

	public KintoneSubtableGetComponent() {
		super();
		getInputConnector().setAcceptType(511);
		getOutputConnector().setAcceptType(16);
		registProperty(_propLoopProcess);
		registProperty(_propZeroException);
		registProperty(_propNotFoundException);
	}

	public String getComponentName() {
		return COMPONENT_NAME;
	}

	@Override
	public void init(ExecuteContext context) throws FlowException {
		super.init(context);

		_fieldDefinition = getOutputConnector().getStreamFactory().getFieldDefinition();

		int fieldCount = _fieldDefinition.getFieldCount();
		// Cleared first so that calling init again does not append a second set of fields.
		_outputFiledList.clear();
		for (int i = 0; i < fieldCount; i++) {
			Field field = _fieldDefinition.getField(i);
			OutputField outputField = new OutputField(field);
			_outputFiledList.add(outputField);
		}
	}
	
	@Override
	public void term(ExecuteContext context) {
		super.term(context);
		_loopList = null;
	}

	public boolean loopPossibility() {
		return _propLoopProcess.booleanValue();
	}

	@Override
	protected boolean doExecute(ExecuteContext context) throws DBException, FlowException {
		long appId = getAppId();

		SubtableData subtableData = getSubtableData(appId, getRecordNumber(), getSubtableName());

		int size = subtableData.getRecordSize();
		// An empty subtable either throws or produces an empty stream with a true return,
		// depending on CountZeroException.
		if (size == 0) {
			if (_propZeroException.booleanValue()) {
				throw new ComponentExceptionByMessageCode(this, ERROR_CODE_NOT_FOUND, ERROR_STATE_NOT_FOUND);
			}
			setOutputStream(getOutputConnector().getStreamFactory().createEmptyStream());
			return true;
		}

		List<Record> recordList = subtableData.getRecordList();
		// Looping needs more than one row, so a single row always goes out through the else branch
		// even when LoopProcess is on.
		if (loopPossibility() && size > 1) {
			// Copies the row list, so the removals below do not change the list held by
			// subtableData.
			_loopList = new LinkedList<>(recordList);
			Record record = _loopList.removeFirst();
			Value[] outputValues = createOutputValues(record);

			getOutputConnector().setStream(createStream(outputValues));
			// Returns false here, unlike the other paths; the remaining rows are emitted later by
			// executeLoop.
			return false;
		} else {
			List<Value[]> outputValuesList = new ArrayList<>();
			for (Record record : recordList) {
				Value[] outputValues = createOutputValues(record);
				outputValuesList.add(outputValues);
			}

			getOutputConnector().setStream(createStream(outputValuesList));
			return true;
		}
	}

	/**
	 * Expects _loopList to be non-empty, as left by doExecute. With 3 rows, doExecute emits row 1;
	 * the first call emits row 2 and returns 1; the second emits row 3 and returns 0.
	 */
	public int executeLoop(ExecuteContext context) throws FlowException {

		Record record = _loopList.removeFirst();
		Value[] outputValues = createOutputValues(record);

		getOutputConnector().setStream(createStream(outputValues));

		// 0: ループ終了, 1: ループ継続
		return _loopList.isEmpty() ? 0 : 1;
	}

	/**
	 * Wraps one row as a one-element list so both paths build the stream the same way.
	 */
	private StreamDataObject createStream(Value[] values) {
		List<Value[]> outputValuesList = new ArrayList<>(1);
		outputValuesList.add(values);
		return createStream(outputValuesList);
	}

	private StreamDataObject createStream(List<Value[]> valuesList) {
		return new StreamDataRecordByList(valuesList, _fieldDefinition);
	}

	/**
	 * Fills the values in _outputFiledList order, so each value lands at its field's index.
	 */
	private Value[] createOutputValues(Record record) throws FlowException {
		Value[] values = new Value[_outputFiledList.size()];
		int i = 0;

		for (OutputField outputField : _outputFiledList) {
			values[i] = createValue(record, outputField);
			i++;
		}
		return values;
	}

	private Value createValue(Record record, OutputField outputField) throws FlowException {
		String fieldName = outputField.getName();
		Value.Type valueType = outputField.getType();

		FieldType fieldType = getFieldType(record, fieldName);
		try {

			// When getFieldType returns null, the output gets a null value of the declared type
			// and no exception is raised.
			if (fieldType == null) {
				return new Value(valueType, null);
			}

			switch (fieldType) {
			// 共通
			case __ID__:
				return new Value(record.getId());
			case __REVISION__:
				return new Value(record.getRevision());
			case CREATED_TIME:
			case UPDATED_TIME:
				return new Value(record.getDateTime(fieldName));

			// 単一フィールド
			case SINGLE_LINE_TEXT:
			case CALC:
			case MULTI_LINE_TEXT:
			case RICH_TEXT:
			case RADIO_BUTTON:
			case DROP_DOWN:
			case LINK:
			case STATUS:
			case RECORD_NUMBER:
			case NUMBER:
			case TIME:
				return new Value(valueType, record.getString(fieldName));

			case DATE:
				return new Value(record.getDate(fieldName));
			case DATETIME:
				return new Value(record.getDateTime(fieldName));

			// 複数値フィールド
			case CHECK_BOX:
			case MULTI_SELECT:
			case CATEGORY: {
				// Multi-value fields are joined with commas, so the selections ["A", "B"] become
				// "A,B".
				List<String> strList = record.getStrings(fieldName);
				return new Value(String.join(",", strList));
			}
			case FILE: {
				List<FileDto> fileDtoList = record.getFiles(fieldName);
				return new Value(valueType, toStringFromFileDtoList(fileDtoList, outputField));
			}

			// ユーザー選択フィールド
			case CREATOR:
			case MODIFIER: {
				UserDto userDto = record.getUser(fieldName);

				// The ".code" or ".name" suffix of the output field chooses which user attribute
				// is written; any other suffix gives a null value.
				if (outputField.isCodeField()) {
					return new Value(valueType, userDto.getCode());
				} else if (outputField.isNameField()) {
					return new Value(valueType, userDto.getName());
				}
				return new Value(valueType, null);
			}
			case USER_SELECT:
			case ORGANIZATION_SELECT:
			case GROUP_SELECT:
			case STATUS_ASSIGNEE: {
				// The list is rendered as text according to the output field's suffix.
				List<UserDto> userDtoList = record.getUsers(fieldName);
				return new Value(valueType, toStringFromUserDtoList(userDtoList, outputField));
			}

			// サブテーブル
			case SUBTABLE:
				return new Value(valueType, record.getString(fieldName));

			// 上記以外のフィールド
			default:
				return new Value(valueType, record.getString(fieldName));
			}
		} catch (ValueConvertException e) {
			// A conversion failure is reported with the field name and the field's raw string
			// value.
			throw new ComponentExceptionByMessageCode(this, ERROR_CODE_VALUE_CONVERT, fieldName,
					record.getString(fieldName));
		}
	}
}
