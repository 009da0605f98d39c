/*
 * Reads records from a kintone app and outputs one stream record per result row, with one value
 * per output field. init turns the output field definition into _outputFieldList, whose names
 * become the selected columns and whose order fixes the value slots. select pages through the API
 * by rewriting the limit and offset clauses and collects the converted rows in one LinkedList.
 * doExecute either emits all rows at once or, in loop mode with more than one row, keeps them in
 * _loopList so that each executeLoop call emits one row until the list is empty.
 */
package com.pelvonia.asteria.flowlibrary2.component.kintone;

import com.cybozu.kintone.database.FieldType;
import com.cybozu.kintone.database.FileDto;
import com.cybozu.kintone.database.UserDto;
import com.cybozu.kintone.database.exception.DBException;
import com.pelvonia.asteria.connection.kintone.ResultSet;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.InputConnector;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.DummyCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.Field;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataRecordByList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryRecord;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * kintoneのアプリに登録されたレコードを参照します。
 */
public class KintoneGetComponent extends KintoneRecordComponentBase {

	/** コンポーネント名 */
	public static final String COMPONENT_NAME = "KintoneRecord(Get)";

	/** 取得した値を出力フィールドの型に変換できなった場合、コンポーネントをエラーとする */
	private static final String ERROR_CODE_VALUE_CONVERT = "1";
	/** 該当するレコードが存在しなかった場合、コンポーネントをエラーとする */
	private static final String ERROR_CODE_NOT_FOUND = "2";
	private static final int ERROR_STATE_NOT_FOUND = 2;

	/** 昇順を定数化 */
	private static final String SORT_TYPE_ASC = "asc";
	/** 降順を定数化 */
	private static final String SORT_TYPE_DESC = "desc";

	// プロパティ
	/** クエリ */
	public static final String PROP_QUERY = "Query";
	/** Null,String */
	private StringProperty _propQuery = new StringProperty(PROP_QUERY, false, true);

	/** ループ処理 */
	private static final String PROP_LOOP_PROCESS = "LoopProcess";
	/** Null,Boolean ,false */
	private BooleanProperty _propLoopProcess = new BooleanProperty(PROP_LOOP_PROCESS, true, false, false);

	/** 検索結果なしを例外にするか */
	private static final String PROP_COUNT_ZERO_EXCEPTION = "CountZeroException";
	/** Null,Boolean, true */
	private BooleanProperty _propZeroException = new BooleanProperty(PROP_COUNT_ZERO_EXCEPTION, true, false, true);

	/** 検索されなかった場合に例外にするか */
	private static final String PROP_NOT_FOUND_EXCEPTION = "NotFoundException";
	private ExceptionProperty _propNotFoundException = new ExceptionProperty(PROP_NOT_FOUND_EXCEPTION, ERROR_STATE_NOT_FOUND);

	/** 検索結果をソートするキーを指定する */
	public static final String PROP_SORTKEY = "SortKey";
	/** Null,String */
	private StringProperty _propSortKey = new StringProperty(PROP_SORTKEY, false, false);

	/** 検索結果をソートする際の昇順降順を指定する */
	public static final String PROP_SORTTYPE = "SortType";
	/** Null,Enumeration ,asc{asc,desc}*/
	private EnumProperty _propSortType = new EnumProperty(PROP_SORTTYPE, true, false, SORT_TYPE_ASC);

	/** 検索結果を出力する最大数 */
	public static final String PROP_LIMIT = "Limit";
	/** Null,Integer */
	private IntegerProperty _propLimit = new IntegerProperty(PROP_LIMIT, false, false);

	/** 取得するレコードの基準値となるレコードを指定する */
	public static final String PROP_OFFSET = "Offset";
	/** Null,Integer */
	private IntegerProperty _propOffset = new IntegerProperty(PROP_OFFSET, false, false);

	/** 各種ファイルを同期して取得するか */
	public static final String PROP_SYNC = "Sync";
	/** Null,Boolean */
	private BooleanProperty _propSync = new BooleanProperty(PROP_SYNC, false, false);

	/** 各種編集コンポーネントと同じように見やすいレイアウトにする */
	public static final String PROP_INDENT = "Indent";
	/** Null,Boolean */
	private BooleanProperty _propIndent = new BooleanProperty(PROP_INDENT, false, false);

	public static final String PROP_SEARCH_ITEMS = "SearchItems";
	/** Null,Category */
	private DummyCategoryProperty _propSearchItems = new DummyCategoryProperty(PROP_SEARCH_ITEMS);

	private FieldDefinition _fieldDefinition = null;

	/**
	 * Built in init with one entry per output field in definition order; createSelectColumns and
	 * createValues both depend on this order.
	 */
	private List<OutputField> _outputFieldList = new ArrayList<>();

	/**
	 * Rows not yet emitted in loop mode; only doExecute sets it, and term releases it.
	 */
	private LinkedList<Value[]> _loopList = null;

	public KintoneGetComponent() {
		super();
		/*** コネクタ受理フィールドタイプ定義 ***/
		// [入力コネクタ(1)]設定
		getInputConnector().setAcceptType(511);
		// 無限入力
		getInputConnector().setAcceptLinkCount(InputConnector.LINK_UNBOUNDED);
		// [出力コネクタ]
		getOutputConnector().setAcceptType(16);

		/*** プロパティ登録 ***/
		registProperty(_propQuery);
		registProperty(_propLoopProcess);
		registProperty(_propZeroException);
		registProperty(_propNotFoundException);
		registProperty(_propSortKey);
		registProperty(_propSortType);
		registProperty(_propLimit);
		registProperty(_propOffset);
		registProperty(_propSync);
		registProperty(_propIndent);
		registProperty(_propSearchItems);

		_propSortType.addEnumeration(SORT_TYPE_ASC);
		_propSortType.addEnumeration(SORT_TYPE_DESC);
	}

	/**
	 * コンポーネント名を取得します。
	 * @return コンポーネント名
	 */
	public String getComponentName() {
		return COMPONENT_NAME;
	}

	@Override
	public void init(ExecuteContext context) throws FlowException {
		super.init(context);
		StreamFactory factory = getOutputConnector().getStreamFactory();
		_fieldDefinition = ((StreamFactoryRecord) factory).getFieldDefinition();

		int fieldCount = _fieldDefinition.getFieldCount();
		// Cleared first so that a repeated init does not append duplicate fields and extra
		// columns.
		_outputFieldList.clear();
		for (int i = 0; i < fieldCount; i++) {
			Field field = _fieldDefinition.getField(i);
			OutputField outputField = new OutputField(field);
			_outputFieldList.add(outputField);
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

	/**
	 * コンポーネント処理
	 * @param context 実行コンテキスト
	 * @return true:ループ繰り返しなし false:ループ繰り返しあり
	 * @throws DBException kintoneデータベース例外
	 * @throws FlowException フロー例外
	 */
	@Override
	public boolean doExecute(ExecuteContext context)
			throws DBException, FlowException {

		// kintoneアプリID
		long appId = getAppId();
		// クエリ
		String query = _propQuery.strValue();
		// 取得列名
		String[] selectColumns = createSelectColumns();

		LinkedList<Value[]> valuesList = select(context, appId, query, selectColumns);
		int size = valuesList.size();

		if (size == 0) {
			// With CountZeroException off, an empty stream is emitted and the run ends instead of
			// failing with state 2.
			if (_propZeroException.booleanValue())
				throw new ComponentExceptionByMessageCode(this, ERROR_CODE_NOT_FOUND, ERROR_STATE_NOT_FOUND);
			this.setOutputStream(getOutputConnector().getStreamFactory().createEmptyStream());

			return true;
		} else if (this.loopPossibility() && size > 1) {
			_loopList = valuesList;
			Value[] values = _loopList.removeFirst();
			getOutputConnector().setStream(this.createStream(values));
			return false;
		}

		getOutputConnector().setStream(this.createStream(valuesList));
		return true;
	}

	public int executeLoop(ExecuteContext context) throws FlowException {
		// Relies on doExecute having stored the remaining rows; it returns 0 once the last row is
		// emitted and 1 while rows remain.
		Value[] values = _loopList.removeFirst();
		getOutputConnector().setStream(this.createStream(values));
		return _loopList.isEmpty() ? 0 : 1;
	}

	private String[] createSelectColumns() {
		String[] columns = new String[_outputFieldList.size()];
		int i = 0;
		for (OutputField field : _outputFieldList) {
			columns[i] = field.getName();
			i++;
		}
		return columns;
	}

	private LinkedList<Value[]> select(ExecuteContext context, long appId, String query, String[] columns) throws DBException, FlowException {
		LinkedList<Value[]> outputValuesList = new LinkedList<>();

		int apiLimit = this.getAPILimit();

		if (!_propSortKey.isNull()) {
			// The sort key and direction are appended as raw text before the limit and offset
			// clauses, which are later rewritten in place.
			query += " order by " + _propSortKey.strValue() + " " + _propSortType.strValue();
		}

		int limit = _propLimit.intValue();
		// A null offset starts from the first record.
		int offset = _propOffset.isNull() ? 0 : _propOffset.intValue();

		// A limit of zero or less fetches everything, reading pages of apiLimit rows until a page
		// comes back empty. For example, with apiLimit 500 the offsets 0, 500, 1000 and so on are
		// queried, and a short page still causes one more call, which returns nothing.
		if (limit <= 0) {
			// 全件取得
			query += " limit " + apiLimit;
			query += " offset " + offset;

			for (;;) {
				int size = callSelect(appId, query, columns, outputValuesList);
				// The row count from callSelect is the only stop condition here, so the offset
				// keeps advancing until a page returns no rows.
				if (size == 0) break;

				// オフセット設定
				offset += apiLimit;
				query = KintoneUtil.replaceOffset(query, offset);
				// 1周したらジョブ実行時間を通知しておく
				context.notifyRunning();
			}

			return outputValuesList;
		}

		// A positive limit is split into full pages plus a remainder. For example, limit 1200 with
		// apiLimit 500 gives loopCount 2 and lastLimit 200, so rows are read at offsets 0 and 500
		// with limit 500, then at offset 1000 with limit 200.
		int loopCount = limit / apiLimit;
		int lastLimit = limit % apiLimit;

		query += " limit " + apiLimit;
		query += " offset " + offset;

		for (int i = 0; i < loopCount; i++) {
			// The returned row count is ignored, so a short page does not stop the remaining
			// calls.
			callSelect(appId, query, columns, outputValuesList);
			// オフセット設定
			offset += apiLimit;
			query = KintoneUtil.replaceOffset(query, offset);
			// 1周したらジョブ実行時間を通知しておく
			context.notifyRunning();
		}

		if (lastLimit > 0) {
			// The loop already moved the offset past the last full page, so only the limit changes
			// here.
			query = KintoneUtil.replaceLimit(query, lastLimit);
			callSelect(appId, query, columns, outputValuesList);
		}

		return outputValuesList;
	}

	private int callSelect(long appId, String query, String[] columns, List<Value[]> outputValuesList) throws DBException, FlowException {
		ResultSet rs = getConnection().select(appId, query, columns, false);
		while (rs.next()) {
			outputValuesList.add(createValues(rs));
		}

		// The fetch-all loop uses this count to detect the empty page that ends paging.
		return rs.size();
	}

	private StreamDataObject createStream(Value[] outputValues) {
		List<Value[]> outputValuesList = new ArrayList<>(1);
		outputValuesList.add(outputValues);
		return new StreamDataRecordByList(outputValuesList, getOutputConnector().getStreamFactory().getFieldDefinition());
	}

	private StreamDataObject createStream(List<Value[]> outputValuesList) {
		return new StreamDataRecordByList(outputValuesList, _fieldDefinition);
	}

	private Value[] createValues(ResultSet rs) throws FlowException {
		// Values go in _outputFieldList order, which matches both the selected columns and the
		// output field definition.
		Value[] values = new Value[_outputFieldList.size()];

		int i = 0;
		for (OutputField outputField : _outputFieldList) {
			values[i] = this.createValue(rs, outputField);
			i++;
		}

		return values;
	}

	private Value createValue(ResultSet rs, OutputField outputField) throws FlowException {
		String fieldName = outputField.getName();
		Value.Type valueType = outputField.getType();
		FieldType fieldType = getFieldType(rs, fieldName);
		try {
			// When no field type is found for the name, the result is a null of the output field's
			// type rather than an error.
			if (fieldType == null)
				return new Value(valueType, null);

			switch (fieldType) {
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
					return new Value(valueType, rs.getString(fieldName));
				// Date and date-time values are built without the output type, so their Value type
				// comes from the object the result set returns.
				case DATE:
					return new Value(rs.getDate(fieldName));
				case DATETIME:
				case CREATED_TIME:
				case UPDATED_TIME:
					return new Value(rs.getDateTime(fieldName));
				case CHECK_BOX:
				case MULTI_SELECT:
				case CATEGORY: {
					// Multiple selections are joined with commas; for example, A and B become
					// "A,B".
					List<String> strList = rs.getStrings(fieldName);
					return new Value(String.join(",", strList));
				}
				case FILE: {
					List<FileDto> fileDtoList = rs.getFiles(fieldName);
					return new Value(valueType, toStringFromFileDtoList(fileDtoList, outputField));
				}
				case CREATOR:
				case MODIFIER: {
					UserDto userDto = rs.getUser(fieldName);
					// Creator and modifier fields output the user code or the user name, depending
					// on the output field, and null otherwise.
					if (outputField.isCodeField())
						return new Value(valueType, userDto.getCode());
					else if (outputField.isNameField())
						return new Value(valueType, userDto.getName());
					else
						return new Value(valueType, null);
				}
				case USER_SELECT:
				case ORGANIZATION_SELECT:
				case GROUP_SELECT:
				case STATUS_ASSIGNEE: {
					List<UserDto> userDtoList = rs.getUsers(fieldName);
					return new Value(valueType, toStringFromUserDtoList(userDtoList, outputField));
				}
				case SUBTABLE:
					return new Value(valueType, rs.getString(fieldName));
				// Revision and id are read from the record itself, not through the field name.
				case __REVISION__:
					return new Value(rs.getRevision());
				case __ID__:
					return new Value(rs.getId());
				default:
					return new Value(valueType, rs.getString(fieldName));
			}
		} catch (ValueConvertException e) {
			// A conversion failure is reported under message code 1 with the field name and its
			// raw string value.
			throw new  ComponentExceptionByMessageCode(this, ERROR_CODE_VALUE_CONVERT,
					fieldName, rs.getString(fieldName));
		}
	}

}
