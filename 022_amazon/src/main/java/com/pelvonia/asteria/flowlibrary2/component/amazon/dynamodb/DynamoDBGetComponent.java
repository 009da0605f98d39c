/*
 * Reads items from a DynamoDB table by one of three search types, turns each item into a record
 * using the output field definition, and sends the records either one per loop pass or all at
 * once. execute picks the search and keeps the scan or query builder, and each executeScan or
 * executeQuery call stores that page's last evaluated key in _lastEvaluatedKey. reExecute passes
 * that key as the exclusive start key to fetch the next page and appends the page to _loopList. In
 * loop mode execute sends the first record and each executeLoop call sends one more, fetching a
 * further page when the list runs dry. endFlow clears this per-run state, so execute must run
 * before executeLoop in each flow.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.dynamodb;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.amazon.dynamodb.plugin.DynamoDBReceiver;
import com.pelvonia.asteria.flowlibrary2.component.amazon.dynamodb.util.DynamoDBUtil;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryRecord;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.value.Value;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import software.amazon.awssdk.services.dynamodb.model.QueryRequest;
import software.amazon.awssdk.services.dynamodb.model.QueryResponse;
import software.amazon.awssdk.services.dynamodb.model.ScanRequest;
import software.amazon.awssdk.services.dynamodb.model.ScanResponse;

/**
 * <b>名称</b>　　　　　　: DynamoDB取得コンポーネント<br>
 * <b>機能概要</b>　　　　: DynamoDBからデータを取得する。
 * 　　　　　　　　　　　　　「Get」「Scan」「Query」のいずれかで検索を行い、結果を出力する。<br>
 */
public class DynamoDBGetComponent extends DynamoDBSearchComponent {

	/**
	 * Name of the sort-order property, used only by Query; at 247 only the exact value ASC is
	 * compared, so DESC, an empty value or any other text all give descending order.
	 */
	private static final String PROP_SEQUENCE = "Sequence"; //$NON-NLS-1$

	private static final String SEQUENCE_ASC = "ASC"; //$NON-NLS-1$
	private static final String SEQUENCE_DESC = "DESC"; //$NON-NLS-1$

	/** ソート順プロパティ*/
	private StringProperty _sequence = new StringProperty(PROP_SEQUENCE,false,true);

	/** ループプロセス有効フラグ */
	private BooleanProperty _loop = new BooleanProperty("LoopProcess",true,false,false); //$NON-NLS-1$

	/** 共通Client */
	private DynamoDbClient _client = null;
	/** スキャンリクエスト */
	private ScanRequest.Builder _scanRequest = null;
	/** クエリリクエスト */
	private QueryRequest.Builder _queryRequest = null;
	/** 終了キー */
	private Map<String,AttributeValue> _lastEvaluatedKey;
	/** フィールド定義 */
	private FieldDefinition _fieldDefinition = null;
	/** 取得結果(ループ処理用) */
	private List<Value[]> _loopList = null;

	/** コンポーネント名 */
	private static final String COMPONENT_NAME = "AWS_DynamoDBGet"; //$NON-NLS-1$

	/**
	 * コンストラクタ。
	 */
	public DynamoDBGetComponent() {
		// Both properties are registered so the flow can set them; _loop decides between sending
		// one record per loop pass and sending everything in one stream.
		registerComponentProperties(_sequence,_loop);
		getOutputConnector().setAcceptType(16);
		// Plugin定義
		registerPlugin(DynamoDBReceiver.class);
	}

	@Override
	public String getComponentName() {
		return COMPONENT_NAME;
	}

	@Override
	public boolean execute(ExecuteContext context) throws FlowException {
		try {
			// The client is kept in a field because reExecute and executeLoop fetch later pages on
			// later calls with the same client.
			_client = getDynamoDbClient(context);

			String tableName = _tableName.strValue();
			if (StringUtil.isEmpty(tableName)) {
				throw new ComponentExceptionByMessageCode(this, "2", _tableName.getName()); //$NON-NLS-1$
			}

			String tableHashKeyForScan = null;
			String tableRangeKeyForScan = null;

			// The field definition is kept so that pages fetched later in reExecute are converted
			// with the same definition as the first page.
			_fieldDefinition = getOutputConnector().getStreamFactory().getFieldDefinition();

			//テーブルのキーを取得
			String[] keyInfo = DynamoDBUtil.getKeyInfo(_client,tableName);
			// keyInfo[0] is the table's hash key name and keyInfo[1] its range key name; both go
			// to the scan builder.
			tableHashKeyForScan = keyInfo[0];
			tableRangeKeyForScan = keyInfo[1];

			List<Map<String,AttributeValue>> response = null;
			// The search type is matched exactly and case-sensitively; any other value reaches the
			// throw at 111.
			if (_searchType.strValue().equals("Get")) { //$NON-NLS-1$
				// Get makes a single call; only executeScan and executeQuery assign
				// _lastEvaluatedKey, so paging below depends on those two paths.
				response = executeGet(_client);
			} else if (_searchType.strValue().equals("Scan")) { //$NON-NLS-1$
				// The builder is kept in a field so reExecute can set exclusiveStartKey on it and
				// build the next page's request.
				_scanRequest = createScanRequestBuilder(_fieldDefinition,tableHashKeyForScan,tableRangeKeyForScan);
				response = executeScan(_client,_scanRequest);
			} else if (_searchType.strValue().equals("Query")) { //$NON-NLS-1$
				_queryRequest = createQueryRequestBuilder();
				response = executeQuery(_client,_queryRequest);
			} else {
				throw new ComponentExceptionByMessageCode(this, "4", _searchType.strValue()); //$NON-NLS-1$
			}

			// Pages are read until one holds records or none remains, then the zero-result rule is
			// checked; later pages arrive through reExecute.
			List<Value[]> valuesList = response.stream().map(s -> DynamoDBUtil.createRecord(s, _hashName.strValue(), _rangeName.strValue(),_fieldDefinition)).collect(Collectors.toList());
			// _loopList holds the records not yet sent, and in loop mode each output takes one
			// from its head; reExecute appends each further page to it.
			_loopList = valuesList;
			// A page can hold no items while a last evaluated key remains, so pages are fetched
			// until one yields records or none is left; notifyRunning is called after each fetch.
			while (_loopList.isEmpty() && _lastEvaluatedKey != null && _lastEvaluatedKey.size() != 0) {
				reExecute();
				context.notifyRunning();
			}
			// Reached only when every page has been read and none yielded a record.
			if (_loopList.isEmpty()) {
				if (_zeroException.booleanValue()) {
					// 取得結果0件の場合でexceptionチェックがON時
					throw new ComponentExceptionByMessageCode(this,"3",4); //$NON-NLS-1$
				} else {
					// 取得結果0件の場合でexceptionチェックがOFF時
					setOutputStream(getOutputConnector().getStreamFactory().createEmptyStream());
					return true;
				}
			}

			// In loop mode the first record goes out now; the result is true only if that record
			// was the whole result, e.g. 3 records and no key sends one, leaves 2 and returns
			// false so executeLoop sends the rest.
			if (isLoopProcess()) {
				// ループに載せる
				setOutputStream(createOutputStream());
				// 取得結果が残っている場合はfalseを返してループを続ける
				return _loopList.isEmpty()
							&&
						(_lastEvaluatedKey == null || _lastEvaluatedKey.size() == 0);
			} else {
				// 全件取得後にループ無しの後段コンポーネントへ送信
				// 全件取ってくる
				while (_lastEvaluatedKey != null && _lastEvaluatedKey.size() != 0) {
					// Without the loop every remaining page is fetched into _loopList first, so
					// one stream carries all records.
					reExecute();
					context.notifyRunning();
				}
				StreamFactoryRecord streamFactory = (StreamFactoryRecord)getOutputConnector().getStreamFactory();
				setOutputStream(streamFactory.create(_loopList));
				return true;
			}
		} catch (AwsServiceException e) {
			if (context.isDebugInfoEnabled()) {
				// The AWS error code is logged only when debug info is enabled; the exception is
				// converted in both cases.
				context.debugInfo(e.awsErrorDetails().errorCode() + " , " + e.getMessage(), e); //$NON-NLS-1$
			}
			throw createComponentExceptionByAwsServiceException(e,1,e.getMessage());
		} catch (SdkException e) {
			throw createComponentExceptionBySdkException(e,2,"301"); //$NON-NLS-1$
		}
	}

	/**
	 * Fetches the next page for Scan or Query by starting after _lastEvaluatedKey; the executeScan
	 * or executeQuery call overwrites that key with the new page's key.
	 */
	private void reExecute() throws FlowException {
		List<Map<String,AttributeValue>> response = null;
		if (_searchType.strValue().equals("Scan")) { //$NON-NLS-1$
			_scanRequest.exclusiveStartKey(_lastEvaluatedKey);
			response = executeScan(_client,_scanRequest);
		} else if (_searchType.strValue().equals("Query")) { //$NON-NLS-1$
			_queryRequest.exclusiveStartKey(_lastEvaluatedKey);
			response = executeQuery(_client,_queryRequest);
		}

		List<Value[]> valuesList = response.stream().map(s -> DynamoDBUtil.createRecord(s, _hashName.strValue(), _rangeName.strValue(),_fieldDefinition)).collect(Collectors.toList());
		// The new page is appended behind any records still waiting, so records go out in the
		// order DynamoDB returned them.
		_loopList.addAll(valuesList);
	}

	@Override
	public int executeLoop(ExecuteContext context) throws FlowException {
		try {

			// A page is fetched only when no record is waiting and a last evaluated key remains.
			if (_loopList.isEmpty() && (_lastEvaluatedKey != null && _lastEvaluatedKey.size() != 0)) {
				// ループ処理用リストが空の場合は次のレコードを(存在する場合)取得。
				reExecute();
			}

			// 取得結果0件の場合
			if (_loopList.isEmpty()) {
				// No record is left even after the fetch, so nothing is sent on this pass.
				return 2;
			}

			// ループ処理用リストからレコードを取り出す。
			setOutputStream(createOutputStream());

			// 取得結果が尽きるまでループを回す。(1:継続, 0:終了)
			return (!_loopList.isEmpty() ||
						(_lastEvaluatedKey != null && _lastEvaluatedKey.size() != 0)) ?
								1 : 0;
		} catch (AwsServiceException e) {
			if (context.isDebugInfoEnabled()) {
				context.debugInfo(e.awsErrorDetails().errorCode() + " , " + e.getMessage(), e); //$NON-NLS-1$
			}
			throw createComponentExceptionByAwsServiceException(e,1,e.getMessage());
		} catch (SdkException e) {
			throw createComponentExceptionBySdkException(e,2,"301"); //$NON-NLS-1$
		}
	}

	@Override
	public void endFlow(ExecuteContext context) {
		// Clears per-run state so the next flow run starts without leftover builders, keys or
		// records.
		_scanRequest = null;
		_queryRequest = null;
		_lastEvaluatedKey = null;
		_fieldDefinition = null;
		_loopList = null;
	}

	@Override
	public boolean loopPossibility() {
		// Loop behaviour is reported from the LoopProcess property value.
		return _loop != null ? isLoopProcess() : false;
	}

	/**
	 * ループプロセスを使用するかどうか
	 * @return ループプロセスを使用する場合はtrue
	 */
	private boolean isLoopProcess() {
		return _loop.booleanValue();
	}

	/**
	 * ループ処理用リストの先頭レコードを格納したOutput用ストリームを作成する。<br>
	 * @return StreamDataObject StreamFactoryを用いて構築したStream
	 * @throws StreamException 処理中にエラーが発生した場合に送出
	 */
	private StreamDataObject createOutputStream() throws StreamException {
		// 結果の取り出し
		List<Value[]> retList = new ArrayList<Value[]>();
		// Takes the head record off _loopList, so each call sends exactly one record and shrinks
		// the list by one.
		retList.add(_loopList.remove(0));

		StreamFactoryRecord factory = (StreamFactoryRecord)getOutputConnector().getStreamFactory();

		return factory.create(retList);
	}

	private QueryRequest.Builder createQueryRequestBuilder() throws FlowException {
		QueryRequest.Builder queryRequest = createQueryRequestBuilder(_fieldDefinition);
		// scanIndexForward is true only when the property is exactly ASC.
		queryRequest.scanIndexForward(_sequence.strValue().equals(SEQUENCE_ASC));
		return queryRequest;
	}

	public List<Map<String,AttributeValue>> executeQuery(DynamoDbClient client, QueryRequest.Builder queryRequest) throws FlowException, AwsServiceException, SdkException {
		QueryResponse result = client.query(queryRequest.build());
		// DynamoDB returns no last evaluated key on the final page, which is why the callers test
		// for both null and an empty map.
		_lastEvaluatedKey = result.lastEvaluatedKey();
		return result.items();
	}

	public List<Map<String,AttributeValue>> executeScan(DynamoDbClient client, ScanRequest.Builder scanRequest) throws FlowException, AwsServiceException, SdkException {
		ScanResponse result = client.scan(scanRequest.build());
		_lastEvaluatedKey = result.lastEvaluatedKey();
		return result.items();
	}
}
