/*
 * Writes each record of the input stream as an item to a DynamoDB table through BatchWriteItem,
 * then outputs one record per written item with a RequestStatus flag. execute maps input field
 * names to their types, createPutRequest turns each record into a put request, and requests are
 * collected until BatchLimit is reached. executeBatch sends the batch, resends unprocessed items
 * up to three calls in all, and adds output records through createRecord, which marks items still
 * unprocessed as false. _unprocessedCount and _recordSize add up across batches and become the
 * FailedCount and SuccessCount properties at the end.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.dynamodb;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.amazon.dynamodb.plugin.DynamoDBReceiver;
import com.pelvonia.asteria.flowlibrary2.component.amazon.dynamodb.util.DynamoDBUtil;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.Field;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.Record;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryRecord;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.value.Value;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import software.amazon.awssdk.services.dynamodb.model.BatchWriteItemRequest;
import software.amazon.awssdk.services.dynamodb.model.BatchWriteItemResponse;
import software.amazon.awssdk.services.dynamodb.model.PutRequest;
import software.amazon.awssdk.services.dynamodb.model.WriteRequest;

/**
 * <b>名称</b>　　　　　　:  DynamoDB登録コンポーネント
 * <b>機能概要</b>　　　　: Listを参照し値を取得、DynamoDBへ保存を行う。<br>
 * 　　　　　　　　　　　　　登録に成功した場合はtrue,失敗した場合はfalseを<br>
 * 　　　　　　　　　　　　　「RequestStatus」に格納し出力する。<br>
 */
public class DynamoDBPutComponent extends DynamoDBComponent {

	/**
	 * AWS error code for an item collection over its size limit;
	 * convertAWSErrorCodeToComponentErrorCode maps it to the component code 207.
	 */
	private static final String AWS_ERROR_CODE_ITEM_COLLECTION_SIZE_LIMIT_EXCEEDED_EXCEPTION = "ItemCollectionSizeLimitExceededException"; //$NON-NLS-1$

	private static final String ERROR_CODE_REQUIRED_PROP_NOT_FOUND = "2"; //$NON-NLS-1$

	private static final String COMPONENT_ERROR_CODE_ITEM_COLLECTION_SIZE_LIMIT_EXCEEDED_EXCEPTION = "207"; //$NON-NLS-1$

	/** コンポーネント名 */
	private static final String COMPONENT_NAME = "AWS_DynamoDBPut"; //$NON-NLS-1$

	private static final String PROP_TABLE_NAME = "TableName"; //$NON-NLS-1$
	private static final String PROP_BATCH_LIMIT = "BatchLimit"; //$NON-NLS-1$
	private static final String PROP_SUCCESS_COUNT = "SuccessCount"; //$NON-NLS-1$
	private static final String PROP_FAILED_COUNT = "FailedCount"; //$NON-NLS-1$

	/** バッチ処理を行う際の1回に処理をするデータの数 */
	private static final long BATCH_LIMIT = 25L;

	/** バイナリーデータの場合に使用するエンコード */
	private static final String BINARY_ENCODING = "UTF-8"; //$NON-NLS-1$

	/** リトライ回数 */
	private static final int RETRY_COUNT = 3;

	/** テーブル名プロパティ*/
	private StringProperty _tableName = new StringProperty(PROP_TABLE_NAME,true,true);
	/** バッチ制限数プロパティ*/
	private IntegerProperty _batchLimit = new IntegerProperty(PROP_BATCH_LIMIT,true,true,BATCH_LIMIT);
	/** 成功件数プロパティ*/
	private IntegerProperty _successCount = new IntegerProperty(PROP_SUCCESS_COUNT,false,true);
	/** 失敗件数プロパティ*/
	private IntegerProperty _failedCount = new IntegerProperty(PROP_FAILED_COUNT,false,true);

	/** Output用のフィールド定義 */
	private FieldDefinition _outputFieldDefinition = null;
	/** Output用のStreamFactory */
	private StreamFactoryRecord _outFactory = null;

	/** 未処理エラーとなった登録件数 */
	private long _unprocessedCount = 0L;
	/** 登録件数 */
	private long _recordSize = 0L;

	@Override
	protected String convertAWSErrorCodeToComponentErrorCode(String awsErrorCode) {
		// Maps an AWS error code to this component's error code; every code not listed falls to
		// 201.
		switch (awsErrorCode) {
		case "AccessDeniedException": //$NON-NLS-1$
			return "202"; //$NON-NLS-1$
		case "ProvisionedThroughputExceededException": //$NON-NLS-1$
			return "203"; //$NON-NLS-1$
		case "ResourceNotFoundException": //$NON-NLS-1$
			return "204"; //$NON-NLS-1$
		case "UnrecognizedClientException": //$NON-NLS-1$
			return "205"; //$NON-NLS-1$
		case "ValidationException": //$NON-NLS-1$
			return "206"; //$NON-NLS-1$
		case AWS_ERROR_CODE_ITEM_COLLECTION_SIZE_LIMIT_EXCEEDED_EXCEPTION:
			return COMPONENT_ERROR_CODE_ITEM_COLLECTION_SIZE_LIMIT_EXCEEDED_EXCEPTION;
		default:
			return "201"; //$NON-NLS-1$
		}
	}

	/**
	 * コンストラクタ。<br>
	 */
	public DynamoDBPutComponent() {

		// プロパティ定義を行う。
		registerProperty(_tableName);
		// BatchLimit defaults to 25, which is also the most put requests DynamoDB accepts in one
		// BatchWriteItem call.
		registerProperty(_batchLimit);
		registerProperty(_successCount);
		registerProperty(_failedCount);
		// Plugin定義
		registerPlugin(DynamoDBReceiver.class);
	}

	@Override
	public String getComponentName() {
		return COMPONENT_NAME;
	}

	@Override
	public boolean execute(ExecuteContext context) throws FlowException {
		String tableName = _tableName.strValue();
		if (StringUtil.isEmpty(tableName)) {
			throw new ComponentExceptionByMessageCode(this, ERROR_CODE_REQUIRED_PROP_NOT_FOUND, _tableName.getName());
		}

		int batchLimit = _batchLimit.intValue();

		StreamDataObject stream = getInputConnector().getStream();
		Record record = stream.getRecord();
		// With no input record an empty stream is sent, and the success and failed counts are left
		// unset.
		if (record == null) {
			getOutputConnector().setStream(getOutputConnector().getStreamFactory().createEmptyStream());
			return true;
		}
		_outFactory = (StreamFactoryRecord)getOutputConnector().getStreamFactory();
		// The output factory and both counters are reset on every execute because the fields
		// outlive a single run.
		_outFactory.initialize();
		_unprocessedCount = 0L;
		_recordSize = 0L;

		_outputFieldDefinition = _outFactory.getFieldDefinition();
		FieldDefinition fd = stream.getFieldDefinition();
		Map<String,Value.Type> fieldMap = new HashMap<String, Value.Type>();

		int fieldCount = fd.getFieldCount();
		// Only the input stream's field names become item attributes, and each field's type
		// decides how its value is encoded in createPutRequest.
		for ( int i = 0; i < fieldCount; i++ ) {
			Field field = fd.getField(i);
			fieldMap.put(field.getName(), field.getType().toValueType());
		}

		try {
			DynamoDbClient client = getDynamoDbClient(context);

			// The key names are needed later to match unprocessed items back to the requests that
			// were sent.
			String[] keyInfo = DynamoDBUtil.getKeyInfo(client, tableName);
			String hashKey = keyInfo[0];
			String rangeKey = keyInfo[1];

			List<WriteRequest> requestList = new ArrayList<WriteRequest>();
			while (record != null) {
				requestList.add(createPutRequest(fieldMap, record));
				// A batch is sent as soon as it reaches batchLimit; e.g. 60 records with limit 25
				// go out as 25 and 25 here, and the last 10 at 436.
				if (requestList.size() >= batchLimit) {
					executeBatch(client, tableName, requestList, hashKey, rangeKey);
					requestList.clear();
				}
				record = record.nextRecord();
				context.notifyRunning();
			}

			if (!requestList.isEmpty()) {
				executeBatch(client,tableName,requestList,hashKey,rangeKey);
			}

			_failedCount.setValue(_unprocessedCount);
			// Success is the total sent minus those still unprocessed; e.g. 60 sent with 2 left
			// after retries gives 58 and 2.
			_successCount.setValue(_recordSize - _unprocessedCount);

			// 処理の終わったRecordが取り出されているため、結果内容をレコードにセットして返す。
			setOutputStream(_outFactory.create());

			return true;
		} catch (AwsServiceException e) {
			if (context.isDebugInfoEnabled()) {
				context.debugInfo(e.awsErrorDetails().errorCode() + " , " + e.getMessage(), e); //$NON-NLS-1$
			}
			throw createComponentExceptionByAwsServiceException(e,1,e.getMessage());
		} catch (SdkException e) {
			throw createComponentExceptionBySdkException(e,2,"301"); //$NON-NLS-1$
		} finally {
			// The current record's resources are closed when a failure stops the loop early, since
			// record is null only after the last record.
			if (record != null) {
				record.closeResources();
			}
		}
	}

	/**
	 * Batchを実行する共通メソッド
	 * @param client
	 * @param tableName
	 * @param requestList
	 * @param hashKey
	 * @param rangeKey
	 * @throws StreamException
	 */
	private void executeBatch(DynamoDbClient client,
							String tableName,
							List<WriteRequest> requestList,
							String hashKey,
							String rangeKey) throws StreamException {
		// retryCount counts every batchWriteItem call including the first, so RETRY_COUNT 3 allows
		// at most three calls.
		int retryCount = 0;
		BatchWriteItemRequest.Builder batchRequest = BatchWriteItemRequest.builder();

		// The request map has one entry, the table name mapped to this batch's requests.
		Map<String,List<WriteRequest>> writeItems = new HashMap<String,List<WriteRequest>>() {{
			put(tableName,requestList);
		}};
		batchRequest.requestItems(writeItems);

		Map<String, List<WriteRequest>> unprocessedItems = null;

		// The loop ends when a response has no unprocessed items or when the third call still
		// leaves some.
		while (writeItems != null && !writeItems.isEmpty()) {
			batchRequest.requestItems(writeItems);
			BatchWriteItemResponse result = client.batchWriteItem(batchRequest.build());
			unprocessedItems = result.unprocessedItems();

			retryCount++;
			// e.g. 25 sent, 4 unprocessed, then 2, then 1 after the third call: 1 is added to
			// _unprocessedCount and the loop stops.
			if (unprocessedItems.size() > 0 && retryCount >= RETRY_COUNT) {
				// リトライを繰り返しても失敗するものは未処理件数とし、その後のデータ作成をスキップ
				_unprocessedCount += unprocessedItems.get(tableName).size();
				break;
			}

			// The next call resends only the items DynamoDB left unprocessed.
			writeItems = unprocessedItems;
		}

		// Every request in the batch is counted, written or not, so execute can subtract the
		// unprocessed ones.
		_recordSize += requestList.size();
		for (WriteRequest request : requestList) {
			// Each request yields an output record, checked against the unprocessed items of the
			// last call only.
			_outFactory.add(createRecord(request,unprocessedItems.get(tableName),hashKey,rangeKey,_outputFieldDefinition));
		}

	}

	/**
	 * PUT用のリクエストを作成する共通メソッド
	 * 引数のRecordからリクエスト用のデータを作成する。
	 * @param fieldMap
	 * @param record
	 * @return WriteRequest
	 * @throws StreamException
	 */
	private WriteRequest createPutRequest(Map<String, Value.Type> fieldMap, Record record) throws StreamException {
		Map<String, AttributeValue> items = new HashMap<String, AttributeValue>();

		for (String fieldName : fieldMap.keySet()) {
			Value.Type fieldType = fieldMap.get(fieldName);
			Value v = record.getValue(fieldName);

			AttributeValue.Builder attributeValue = AttributeValue.builder();
			// Nullはnullとして登録する。
			if (v == null || StringUtil.isEmpty(v.strValue()) ) {
				attributeValue.nul(true);
			} else {

				// Boolean fields become BOOL, decimal, double and integer fields become number
				// strings, binary fields become bytes, and other types are stored as strings.
				if (Value.TYPE_BOOLEAN.equals(fieldType)) {
					attributeValue.bool(v.booleanValue());
				} else if (Value.TYPE_DECIMAL.equals(fieldType)) {
					attributeValue.n(String.valueOf(v.decimalValue()));
				} else if (Value.TYPE_DOUBLE.equals(fieldType)) {
					attributeValue.n(String.valueOf(v.doubleValue()));
				} else if (Value.TYPE_INTEGER.equals(fieldType)) {
					attributeValue.n(String.valueOf(v.intValue()));
				} else if (Value.TYPE_BINARY.equals(fieldType)) {
					// Binary values are read as bytes using UTF-8 encoding.
					attributeValue.b(SdkBytes.fromByteBuffer(ByteBuffer.wrap(v.byteValue(BINARY_ENCODING))));
				} else {
					// Dateなどは文字列形式として登録する。
					attributeValue.s(v.strValue());
				}
			}

			items.put(fieldName,attributeValue.build());
		}

		return WriteRequest.builder().putRequest(
				PutRequest.builder().item(items).build()
			).build();
	}

	/**
	 * 引数にわたされたリスト、リクエストの結果を含めたRecordを生成する。
	 * @param request
	 * @param unprocessedRequests
	 * @param hashKeyName
	 * @param rangeKeyName
	 * @param fieldDefinition
	 * @return Value[]
	 */
	private Value[] createRecord(WriteRequest request,List<WriteRequest> unprocessedRequests,String hashKeyName,String rangeKeyName,FieldDefinition fieldDefinition) {
		PutRequest putRequest = request.putRequest();
		// The item is copied into a new HashMap so RequestStatus can be added without touching the
		// request's own map.
		Map<String,AttributeValue> requestMap = new HashMap<String, AttributeValue>(putRequest.item());
		boolean requestResponse = true;

		AttributeValue hash = requestMap.get(hashKeyName);
		AttributeValue range = rangeKeyName != null ? requestMap.get(rangeKeyName) : null;

		if (unprocessedRequests != null) {
			for (WriteRequest unprocessedRequest : unprocessedRequests) {
				Map<String,AttributeValue> unprocessedMap = unprocessedRequest.putRequest().item();
				AttributeValue unprocessedRequestHash = unprocessedMap.get(hashKeyName);
				AttributeValue unprocessedRequestRange = rangeKeyName != null ? unprocessedMap.get(rangeKeyName) : null;

				// An item counts as unprocessed when its hash key matches and, if a range key
				// value was present, the range key matches too.
				if(hash.equals(unprocessedRequestHash)) {
					if(range == null) {
						requestResponse = false;
						break;
					} else if (range.equals(unprocessedRequestRange)) {
						requestResponse = false;
						break;
					}
				}
			}

		}

		// requestStatusの設定
		AttributeValue.Builder av = AttributeValue.builder();
		av.bool(requestResponse);
		// RequestStatus is true unless the item was found among the unprocessed requests.
		requestMap.put("RequestStatus", av.build()); //$NON-NLS-1$

		return DynamoDBUtil.createRecord(requestMap,hashKeyName,rangeKeyName,fieldDefinition);
	}

}
