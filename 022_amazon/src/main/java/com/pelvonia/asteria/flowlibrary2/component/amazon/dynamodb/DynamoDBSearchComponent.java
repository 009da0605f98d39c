/*
 * Builds and runs DynamoDB GetItem, Query and Scan lookups from the component properties
 * registered in the constructor, as the base for concrete search components. At compile time the
 * nested compiler's postCompile checks the name and value filter placeholders. For SearchType
 * "Query" it also checks them against the key placeholders that the query builder adds itself. At
 * run time executeGet issues a GetItem directly. createQueryRequestBuilder and
 * createScanRequestBuilder return request builders instead. Both reuse createAttributeValue to
 * turn typed key text into DynamoDB attribute values, the Query path through
 * createKeyAttributeValueMap.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.dynamodb;

import com.pelvonia.asteria.flowengine2.flow.ComponentCompiler;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.amazon.dynamodb.property.DynamoDBScanFilterCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.component.amazon.dynamodb.property.DynamoDBScanNameFilterCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.component.amazon.dynamodb.util.DynamoDBUtil;
import com.pelvonia.asteria.flowlibrary2.component.amazon.dynamodb.util.FilterExpressionValue;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.util.StringUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import software.amazon.awssdk.services.dynamodb.model.GetItemRequest;
import software.amazon.awssdk.services.dynamodb.model.GetItemResponse;
import software.amazon.awssdk.services.dynamodb.model.QueryRequest;
import software.amazon.awssdk.services.dynamodb.model.ScanRequest;
import software.amazon.awssdk.utils.BinaryUtils;

/************************************************************
* Amazonの DynamoDB への検索コンポーネントの基底クラス
*************************************************************
 *
 */
public abstract class DynamoDBSearchComponent extends DynamoDBComponent implements DynamoDBSearch{

	/**
	 * Property names that are passed to the StringProperty constructors and reported through
	 * getName() in required-property errors.
	 */
	private final static String PROP_SEARCH_TYPE = "SearchType";
	private final static String PROP_TABLE_NAME = "TableName";
	private final static String PROP_INDEX_NAME = "IndexName";
	private final static String PROP_HASH_VALUE = "HashValue";
	private final static String PROP_RANGE_VALUE = "RangeValue";
	private final static String PROP_RANGE_VALUE2 = "RangeValue2";
	private final static String PROP_COMPARISON = "Comparison";
	private final static String PROP_FILTER_EEXPRESSION = "FilterExpression";
	private final static String PROP_FILTER_EEXPRESSION_NAME = "FilterExpressionName";
	private final static String PROP_FILTER_EEXPRESSION_VALUE = "FilterExpressionValue";
	
	/**
	 * String codes are given to ComponentExceptionByMessageCode at run time, while the int codes
	 * are given to onComponentError during postCompile.
	 */
	protected final static String ERROR_CODE_REQUIRED_PROP_NOT_FOUND= "2";
	protected final static String ERROR_CODE_NOT_FOUND= "3";
	protected final static String ERROR_CODE_INVALID_SEARCH_TYPE = "4";
	protected final static String ERROR_CODE_INVALID_KEY_TYPE = "5";
	protected final static int ERROR_CODE_FILTER_NAME = 7;
	protected final static int ERROR_CODE_FILTER_VALUE = 8;

	/**
	 * Only the values "Query" and "Scan" select a check branch in postCompile, and any other value
	 * skips the filter checks.
	 */
	protected StringProperty _searchType = new StringProperty(PROP_SEARCH_TYPE, true, true);
	protected StringProperty _tableName = new StringProperty(PROP_TABLE_NAME, true, true);
	/**
	 * Optional, and applied to Query and Scan requests only when it is non-empty.
	 */
	protected StringProperty _indexName = new StringProperty(PROP_INDEX_NAME, false, true);

	//Hash Key 
	protected StringProperty _hashName = new StringProperty("HashName", false, true);
	/**
	 * Passed to createAttributeValue as the type, so it must be "B", "N" or "S" whenever a hash
	 * value is converted.
	 */
	protected StringProperty _hashType = new StringProperty("HashType", false, true);
	protected StringProperty _hashValue = new StringProperty(PROP_HASH_VALUE, false, true);

	//Range Key 
	protected StringProperty _rangeName = new StringProperty("RangeName", false, true);
	/**
	 * Same type rule as the hash type, applied to both range values.
	 */
	protected StringProperty _rangeType = new StringProperty("RangeType",false, true);
	protected StringProperty _rangeValue = new StringProperty(PROP_RANGE_VALUE, false, true);
	/**
	 * Read only when DynamoDBUtil.isBetween accepts the comparison, and then it is required.
	 */
	protected StringProperty _rangeValue2 = new StringProperty(PROP_RANGE_VALUE2, false, true);

	//Range Key filter
	protected StringProperty _comparison = new StringProperty(PROP_COMPARISON, false, true);
	/**
	 * Used as given, with no parsing. In Scan requests the name and value filters are attached
	 * only when this is non-empty.
	 */
	protected StringProperty _filterExpression = new StringProperty(PROP_FILTER_EEXPRESSION, false, true);
	//Name Filter
	protected DynamoDBScanNameFilterCategoryProperty _nameFilter = new DynamoDBScanNameFilterCategoryProperty(PROP_FILTER_EEXPRESSION_NAME);
	//Value Filter
	protected DynamoDBScanFilterCategoryProperty _valueFilter = new DynamoDBScanFilterCategoryProperty(PROP_FILTER_EEXPRESSION_VALUE);

	/**
	 * When true, executeGet throws ERROR_CODE_NOT_FOUND for a missing item; otherwise it sets an
	 * empty output stream.
	 */
	protected BooleanProperty _zeroException = new BooleanProperty("CountZeroException", true, false, true);
	protected ExceptionProperty _notFoundException = new ExceptionProperty("NotFoundException", 4);
	
	/**
	 * Registers every property so that it can be configured and read through strValue() or
	 * booleanValue() afterwards.
	 */
	public DynamoDBSearchComponent() {
		super();
		this.registerComponentProperties(this._searchType);
		this.registerComponentProperties(this._tableName, this._indexName );
		this.registerComponentProperties(this._hashName, this._hashType, this._hashValue);
		this.registerComponentProperties(this._rangeName, this._rangeType, this._rangeValue, this._rangeValue2);
		this.registerComponentProperties(this._comparison, this._filterExpression, this._nameFilter, this._valueFilter);
		this.registerComponentProperties(this._zeroException, this._notFoundException);
	}
	
	/**
	 * getItem に必要なパラメータが設定されていれば getItem を実行して結果をリストで返す。
	 * いずれかが設定されていなければ例外をスローする
	 * @param client DynamoDBClient
	 * @return result list(1 size)
	 * @throws FlowException
	 * @throws AwsServiceException
	 * @throws SdkException
	 */
	protected List<Map<String, AttributeValue>>  executeGet(DynamoDbClient client) throws FlowException, AwsServiceException, SdkException {
		// Hash name and hash value are required. The range name is optional, but once it is set
		// the range value becomes required, and the range type is converted only in that case.
		String tableName = this._tableName.strValue();
		String hashKeyName = this._hashName.strValue();
		String hashKeyType = this._hashType.strValue();
		String hashKeyValue = this._hashValue.strValue();
		String rangeKeyName = this._rangeName.strValue();
		String rangeKeyType = this._rangeType.strValue();
		String rangeKeyValue = this._rangeValue.strValue();
		//チェックと設定
		if ( StringUtil.isEmpty(hashKeyName )  ) {
			throw new ComponentExceptionByMessageCode(this, ERROR_CODE_REQUIRED_PROP_NOT_FOUND, this._hashName.getName());	
		}
		if ( StringUtil.isEmpty(hashKeyValue )  ) {
			throw new ComponentExceptionByMessageCode(this, ERROR_CODE_REQUIRED_PROP_NOT_FOUND, this._hashValue.getName());	
		}
		Map<String, AttributeValue> keyMap = new HashMap<>();
		// Throws ERROR_CODE_INVALID_KEY_TYPE before any request is sent when the hash type is not
		// B, N or S.
		AttributeValue hashAttributeValue=createAttributeValue(hashKeyType, hashKeyValue);
		keyMap.put(hashKeyName, hashAttributeValue);
		if (StringUtil.isEmpty(rangeKeyName)!=true) {
			if ( StringUtil.isEmpty(rangeKeyValue )  ) {
				throw new ComponentExceptionByMessageCode(this, ERROR_CODE_REQUIRED_PROP_NOT_FOUND, this._rangeValue.getName());	
			}
			AttributeValue rangeAttribugeValue=createAttributeValue(rangeKeyType, rangeKeyValue);
			keyMap.put(rangeKeyName, rangeAttribugeValue);
		}
		//aws接続
	    GetItemResponse res = client.getItem(
	    		GetItemRequest.builder()
	    		.tableName(tableName)
	    		.key(keyMap)
	    		.build()
	    		);
	    // hasItem() being false means no item matched the key, so the returned list stays empty.
	    Map<String, AttributeValue> itemData = res.hasItem()?res.item():null;
	    List<Map<String, AttributeValue>> itemList= new ArrayList<Map<String, AttributeValue>>();
	    if (itemData!=null) {
	    	itemList.add(itemData);
	    }else {
	    	//見つからない
	    	if (this._zeroException.booleanValue()) {
	    		throw new ComponentExceptionByMessageCode(this, ERROR_CODE_NOT_FOUND, 4);
	    	}else {
	    		//空のストリームを出力
	    		this.setOutputStream(this.getOutputConnector().getStreamFactory().createEmptyStream());
	    	}
	    }
		return itemList;
	}
	
	/**
	 * 
	 * @param type 型
	 * @param value 値
	 * @return 型に応じた属性値
	 * @throws FlowException 型が不正な場合
	 */
	protected AttributeValue createAttributeValue(String type, String value) throws FlowException{
		// B values must be Base64 text and are decoded to bytes; N keeps the numeric text as is,
		// because DynamoDB carries numbers as strings; S is stored verbatim. For example, type "N"
		// with value "42" builds an attribute whose n is "42".
		AttributeValue.Builder attrValue = AttributeValue.builder();
		if (type.equals("B")) {
			byte[] bytedata = BinaryUtils.fromBase64(value);  
			ByteBuffer bb = ByteBuffer.wrap(bytedata);
			attrValue.b(SdkBytes.fromByteBuffer(bb));
		}else if (type.equals("N")) {
			attrValue.n(value);
		}else if (type.equals("S")) {
			attrValue.s(value);
		}else {
			throw new ComponentExceptionByMessageCode(this, ERROR_CODE_INVALID_KEY_TYPE, type);
		}
		return attrValue.build();
	}
	
	@Override
	protected ComponentCompiler getCompiler() {
		// postCompile reports each flagged filter name separately through onComponentError, using
		// code 7 for name filters and 8 for value filters. In Query mode the reserved names are
		// "#n" plus each non-empty key name, and ":vhash", ":vrange" and ":vrange2". A hash name
		// "id" therefore reserves "#nid". These are the entries createQueryRequestBuilder puts
		// into the same maps, so a user filter with one of those names would be overwritten. In
		// both modes, name filters beginning with "#osfield" are also reported.
		return new ComponentCompiler(this) {
			@Override
			protected void postCompile() {
				super.postCompile();
				//処理分岐 SearchType で列挙するプロパテイ名が違うので分岐する
				if(_searchType.strValue().equals("Query")) {
					//name filter を重複チェック
					List<String> reservedNameFilterNames = new ArrayList<>();
					String hashKeyName = _hashName.strValue();
					if (StringUtil.isEmpty(hashKeyName)!=true) {
						reservedNameFilterNames.add("#n"+hashKeyName);
					}
					String rangeKeyName = _rangeName.strValue();
					if (StringUtil.isEmpty(rangeKeyName)!=true) {
						reservedNameFilterNames.add("#n"+rangeKeyName);
					}
					List<String> errorFilterNames = _nameFilter.getErrorProperty(reservedNameFilterNames);
					for (String name:errorFilterNames) {
						this.onComponentError(ERROR_CODE_FILTER_NAME, name);
					}
					// エラー文字チェック "#osfield"に始まるものはエラー
					errorFilterNames = _nameFilter.getErrorPropertyStartWith("#osfield");
					for (String name:errorFilterNames) {
						this.onComponentError(ERROR_CODE_FILTER_NAME, name);
					}
					//value name を重複チェック
					List<String> reservedValueFilterNames = new ArrayList<>();
					reservedValueFilterNames.add(":vhash");
					reservedValueFilterNames.add(":vrange");
					reservedValueFilterNames.add(":vrange2");
					errorFilterNames = _valueFilter.getErrorProperty(reservedValueFilterNames);
					for (String name:errorFilterNames) {
						this.onComponentError(ERROR_CODE_FILTER_VALUE, name);
					}
				}else if(_searchType.strValue().equals("Scan")) {
					//name filter を重複チェック
					List<String> errorFilterNames = _nameFilter.getErrorProperty(null);
					for (String name:errorFilterNames) {
						this.onComponentError(ERROR_CODE_FILTER_NAME, name);
					}
					// エラー文字チェック "#osfield"に始まるものはエラー
					errorFilterNames = _nameFilter.getErrorPropertyStartWith("#osfield");
					for (String name:errorFilterNames) {
						this.onComponentError(ERROR_CODE_FILTER_NAME, name);
					}
					//value name を重複チェック
					errorFilterNames = _valueFilter.getErrorProperty(null);
					for (String name:errorFilterNames) {
						this.onComponentError(ERROR_CODE_FILTER_VALUE, name);
					}
				}
			}
		};
	}
	
	/**
	 * ExpressionAttributeValues
	 * ":vhash"
	 * ":vrange"
	 * ":vrange2"
	 * を編集して Map<String, AttributeValue> にして返す。
	 * @return  ExpressionAttributeValues
	 * @throws FlowException フロー用
	 */
	protected Map<String, AttributeValue> createKeyAttributeValueMap() throws FlowException{
		//hash key
		String hashValue = this._hashValue.strValue();
		// Example: hash type S with value "a", range type N with value "5", comparison between,
		// and second value "9" give :vhash=S a, :vrange=N 5 and :vrange2=N 9. An empty range value
		// yields only :vhash, and the comparison is then not examined at all.
		if (StringUtil.isEmpty(hashValue)) {
			throw new ComponentExceptionByMessageCode(this, ERROR_CODE_REQUIRED_PROP_NOT_FOUND, this._hashValue.getName());
		}
		Map<String, AttributeValue> res = new HashMap<>();
		res.put(":vhash", createAttributeValue(this._hashType.strValue(), hashValue));
		//range key
		String rangeValue = this._rangeValue.strValue();
		if (!StringUtil.isEmpty(rangeValue)) {
			res.put(":vrange", createAttributeValue(this._rangeType.strValue(), rangeValue));
			//between
			String rangeComparision = this._comparison.strValue();
			if (DynamoDBUtil.isBetween(rangeComparision)) {
				String rangeValue2 = this._rangeValue2.strValue();
				if (StringUtil.isEmpty(rangeValue2)) {
					throw new ComponentExceptionByMessageCode(this, ERROR_CODE_REQUIRED_PROP_NOT_FOUND, this._rangeValue2.getName());
				}
				res.put(":vrange2", createAttributeValue(this._rangeType.strValue(), rangeValue2));
			}
		}
		return res;
	}
	
	/**
	 * QueryRequest を作成
	 * @param fieldDefinition 受け取ったストリームのfield definition(null可)
	 * @throws FlowException フロー用
	 * @return QueryRequest builder
	 */
	protected QueryRequest.Builder createQueryRequestBuilder(FieldDefinition fieldDefinition) throws FlowException {
		// The hash name is required here, while the table name is passed on without any check.
		String tableName = this._tableName.strValue();
		String indexName = this._indexName.strValue();
		String hashKey = this._hashName.strValue();
		String rangeKey = this._rangeName.strValue();
		
		if (StringUtil.isEmpty(hashKey)) {
			throw new ComponentExceptionByMessageCode(this, ERROR_CODE_REQUIRED_PROP_NOT_FOUND, this._hashName.getName());
		}
		//QueryRequest を作成
		QueryRequest.Builder queryRequest = QueryRequest.builder()
				.tableName(tableName);
		// index nameがあれば設定
		if (StringUtil.isEmpty(indexName)!=true) {
			queryRequest.indexName(indexName);
		}
		// KeyConditionExpression を作成
		String keyConditionExpression = DynamoDBUtil.createKeyConditionExpression(
				hashKey, rangeKey, this._rangeValue.strValue(), this._comparison.strValue()
				);
		queryRequest.keyConditionExpression(keyConditionExpression);
		// 動的な FilterExpressionを設定
		if (StringUtil.isEmpty(this._filterExpression.strValue())!=true) {
			queryRequest.filterExpression(this._filterExpression.strValue());
		}
		// メタデータからProjectionExpression を編集
		Map<String, String> projectionExpressionAttributeNameMap = DynamoDBUtil.createProjectionExpressionAttributeMap(fieldDefinition, hashKey, rangeKey);
		//dymamoDBの命名規則に合致しなない名称の対応
		if (projectionExpressionAttributeNameMap.size()>0) {
			queryRequest.projectionExpression(DynamoDBUtil.createProjectionExpression(projectionExpressionAttributeNameMap));
		}
		// filter name を追加
		Map<String, String> expressionAttributeNames = this._nameFilter.getFilterMap();

		// keyに関するもの 
		expressionAttributeNames.put("#n"+hashKey, hashKey);
		// The range name placeholder is added only when a range value is set, the same condition
		// under which createKeyAttributeValueMap adds :vrange.
		if (StringUtil.isEmpty(this._rangeValue.strValue())!=true) {
			expressionAttributeNames.put("#n"+rangeKey, rangeKey);
		}
		
		// After the hash entry above this map always holds at least one entry. putAll lets filter
		// and key entries replace projection entries that have the same placeholder.
		if (expressionAttributeNames.size()>0) {
			projectionExpressionAttributeNameMap.putAll(expressionAttributeNames);
		}
		if (projectionExpressionAttributeNameMap.size()>0) {
			queryRequest.expressionAttributeNames(projectionExpressionAttributeNameMap);
		}
	
		// value filter を追加
		// 1.全部のfilterを FilterExpressionValueに変換
		// 2.FilterExpressionValueをマップにして返す
		Map<String, AttributeValue> expressionAttributeValues =  this._valueFilter.getNameList().stream()
			.map(s-> new FilterExpressionValue(s, this._valueFilter.getType(s), this._valueFilter.get(s).strValue()))
			.collect(Collectors.toMap(FilterExpressionValue::getName, FilterExpressionValue::toAttributeValue));
		
		
		// KeyConditionExpressionの名称と値を追加
		// 1.KeyConditionにまつわるattribute value マップを取得
		Map<String, AttributeValue> keyAttributeValues = createKeyAttributeValueMap();
		// value filter が空が値のあるかで処理区分
		if (expressionAttributeValues.isEmpty()) {
			// On the merge path, key values replace filter values with the same placeholder, which
			// is the collision postCompile reports.
			expressionAttributeValues = keyAttributeValues;
		}else {
			expressionAttributeValues.putAll(keyAttributeValues);
		}
		// KeyConditionExpression　+ ExpressionAttributeValues
		queryRequest.expressionAttributeValues(expressionAttributeValues);
		
		// Returned as a builder, so the caller can still adjust the request before building it.
		return queryRequest;
	}

	/**
	 * ScanRequest を作成
	 * @param fieldDefinition 受け取ったストリームのfield definition(null可)
	 * @param hashKeyName hashkey名
	 * @param rangeKeyName range key名
	 * @throws FlowException フロー用
	 * @return ScanRequest builder
	 */
	protected ScanRequest.Builder createScanRequestBuilder(FieldDefinition fieldDefinition, String hashKeyName, String rangeKeyName) throws FlowException {
		// The key names come from the parameters rather than the properties and are used only to
		// build the projection map. No hash value or key condition is involved here.
		String tableName = this._tableName.strValue();
		String indexName = this._indexName.strValue();
		//ScanRequest を作成
		ScanRequest.Builder scanRequest = ScanRequest.builder()
				.tableName(tableName);
		// index nameがあれば設定
		if (StringUtil.isEmpty(indexName)!=true) {
			scanRequest.indexName(indexName);
		}
		// メタデータからProjectionExpression を編集
		Map<String, String> projectionExpressionAttributeNameMap = DynamoDBUtil.createProjectionExpressionAttributeMap(fieldDefinition, hashKeyName, rangeKeyName);
		//dymamoDBの命名規則に合致しなない名称の対応
		if (projectionExpressionAttributeNameMap.size()>0) {
			scanRequest.projectionExpression(DynamoDBUtil.createProjectionExpression(projectionExpressionAttributeNameMap));
		}
		// 動的な FilterExpressionを設定・filter name を設定
		if (StringUtil.isEmpty(this._filterExpression.strValue())!=true) {
			// Name and value filters are attached only inside this branch, so without a filter
			// expression any configured filters are ignored.
			scanRequest.filterExpression(this._filterExpression.strValue());
			Map<String, String> expressionAttributeNames = this._nameFilter.getFilterMap();
			if (expressionAttributeNames.size()>0) {
				projectionExpressionAttributeNameMap.putAll(expressionAttributeNames);
			}
			Map<String, AttributeValue> expressionAttributeValues = this._valueFilter.getNameList().stream()
					.map(s-> new FilterExpressionValue(s, this._valueFilter.getType(s), this._valueFilter.get(s).strValue()))
					.collect(Collectors.toMap(FilterExpressionValue::getName, FilterExpressionValue::toAttributeValue));
			// Set even when no value filters exist, in which case the map is empty.
			scanRequest.expressionAttributeValues(expressionAttributeValues);
		}
		
		if (projectionExpressionAttributeNameMap.size()>0) {
			// Sent only when the projection or the filter names produced at least one entry.
			scanRequest.expressionAttributeNames(projectionExpressionAttributeNameMap);
		}
		
		return scanRequest;
	}
	
}
