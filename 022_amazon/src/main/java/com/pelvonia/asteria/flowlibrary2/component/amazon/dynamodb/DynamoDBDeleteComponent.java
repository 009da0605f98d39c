/*
 * Deletes DynamoDB items chosen by a Get, Scan or Query and emits one output record per targeted
 * item showing whether its delete went through. execute reads the table's key names and runs the
 * chosen search. For each page of results it builds key-only delete requests and sends them in
 * batches of at most 25. Items DynamoDB returns as unprocessed are collected, and each output
 * record gets a RequestStatus flag that is false for them. Success and failure counts are set from
 * these lists, and unprocessed items or an empty result can end the run with an exception,
 * depending on properties.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.dynamodb;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.amazon.dynamodb.plugin.DynamoDBReceiver;
import com.pelvonia.asteria.flowlibrary2.component.amazon.dynamodb.util.DynamoDBUtil;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataRecordByList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryRecord;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.value.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import software.amazon.awssdk.services.dynamodb.model.BatchWriteItemRequest;
import software.amazon.awssdk.services.dynamodb.model.BatchWriteItemResponse;
import software.amazon.awssdk.services.dynamodb.model.DeleteRequest;
import software.amazon.awssdk.services.dynamodb.model.QueryRequest;
import software.amazon.awssdk.services.dynamodb.model.QueryResponse;
import software.amazon.awssdk.services.dynamodb.model.ScanRequest;
import software.amazon.awssdk.services.dynamodb.model.ScanResponse;
import software.amazon.awssdk.services.dynamodb.model.WriteRequest;

public class DynamoDBDeleteComponent extends DynamoDBSearchComponent {
	
	private static final String PROP_UNPROCESSED_BREAK = "UnprocessedBreak";
	private static final String PROP_SUCCESS_COUNT = "SuccessCount";
	private static final String PROP_FAILED_COUNT = "FailedCount";
	private static final String PROP_UNPROCESSED_BREAK_EXCEPTION = "UnprocessedBreakException";
	private static final String ERROR_CODE_UNPROCESSED_REQUEST = "6";
	private static final int ERROR_STATE_UNPROCESSED = 6;
	/**
	 * When true, any unprocessed delete makes execute throw instead of setting the counts and the
	 * output stream.
	 */
	private BooleanProperty _unprocessedBreak = new 
			BooleanProperty(PROP_UNPROCESSED_BREAK,true,true,true);
	private ExceptionProperty _unprocessedBreakException = new 
			ExceptionProperty(PROP_UNPROCESSED_BREAK_EXCEPTION,ERROR_STATE_UNPROCESSED);
	private IntegerProperty _successCount = new IntegerProperty(PROP_SUCCESS_COUNT, false,true);
	private IntegerProperty _failedCount = new IntegerProperty(PROP_FAILED_COUNT, false,true);
	
	/**
	 * BatchWriteItem accepts at most 25 write requests per call, so deleteItem slices its list
	 * into chunks of this size.
	 */
	private static final int BATCH_REQUEST_MAX_SIZE = 25;
		
	/**
	 * Output record layout, read at the start of execute and reused by Query, Scan and record
	 * creation in the same run.
	 */
	private FieldDefinition _fieldDefinition = null;
	
	public DynamoDBDeleteComponent() {
		registerComponentProperties(_unprocessedBreak,_unprocessedBreakException,_successCount,_failedCount);
		getOutputConnector().setAcceptType(16);
		// pluginCall will instantiate DynamoDBReceiver for this component.
		registerPlugin(DynamoDBReceiver.class);
	}	
	
	private static final String COMPONENT_NAME ="AWS_DynamoDBDelete";
	
	@Override
	public String getComponentName() {
		return COMPONENT_NAME;
	}
	

	/**
	 * Returns the write requests DynamoDB reported as unprocessed across all batches; an empty
	 * list means every delete was accepted. An AWS service or SDK failure aborts the whole call,
	 * and batches sent before the failure stay applied.
	 */
	private List<WriteRequest> deleteItem(DynamoDbClient  client,String  tableName, 
			List<Map<String, AttributeValue>> itemDatas) throws ComponentException {
		List<WriteRequest> failedRequestList = new ArrayList<WriteRequest>();

		try {
			Map<String,List<WriteRequest>> itemMap = new HashMap<String,List<WriteRequest>>();
		 
			List<WriteRequest>  writeReqList = new ArrayList<WriteRequest>();
			for(Map<String, AttributeValue> itemData : itemDatas) {
				DeleteRequest.Builder delReq = DeleteRequest.builder();
				delReq.key(itemData);
				writeReqList.add( WriteRequest.builder().deleteRequest(delReq.build()).build());
			}
			
		 BatchWriteItemRequest.Builder request = BatchWriteItemRequest.builder();
		 if(writeReqList.size() >0) {
			 int start    = 0;      	  // 1차 루프 시작 위치  : List.sublist() 함수에서사용 
			 int end      = BATCH_REQUEST_MAX_SIZE;     // 1차 루프 끝 위치      : List.sublist() 함수에서사용
			 // Example: 60 keys give batchCount 2 and remainder 10, so the loop sends 0-25, 25-50,
			 // then 50-60. With 50 keys the remainder is 0, and the third pass returns at once
			 // without a call.
			 int batchCount = writeReqList.size() / BATCH_REQUEST_MAX_SIZE; // writeReqList 를 25개씩 잘라 배치 실행 할 건수
			 int remainder = writeReqList.size() % BATCH_REQUEST_MAX_SIZE;  // 실제 조회 건수와 조회 시작 위치 차이(남아있는 건수 )
			 
			 for ( int i = 0 ; i <= batchCount ; i ++ ) {
				 if (i == batchCount) {
					 if(remainder <=0 ) return failedRequestList; // > 수행 건이 없을 경우 
					 end = start + remainder;  // 마지막  남은 건수 처리 
				 }
				 // The same map and builder are reused, and put replaces the table's entry, so
				 // each call carries only the current slice.
				 itemMap.put(tableName,writeReqList.subList(start, end));
				 request.requestItems( itemMap);
				 BatchWriteItemResponse result = client.batchWriteItem( request.build());
				 Map<String,List<WriteRequest>> unprocessedMap = result.unprocessedItems();
				 
				 // Unprocessed items are not retried here; they are only handed back for
				 // reporting.
				 if(unprocessedMap.size()>0 ) {
					 for(String table: unprocessedMap.keySet()) {
						 List<WriteRequest> requestList = unprocessedMap.get(table);
						 failedRequestList.addAll(requestList);
					 }
				 }
				 start += BATCH_REQUEST_MAX_SIZE;
				 end += BATCH_REQUEST_MAX_SIZE;
			 }
		 }		 		 
		}catch(AwsServiceException e) {
			throw createComponentExceptionByAwsServiceException(e, 1, e.getMessage());
		} catch (SdkException e) {
			throw createComponentExceptionBySdkException(e, 2, "301");
		} 
		return failedRequestList;
	} 
	
	/**
	 * Accumulates, across all result pages, every item the search found and the keys of deletes
	 * DynamoDB left unprocessed.
	 */
	class ExecutedResponse {
		private List<Map<String, AttributeValue>> _targetAllList = new ArrayList<Map<String, AttributeValue>>();
		private List<Map<String, AttributeValue>> _unprocessedRequestKeyMapList = new ArrayList<Map<String, AttributeValue>>();
		
		public void addTargetList(List<Map<String, AttributeValue>> targetList) {
			_targetAllList.addAll(targetList);
		}
		public List<Map<String, AttributeValue>> getTargetAllList(){
			return _targetAllList;
		}
		
		public void addUnprocessedRequestKeyMap(Map<String, AttributeValue> request) {
			_unprocessedRequestKeyMapList.add(request);
		}
		public List<Map<String, AttributeValue>> getUnprocessedRequestKeyMapList(){
			return _unprocessedRequestKeyMapList;
		}
	}
	
	/**
	 * Reduces each item to its primary key: always the hash attribute, plus the range attribute
	 * only when a range key name is given, so the delete request carries nothing but the key.
	 */
	private List<Map<String,AttributeValue>> getPrimaryKeyData(String hashKey,String rangeKey,List<Map<String, AttributeValue>> items) {
		List<Map<String,AttributeValue>> keyList = new ArrayList<Map<String,AttributeValue>>();
		for(Map<String,AttributeValue> map:items) {
			Map<String,AttributeValue> itemKeyMap = new HashMap<String, AttributeValue>();
			itemKeyMap.put(hashKey, map.get(hashKey));
			if(!StringUtil.isEmpty(rangeKey))itemKeyMap.put(rangeKey, map.get(rangeKey));
			keyList.add(itemKeyMap);
		}
		return keyList;
	}
	
	public boolean execute(ExecuteContext context) throws FlowException {
		
		try {
			 DynamoDbClient client = getDynamoDbClient(context);
			 String tableName = _tableName.strValue();
			 if(StringUtil.isEmpty(tableName))
				 throw new ComponentExceptionByMessageCode(this, "2", _tableName.getName());
			 
			 String tableHashKeyForDelete =null;
			 String tableRangeKeyForDelete =null;
			 // 출력파일 레코드 정의 
			 _fieldDefinition = this.getOutputConnector().getStreamFactory().getFieldDefinition();
			 
			 // 지정한 테이블의 Hash Key 정보 Range Key 정보를 가져온다 
			 String[]  keyInfo = DynamoDBUtil.getKeyInfo(client, tableName);
			 // The first two entries of the key info are used as the hash and range key names for
			 // Scan and Query deletes.
			 tableHashKeyForDelete =  keyInfo[0];
			 tableRangeKeyForDelete = keyInfo[1];
			 
			 ExecutedResponse response=null;
			 // Search type is compared exactly; any text other than Get, Scan or Query fails with
			 // message code "4".
			 if(_searchType.strValue().equals("Get")) {
				 response = executeGet(context,client);
			 }
			 else if(_searchType.strValue().equals("Scan")) {
				response = executeScan(context,client,tableHashKeyForDelete,tableRangeKeyForDelete);
			 } 
			 else if(_searchType.strValue().equals("Query")) {
				 response = executeQuery(context,client,tableHashKeyForDelete,tableRangeKeyForDelete);
			 }
			 else {
				throw new ComponentExceptionByMessageCode(this,"4",_searchType.strValue()); 
			 }
			 List<Map<String, AttributeValue>> unprocessedRequestKeyMapList = response.getUnprocessedRequestKeyMapList(); 
			 int unprocessedSize = unprocessedRequestKeyMapList.size();
			 /*
			  * target all list 의 모든 항목을 valuesList에 저장하고,
			  * unprocessedRequest 에 포함되는지 여부를 RequestStatus 로 표시
			  */
			 boolean isGet = _searchType.strValue().equals("Get");
			 // Get results are matched by the configured hash and range names and the others by
			 // the table's key names. These are the same names used when the delete keys were
			 // built, so unprocessed keys can be found in the records.
			 final String recordHashKey = isGet ? _hashName.strValue() : tableHashKeyForDelete;
			 final String recordRangeKey = isGet ? _rangeName.strValue() : tableRangeKeyForDelete;
			 List<Value[]> valuesList = response.getTargetAllList().stream().map
					 (s -> createRecord(s,unprocessedRequestKeyMapList,recordHashKey,recordRangeKey,_fieldDefinition))
					 .collect(Collectors.toList());
			 // Unproced request exception 발생 처리 
			  if (unprocessedSize > 0 && _unprocessedBreak.booleanValue()) {
				  // The exception carries the full record stream, so each item's RequestStatus is
				  // still available; the success and failed counts are not updated on this path.
				  FlowException  ex  = new ComponentExceptionByMessageCode(this,ERROR_CODE_UNPROCESSED_REQUEST,  Integer.valueOf(unprocessedSize),ERROR_STATE_UNPROCESSED);
				  ex.setStream(new StreamDataRecordByList(valuesList, _fieldDefinition));
				  throw ex;
			  }
			  
			  _failedCount.setValue(unprocessedSize); 
			  // Example: 30 items found with 2 unprocessed gives FailedCount 2 and SuccessCount
			  // 28.
			  _successCount.setValue( valuesList.size()-unprocessedSize);
			  if ( valuesList.size()==0) { 
					// With no items, both counts are already 0, and the zero-exception property
					// decides between failing and emitting an empty stream.
					if(_zeroException.booleanValue())throw new ComponentExceptionByMessageCode(this, "3",4);  		
					else{ setOutputStream(this.getOutputConnector().getStreamFactory().createEmptyStream());return true;} 
			 }
			 
			 setOutputStream(((StreamFactoryRecord)this.getOutputConnector().getStreamFactory()).create(valuesList));
				
		}catch(AwsServiceException e) {
			// Debug output includes the AWS error code before the exception is converted.
			if(context.isDebugInfoEnabled())
				context.debugInfo(e.awsErrorDetails().errorCode() +" , "+ e.getMessage() ,e);
			throw createComponentExceptionByAwsServiceException(e, 1, e.getMessage());
		} catch (SdkException e) {
		
			throw createComponentExceptionBySdkException(e, 2, "301");
		} 
		return true;
	}
	private ExecutedResponse executeGet(ExecuteContext context,DynamoDbClient client) 
			throws FlowException ,AwsServiceException,SdkException{			
		
		 // Uses the inherited executeGet for the lookup; the items found are deleted in a single
		 // pass, since this path does no paging.
		 List<Map<String, AttributeValue>> itemList  = executeGet(client) ;
		 ExecutedResponse response = new ExecutedResponse(); 
		 setResponseAndDeleteItem(context,client,response,itemList,_tableName.strValue(),_hashName.strValue(),_rangeName.strValue());

		 return response;
	}
	

	public ExecutedResponse   executeQuery(ExecuteContext context,DynamoDbClient client,String hashKeyName,String rangeKeyName) 
			throws FlowException ,AwsServiceException,SdkException{				
		String tableName = _tableName.strValue();

		QueryRequest.Builder queryRequest = createQueryRequestBuilder(_fieldDefinition);
		ExecutedResponse response = new ExecutedResponse();

		// Each page is deleted before the next is requested, and paging continues while DynamoDB
		// returns a non-empty last evaluated key.
		QueryResponse res = client.query( queryRequest.build());
		 setResponseAndDeleteItem(context,client,response,res.items(),tableName,hashKeyName,rangeKeyName);
		while ( res.hasLastEvaluatedKey() && !res.lastEvaluatedKey().isEmpty() ) {
			queryRequest.exclusiveStartKey( res.lastEvaluatedKey()); 
			res = client.query( queryRequest.build());
			 setResponseAndDeleteItem(context,client,response,res.items(),tableName,hashKeyName,rangeKeyName);
		}
		return response;
	}

	public ExecutedResponse  executeScan(ExecuteContext context,DynamoDbClient client,String hashKeyName,String rangeKeyName) 
			throws FlowException,AwsServiceException, SdkException{
		String tableName = _tableName.strValue();
		// Works like executeQuery but with a Scan request, which is also given the table's key
		// names.
		ScanRequest.Builder scanRequest = createScanRequestBuilder(_fieldDefinition,hashKeyName,rangeKeyName);
		ExecutedResponse response = new ExecutedResponse();

		ScanResponse result = client.scan( scanRequest.build());
		setResponseAndDeleteItem(context,client,response,result.items(),tableName,hashKeyName,rangeKeyName);
		while ( result.hasLastEvaluatedKey() && !result.lastEvaluatedKey().isEmpty() ) {
			scanRequest.exclusiveStartKey( result.lastEvaluatedKey() );
			result = client.scan( scanRequest.build());
			setResponseAndDeleteItem(context,client,response,result.items(),tableName,hashKeyName,rangeKeyName);
		}
		return response;
	}

	private void setResponseAndDeleteItem(ExecuteContext context,DynamoDbClient  client,ExecutedResponse response ,List<Map<String, AttributeValue>> result,
	       String  tableName, String hashKeyName,String rangeKeyName ) throws FlowException   {
		// Every found item goes into the target list before deletion, so items whose delete fails
		// still appear in the output, flagged by RequestStatus.
		response.addTargetList(result );
		 List<Map<String,AttributeValue>> deleteList = getPrimaryKeyData(hashKeyName, rangeKeyName, result) ;
		  
		 if(!deleteList.isEmpty()) {
		 	 List<WriteRequest>  unprocessedRequests =deleteItem (client,tableName,deleteList );
		 	 if(unprocessedRequests.size() >0) {
		 	       for(WriteRequest unprocessedRequest: unprocessedRequests ) {
		 	    	   response.addUnprocessedRequestKeyMap(unprocessedRequest.deleteRequest().key());
		 	    	  // Signals the context once per unprocessed request.
		 	    	  context.notifyRunning();
		 	       }
		 	 } 
		 }
	}
	
	/**
	 * Builds one output record from the item plus a RequestStatus attribute. An item is flagged
	 * false when some unprocessed key has an equal hash value and, if the item has a range value,
	 * an equal range value too; with no range value the hash match alone is enough.
	 */
	private Value[] createRecord(Map<String, AttributeValue> map, List<Map<String, AttributeValue>> unprocessedRequests,String hashKeyName,String rangeKeyName,FieldDefinition fieldDefinition) {
		// 기본값은 true, 미처리 요청에 포함되면 false 로 설정
		boolean requestResponse = true;
		AttributeValue hash = map.get(hashKeyName);
		AttributeValue range = rangeKeyName != null ? map.get(rangeKeyName): null;
		
		for(Map<String, AttributeValue> unprocessedMap : unprocessedRequests) {
			AttributeValue unprocessedRequestHash = unprocessedMap.get(hashKeyName);
			AttributeValue unprocessedRequestRange = rangeKeyName != null ? unprocessedMap.get(rangeKeyName) : null;
			if(hash.equals(unprocessedRequestHash)) {
				if(range == null) {
					requestResponse = false;
					break;
				}else {
					if(range.equals(unprocessedRequestRange)) {
						requestResponse = false; 
						break;
					}
				}
			}
		}
		
		AttributeValue.Builder attributeBuilder = AttributeValue.builder();
		attributeBuilder.bool(requestResponse);

		// A copy of the item map is changed, so the map held in the target list is left as it was.
		Map<String, AttributeValue> cloned = new HashMap<String, AttributeValue>(map);
		cloned.put(REQUEST_RESPONSE, attributeBuilder.build());
		
		return DynamoDBUtil.createRecord(cloned, hashKeyName, rangeKeyName, fieldDefinition);
	}
}
