/*
 * Reads items from a DynamoDB table with paged Scan requests and outputs them as stream records
 * whose columns follow the output connector's field definition. init builds one reusable
 * ScanRequest builder from the table, limit, filter expression and placeholder properties. It also
 * creates the client and caches the field definition. execute and executeLoop then share that
 * builder and the last evaluated key, which scanNextPage moves forward page by page. Without
 * looping, execute gathers every page into one stream; with looping, it hands out one record per
 * call from a shared buffer that executeLoop refills from the next page.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.dynamodb;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.ComponentCompiler;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.amazon.dynamodb.plugin.DynamoDBReceiver;
import com.pelvonia.asteria.flowlibrary2.component.amazon.dynamodb.property.DynamoDBScanFilterCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.component.amazon.dynamodb.property.DynamoDBScanNameFilterCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.component.amazon.dynamodb.util.FilterExpressionValue;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.Field;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataRecordByList;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import software.amazon.awssdk.services.dynamodb.model.ScanRequest;
import software.amazon.awssdk.services.dynamodb.model.ScanResponse;

public class DynamoDBScanComponent extends DynamoDBComponent {

	// インスタンスを識別するための名前 この値は一意である必要があります
	private static final String COMPONENT_NAME = "AWS_DynamoDBScan";

	// DynamoDBScanのプロパティを格納する変数
	private static final String PROP_TABLE_NAME 			= "TableName";
	private static final String PROP_LIMIT					= "Limit";
	private static final String PROP_FILTER_EEXPRESSION 	= "FilterExpression";
	private static final String PROP_FILTER_EEXPRESSION_NAME = "FilterExpressionName";
	private static final String PROP_FILTER_EEXPRESSION_VALUE = "FilterExpressionValue";

	// エラーコード
	private static final String CODE_NOT_FOUND	= "2";
	// プロパティのIndexをエラー番号とする
	private final int ERROR_CODE_FILTER_NAME = 3;
	private final int ERROR_CODE_FILTER_VALUE = 4;

	// プロパティ
	private StringProperty _tableName = new StringProperty(PROP_TABLE_NAME, true, true);
	/**
	 * A limit of 0 (the default) or less adds no Limit to the request, so each page is bounded
	 * only by the service's own page size.
	 */
	private IntegerProperty _limit = new IntegerProperty(PROP_LIMIT, false, true, 0);
	private StringProperty _filterExpression = new StringProperty(PROP_FILTER_EEXPRESSION, false, true);
	private DynamoDBScanNameFilterCategoryProperty _nameFilter = new DynamoDBScanNameFilterCategoryProperty(PROP_FILTER_EEXPRESSION_NAME);
	private DynamoDBScanFilterCategoryProperty _valueFilter = new DynamoDBScanFilterCategoryProperty(PROP_FILTER_EEXPRESSION_VALUE);
	/**
	 * LoopProcess defaults to false; when true the component outputs one record per execution, and
	 * loopPossibility reports that it can loop.
	 */
	private BooleanProperty _loop = new BooleanProperty("LoopProcess", true, false, false);
	/**
	 * CountZeroException defaults to true, so a scan that finds no records at all fails unless
	 * this is switched off.
	 */
	private BooleanProperty _zeroException = new BooleanProperty("CountZeroException", true, false, true);
	private ExceptionProperty _notFoundException = new
			ExceptionProperty("NotFoundException", 4);

	// 実行時の状態
	private List<Value[]> _loopList = null;
	/**
	 * Built in init and reused for every page; scanNextPage changes only its exclusive start key.
	 */
	private ScanRequest.Builder _scanRequest = null;
	private DynamoDbClient _client = null;
	private FieldDefinition _fd = null;
	/**
	 * Null or empty means no further page remains; otherwise it holds the key where the last
	 * response stopped, used as the start of the next scan.
	 */
	private Map<String, AttributeValue> _lastEvaluatedKey = null;

	public DynamoDBScanComponent() {
		super();
		// プロパティを登録する
		registerProperty(_tableName);
		registerProperty(_filterExpression);
		registerProperty(_nameFilter);
		registerProperty(_valueFilter);
		registerProperty(_loop);
		registerProperty(_limit);
		registerProperty(_zeroException);
		registerProperty(_notFoundException);

		registerPlugin(DynamoDBReceiver.class);
	}

	@Override
	public String getComponentName() {
		return COMPONENT_NAME;
	}

	@Override
	public void init(ExecuteContext context) throws FlowException {
		super.init(context);

		_scanRequest = ScanRequest.builder().tableName(_tableName.strValue());
		if (_limit.intValue() > 0) {
			_scanRequest.limit(_limit.intValue());
		}

		// scanRequestの作成
		if (StringUtil.isEmpty(_filterExpression.strValue()) == false) {
			// Name and value placeholders are added only when a filter expression is given;
			// without one they are not sent even if configured.
			_scanRequest.filterExpression(_filterExpression.strValue());

			Map<String, String> expressionAttributeNames = _nameFilter.getFilterMap();
			if (expressionAttributeNames.size() > 0) {
				_scanRequest.expressionAttributeNames(expressionAttributeNames);
			}

			// expressionAttributeValues
			Map<String, AttributeValue> expressionAttributeValues = _valueFilter
					.getNameList().stream()
					.map(s -> new FilterExpressionValue(s, _valueFilter.getType(s),
							_valueFilter.get(s).strValue()))
					.collect(Collectors.toMap(FilterExpressionValue::getName,
							FilterExpressionValue::toAttributeValue));

			// Each value property becomes a typed AttributeValue through FilterExpressionValue,
			// keyed by its name; Collectors.toMap throws IllegalStateException if two entries
			// share a name.
			_scanRequest.expressionAttributeValues(expressionAttributeValues);
		}

		// Amazon DynamoDBへアクセスするDynamoDBClientオブジェクトを作成します
		_client = getDynamoDbClient(context);

		// 出力ストリームのストリームフォーマットを取得します
		_fd = getOutputConnector().getStreamFactory().getFieldDefinition();
	}

	@Override
	public boolean execute(ExecuteContext context) throws FlowException {
		ScanResponse result;
		try {
			// Amazon DynamoDBからデータを読み込みます
			result = _client.scan(_scanRequest.build());

			// レコードのリストを作成する
			List<Value[]> list = createValuesList(result, _fd);
			// The key is kept so that later pages, read in this call or in executeLoop, continue
			// from where this response stopped.
			_lastEvaluatedKey = result.lastEvaluatedKey();
			// Pages are read until one holds records or no page remains.
			while (list.size() == 0 && _lastEvaluatedKey != null && !_lastEvaluatedKey.isEmpty()) {
				// With a filter, a page can come back empty while more pages remain, so an empty
				// first page alone does not mean there are no results.
				list = scanNextPage();
			}
			// Reaching here with an empty list means every page was read and none held a record.
			if (list.size() == 0) {
				// 0件のレコードの場合
				if (_zeroException.booleanValue()) {
					// 0件を許可していない場合、エラーを返却する
					throw new ComponentExceptionByMessageCode(this, CODE_NOT_FOUND,
							ERROR_CODE_FILTER_VALUE);
				}
				else {
					// 0件を許可している場合空の出力ストリームを出力する
					setOutputStream(getOutputConnector().getStreamFactory().createEmptyStream());

					// コンポーネント実行は正常終了です
					return true;
				}
			}

			// In loop mode, true tells the engine no records remain and false that executeLoop
			// must deliver more; e.g. a single page of 3 records with no next key outputs the
			// first, leaves 2 in the buffer and returns false, while 1 record with no next key
			// returns true.
			if (isLoopProcess()) {
				// ループ処理を行う場合

				// １レコードごとのループ用一時保管場所にレコードを保管する。
				_loopList = list;

				// 最初のレコードをセットする
				setOutputStream(createOutputStream());

				// 次があるか・ないかで戻り値が変化する
				if (_loopList.size() == 0
						&& (_lastEvaluatedKey == null || _lastEvaluatedKey.isEmpty())) {
					// 次はない
					return true;
				}
				else {
					// 次はある
					return false;
				}
			}
			else {
				// ループが行われない場合
				// 後続のページをすべて読み込み、一つのストリームに入れる

				while (_lastEvaluatedKey != null && !_lastEvaluatedKey.isEmpty()) {
					// Every remaining page is appended to the first page's list, so all matching
					// items are held in memory at once before the stream is made.
					list.addAll(scanNextPage());
				}

				// レコードのリストをストリームにして出力する
				setOutputStream(new StreamDataRecordByList(list, _fd));

				// 常にtrue
				return true;
			}
		}
		catch (AwsServiceException e) {
			// The AWS error code is included in the debug output only when debug info is enabled;
			// the rethrow below happens either way.
			if (context.isDebugInfoEnabled()) {
				// 何らかの理由での失敗、詳細をデバッグ出力する
				context.debugInfo(e.awsErrorDetails().errorCode() + " , " + e.getMessage(), e);
			}
			// Service-side failures map to component error 1 and other SDK failures to error 2, in
			// both execute and executeLoop.
			throw createComponentExceptionByAwsServiceException(e, 1, e.getMessage());
		}
		catch (SdkException e) {
			throw createComponentExceptionBySdkException(e, 2, "301");
		}
	}

	@Override
	public int executeLoop(ExecuteContext context) throws FlowException {
		// An empty buffer means the current page is used up, so the next page is read into it.
		if (_loopList.size() == 0) {
			try {
				// _lastEvaluatedKeyをセットし、再びDynamoDBへ呼び出しを行う
				_loopList.addAll(scanNextPage());
			}
			catch (AwsServiceException e) {
				if (context.isDebugInfoEnabled()) {
					// 何らかの理由での失敗、詳細をデバッグ出力する
					context.debugInfo(e.awsErrorDetails().errorCode() + " , " + e.getMessage(), e);
				}
				throw createComponentExceptionByAwsServiceException(e, 1, e.getMessage());
			}
			catch (SdkException e) {
				throw createComponentExceptionBySdkException(e, 2, "301");
			}
		}

		// A newly read page can itself be empty after filtering; then 2 is returned and no stream
		// is set for this call.
		if (_loopList.size() == 0) {
			return 2;
		}

		// ストリームを生成し、サブフローへ返却する
		setOutputStream(createOutputStream());

		// 次のレコードがあるか・ないかで戻り値が変化する
		if (_loopList.size() == 0
				&& (_lastEvaluatedKey == null || _lastEvaluatedKey.isEmpty())) {
			// サブフローを終了する
			return 0;
		}
		// サブフローをループする
		else {
			return 1;
		}
	}

	@Override
	public void endFlow(ExecuteContext context) {
		// Clears the per-run state so that the next run must go through init again to rebuild the
		// request and field definition.
		_loopList = null;
		_scanRequest = null;
		_fd = null;
		_lastEvaluatedKey = null;
	}

	@Override
	protected ComponentCompiler getCompiler() {
		return new ComponentCompiler(this) {
			@Override
			protected void postCompile() {
				// 親コンポーネントのpostCompileを実行する
				super.postCompile();

				// Each property name that the name filter reports as invalid raises error 3, and
				// each reported by the value filter raises error 4, one error per name.
				List<String> errorFilterNames = _nameFilter.getErrorProperty();
				for (String name : errorFilterNames) {
					onComponentError(ERROR_CODE_FILTER_NAME, name);
				}

				errorFilterNames = _valueFilter.getErrorProperty();
				for (String name : errorFilterNames) {
					onComponentError(ERROR_CODE_FILTER_VALUE, name);
				}
			}
		};
	}

	@Override
	public boolean loopPossibility() {
		return _loop != null ? isLoopProcess() : false;
	}

	private boolean isLoopProcess() {
		return _loop.booleanValue();
	}

	private StreamDataObject createOutputStream() {
		List<Value[]> retList = new ArrayList<>();
		// Removes the head of the shared buffer, so each call shrinks it by one; callers check
		// that it is not empty first.
		retList.add(_loopList.remove(0));
		return new StreamDataRecordByList(retList,
				getOutputConnector().getStreamFactory().getFieldDefinition());
	}

	/**
	 * Reads the page after _lastEvaluatedKey and moves the key on to the page after that one.
	 */
	private List<Value[]> scanNextPage() {
		// The start key stays on the shared builder, so it carries into every later request built
		// from it.
		_scanRequest.exclusiveStartKey(_lastEvaluatedKey);
		// Amazon DynamoDBからデータを読み込みます
		ScanResponse result = _client.scan(_scanRequest.build());
		_lastEvaluatedKey = result.lastEvaluatedKey();
		return createValuesList(result, _fd);
	}

	/**
	 * 一つのレコードを表すリストの列として出力する。
	 */
	private List<Value[]> createValuesList(ScanResponse res, FieldDefinition fieldDefinition) {
		// One output record per returned item, kept in the order of the response.
		return res.items().stream().map(s -> createRecord(s, fieldDefinition))
				.collect(Collectors.toList());
	}

	/**
	 * Amazon DynamoDBのレコードをAsteria Valueのレコードに変換する
	 *
	 * @param map Amazon DynamoDBのレコード
	 * @param fieldDefinition 出力のフォーマット
	 * @return Asteria Valueのレコード
	 */
	private Value[] createRecord(Map<String, AttributeValue> map,
			FieldDefinition fieldDefinition) {
		// Each output field is looked up in the item by its field name; attributes not in the
		// field definition are dropped, and a missing attribute becomes an empty Value of the
		// field's type.
		Value[] values = new Value[fieldDefinition.getFieldCount()];
		for (int i = 0; i < fieldDefinition.getFieldCount(); i++) {
			Field field = fieldDefinition.getField(i);
			String fieldName = field.getName();
			AttributeValue value = map.get(fieldName);
			if (value == null) {
				// 値が存在しない場合
				values[i] = new Value(field.getValueType());
			}
			else {
				// Numeric field types read the N attribute; if the text can't be converted to the
				// field's type, it is kept as is through the single-argument constructor.
				if (field.getValueType().equals(Value.TYPE_DECIMAL)) {
					try {
						values[i] = new Value(Value.TYPE_DECIMAL, value.n());
					}
					catch (ValueConvertException e) {
						values[i] = new Value(value.n());
					}
				}
				else if (field.getValueType().equals(Value.TYPE_DOUBLE)) {
					try {
						values[i] = new Value(Value.TYPE_DOUBLE, value.n());
					}
					catch (ValueConvertException e) {
						values[i] = new Value(value.n());
					}
				}
				else if (field.getValueType().equals(Value.TYPE_INTEGER)) {
					try {
						values[i] = new Value(Value.TYPE_INTEGER, value.n());
					}
					catch (ValueConvertException e) {
						values[i] = new Value(value.n());
					}
				}
				else if (field.getValueType().equals(Value.TYPE_BINARY)) {
					// A binary field with no B attribute gets an empty binary Value instead of
					// failing.
					values[i] = value.b() != null ? new Value(value.b().asByteArray())
							: new Value(field.getValueType());
				}
				else if (field.getValueType().equals(Value.TYPE_BOOLEAN)) {
					values[i] = new Value(value.bool());
				}
				else if (field.getValueType().equals(Value.TYPE_DATETIME)) {
					// 日付型に変換する。変換できない場合は文字列として取得する
					try {
						values[i] = new Value(Value.TYPE_DATETIME, value.s());
					}
					catch (ValueConvertException e) {
						values[i] = new Value(value.s());
					}
				}
				else {
					// Every other field type reads the S attribute.
					values[i] = new Value(value.s());
				}

				// NULLの場合はNULLのValueとする
				if (value.nul() != null) {
					// An attribute with NUL set to true overrides whatever Value was built above
					// and turns it into a null Value.
					if (value.nul().booleanValue()) {
						values[i].setNull();
					}
				}
			}
		}

		return values;
	}

}
