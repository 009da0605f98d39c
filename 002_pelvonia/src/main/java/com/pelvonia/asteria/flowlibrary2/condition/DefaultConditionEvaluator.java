/*
 * Evaluates a condition expression against a flow stream or a single record. setConditionExpr
 * picks the expression kind from a mql:, record:, xpath: or json: prefix, or else from the stream
 * type. parse builds a ConditionFilter for MQL and record expressions and only checks the syntax
 * of XPath and JSONPath. Parsing is lazy: evaluate parses on demand, and it reparses under a new
 * kind when the incoming stream does not suit the parsed one. The literals true and false skip
 * filtering. init puts a stream-variables provider, and a prev provider for the previous
 * component, into the named variables the filters read.
 */
package com.pelvonia.asteria.flowlibrary2.condition;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowlibrary2.component.Utility;
import com.pelvonia.asteria.flowlibrary2.condition.record.RecordFilter;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataBinary;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataJSON;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataXML;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.XMLFieldDefinition;
import com.pelvonia.asteria.util.condition.ConditionFilter;
import com.pelvonia.asteria.util.condition.ConditionFilterException;
import com.pelvonia.asteria.util.condition.ConditionFilterResult;
import com.pelvonia.asteria.util.condition.mime.MIMEFilter;
import com.pelvonia.asteria.util.jsonpath.JsonPathUtil;
import com.pelvonia.asteria.util.xml.NamespaceProviderDummy;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.util.xml.XPathUtil;
import com.jayway.jsonpath.InvalidPathException;

import java.io.ByteArrayInputStream;

public class DefaultConditionEvaluator implements ConditionEvaluator {
	
	public static final int TYPE_UNKNOWN = 0;
	public static final int TYPE_MQL = 1;
	public static final int TYPE_RECORD = 2;
	public static final int TYPE_XPATH = 3;
	public static final int TYPE_JSON = 4;

	public static final int RELATION_AND = 1;
	public static final int RELATION_OR = 2;

	public static final String PREFIX_MQL = "mql:";
	public static final String PREFIX_RECORD = "record:";
	public static final String PREFIX_XPATH = "xpath:";
	public static final String PREFIX_JSON = "json:";

	/**
	 * Picks the kind used when no prefix is given: 0 gives TYPE_UNKNOWN, 128 MQL, 256 XPath, 512
	 * JSON, and any other value, for example 1, gives record.
	 */
	public static int getDefaultExprType(int streamType) {
		return switch (streamType) {
			case 0 -> TYPE_UNKNOWN;
			case 128 -> TYPE_MQL;
			case 256 -> TYPE_XPATH;
			case 512 -> TYPE_JSON;
			default -> TYPE_RECORD;
		};
	}

	private String _expr = null;  // 実際の式
	private String _originalExpr = null;  // プレフィックス等が付いたままの式
	/**
	 * isNeedLoopEvaluateCheck clears this when a record expression never mentions record data or
	 * $stream, so evaluateRecord then tests only once.
	 */
	private boolean _needLoopEvaluate = true;

	private int _streamType = TYPE_UNKNOWN;
	private int _exprType = TYPE_UNKNOWN;

	private boolean _parsed = false;

	private ConditionFilter _filter = null;

	private NamedVariables _variableList = null;
	private StreamVariablesProvider _svp = null;

	private int _recordRelation = RELATION_AND;

	private com.pelvonia.asteria.flowlibrary2.stream.Record _dummy = null;
	/**
	 * Non-null only for the literal true or false, and every evaluate path then returns it without
	 * reading the stream.
	 */
	private Boolean _staticCond = null;

	  public DefaultConditionEvaluator() {
		    
		  }
	
	  public DefaultConditionEvaluator(int exprType, String expr, String originalExpr) {
		  _exprType = exprType;
		  _expr = expr;
		  _originalExpr = originalExpr;
	  }	  
	  
	/**
	 * Built once from an empty binary stream and cached. It stands in when a stream has no record
	 * or when per-record testing is not needed. A StreamException leaves it null, so a later call
	 * tries again.
	 */
	private com.pelvonia.asteria.flowlibrary2.stream.Record getDummyRecord(){
		if(_dummy == null)try{
			_dummy = (new StreamDataBinary()).getRecord();
		}catch(StreamException se){
		}
		return(_dummy);
	}
	@Override
	public void init(ExecuteContext context) {

		_variableList = context.getNamedVariables();

		_svp = new StreamVariablesProvider();
		_svp.setRecordNo(1);	//init()ではレコードは未選択
		// The filters read stream variables under the name stream, and evaluate points this
		// provider at each incoming stream.
		_variableList.setMapable("stream", _svp);

		Component c = context.getCurrentComponent();
		Component prev = Utility.getPreviousComponent(c, true, true);
		if(prev != null)_variableList.setMapable(ComponentPropertyProvider.PREFIX_PREV, new ComponentPropertyProvider(prev));

	}
	public void init(NamedVariables variables){

		_variableList = variables;
		// Reuses the provider already stored under stream in the given variables, such as the one
		// init(ExecuteContext) registers, so both evaluators share one stream pointer.
		_svp = (variables == null)?(null):((StreamVariablesProvider)variables.getMapable("stream"));

	}
	public NamedVariables getNamedVariables(){return _variableList; }
	public void setStreamForVariables(StreamDataObject stream){if(_svp != null)_svp.setStream(stream); }
	public void setStreamRecordNo(int n){if(_svp != null)_svp.setRecordNo(n); }
	
	public String getOriginalConditionExpr(){return _originalExpr; }
	@Override
	public String getConditionExpr(){return _expr; }
	@Override
	public void setConditionExpr(String expr) throws ConditionException {
		if(expr == null || expr.length() == 0)throw new ConditionException(2201);
		// Setting the same text again keeps the current kind and parse state. The comparison is
		// made against the prefixed original, not the stripped expression.
		if(expr.equals(_originalExpr))return;

		_originalExpr = expr;

		int type = TYPE_UNKNOWN;
		// The first character only narrows the prefix check. A near-miss such as mqlx keeps the
		// full text and leaves the kind unknown.
		switch(expr.charAt(0)){
			case 'j':
				if(expr.startsWith(PREFIX_JSON)){
					type = TYPE_JSON;
					expr = expr.substring(PREFIX_JSON.length());
				}
				break;
			case 'm':
				if(expr.startsWith(PREFIX_MQL)){
					type = TYPE_MQL;
					expr = expr.substring(PREFIX_MQL.length());
				}
				break;
			case 'r':
				if(expr.startsWith(PREFIX_RECORD)){
					type = TYPE_RECORD;
					expr = expr.substring(PREFIX_RECORD.length());
				}
				break;
			case 'x':
				if(expr.startsWith(PREFIX_XPATH)){
					type = TYPE_XPATH;
					expr = expr.substring(PREFIX_XPATH.length());
				}
				break;
		}
		// The fallback uses the stream type known at this moment, so a later setStreamType does
		// not retype the expression.
		if(type == TYPE_UNKNOWN)type = getDefaultExprType(_streamType);

		_staticCond = null;
		_parsed = false;

		_exprType = type;
		_expr = expr;
	}

	public int getExprType(){return _exprType; }

	public boolean parse() throws ConditionException{

		// The check runs after prefix removal, so record:TRUE is also constant and no filter is
		// built.
		if("true".equalsIgnoreCase(_expr)){
			_staticCond = Boolean.TRUE;
			_parsed = true;
		}else if("false".equalsIgnoreCase(_expr)){
			_staticCond = Boolean.FALSE;
			_parsed = true;
		}else{

			if(_exprType == TYPE_UNKNOWN)return false;

			// The rewritten text replaces _expr, so getConditionExpr returns the new form from
			// this point on.
			_expr = preParse(_expr);

			//Record形式の場合
			if(_exprType == TYPE_RECORD){
				//predicate内にrecord or $streamが存在しなければ繰り返し評価しない
				isNeedLoopEvaluateCheck();
			}
			
			switch(_exprType){
			case TYPE_MQL:
				return parseMQL();
			case TYPE_RECORD:
				return parseRecord();
			case TYPE_XPATH:
				return parseXPath();
			case TYPE_JSON:
				return parseJsonPath();
			}

			// Reached only for a kind value outside the four known ones, which the constructor
			// taking exprType allows.
			throw new IllegalStateException();

		}

		return true;
	}

	private boolean parseMQL() throws ConditionException {

		try{
			_filter = new MIMEFilter(_expr, _variableList);
			_parsed = true;
		}catch(ConditionFilterException e){
			throw new ConditionException(2202, _expr);
		}
		return(true);

	}
	private boolean parseRecord() throws ConditionException {

		try{
			_filter = new RecordFilter(_expr, _variableList);
			_parsed = true;
		}catch(ConditionFilterException e){
			ConditionException e2 = new ConditionException(2202, _expr);
			e2.setOriginalException(e);
			throw e2;
		}
		return(true);

	}
	private boolean parseXPath() throws ConditionException {

		XPathUtil xpath = XPathUtil.newInstance();
		try{
			xpath.setNamespaceProvider(new NamespaceProviderDummy());

			// The syntax is checked with a placeholder namespace provider, and the document's own
			// namespaces apply only at evaluation. An invalid path leaves _parsed false, so the
			// next evaluate checks it again.
			_parsed = xpath.isValidXPath(_expr);
		}catch(ProcessorException e){
			throw new ConditionException(2202, e);
		}

		return _parsed;
	}
	private boolean parseJsonPath() throws ConditionException {

		JsonPathUtil jsonPath = new JsonPathUtil();
		jsonPath.setVariableProvider(getNamedVariables());

		try{
			_parsed = jsonPath.isValidJsonPath(_expr);
		}catch(InvalidPathException e){
			throw new ConditionException(2202, e);
		}

		return _parsed;
	}

	@Override
	public boolean evaluate(StreamDataObject stream) throws ConditionException{

		final int streamType = stream.getType();

		if(_exprType == TYPE_UNKNOWN)_exprType = getDefaultExprType(streamType);
		// A parsed MQL, XPath or JSON expression is rebuilt under the stream's default kind when
		// the stream no longer fits. For example, XPath meeting a type 512 stream is reparsed as
		// JSONPath. Record expressions are never retyped here.
		if(_parsed){
			switch(_exprType){
				case TYPE_MQL -> {
					if (streamType != 1 &&
							streamType != 128 &&
							streamType != 2) {
						_parsed = false;
						_exprType = getDefaultExprType(streamType);
					}
				}
				case TYPE_XPATH -> {
					if (streamType != 256) {
						_parsed = false;
						_exprType = getDefaultExprType(streamType);
					}
				}
				case TYPE_JSON -> {
					if (streamType != 512) {
						_parsed = false;
						_exprType = getDefaultExprType(streamType);
					}
				}
			}
		}

		if(!_parsed)parse();

		if(_staticCond != null)return _staticCond;
		// The stream variables must point at this stream before any filter runs, because
		// expressions can read $stream values.
		if(_svp != null)_svp.setStream(stream);

		switch(_exprType){
			case TYPE_MQL -> {return evaluateMQL(stream);}
			case TYPE_RECORD -> {return evaluateRecord(stream);}
			case TYPE_XPATH -> {return evaluateXPath(stream);}
			case TYPE_JSON -> {return evaluateJson(stream);}
			default -> throw new IllegalStateException();
		}

	}
	public boolean evaluate(com.pelvonia.asteria.flowlibrary2.stream.Record record) throws ConditionException{

		if(_exprType == TYPE_UNKNOWN)_exprType = TYPE_RECORD;
		// Only record expressions can test a single record; any other kind fails with the code
		// used for invalid expressions.
		if(_exprType != TYPE_RECORD)throw new ConditionException(2202, _expr);

		if(!_parsed)parse();

		if(_staticCond != null)return _staticCond;

		return doEvaluate(record);

	}
	private boolean doEvaluate(com.pelvonia.asteria.flowlibrary2.stream.Record record) throws ConditionException{

		final ConditionFilterResult ret;
		try{
			//レコードなし
			if(record == null)record = getDummyRecord();
			// Replacing a null record with the dummy lets expressions that read no record data
			// still produce a result.
			ret = _filter.evaluate(record);
		}catch(ConditionFilterException e){
			throw new ConditionException(e);
		}

		return ret.getResult();
	}

	public boolean evaluateMQL(StreamDataObject stream) throws ConditionException {

		if(_staticCond != null)return _staticCond;

		final ConditionFilterResult ret;
		try{
			ret = _filter.evaluate(new ByteArrayInputStream(stream.byteValue()));
		}catch(StreamException e){
			throw new ConditionException(e);
		}catch(ConditionFilterException e){
			throw new ConditionException(e);
		}

		return ret.getResult();
	}
	public boolean evaluateRecord(StreamDataObject stream) throws ConditionException {

		if(_staticCond != null)return _staticCond;

		try{
			com.pelvonia.asteria.flowlibrary2.stream.Record record = null;

			try{
				// When the expression never reads record data or $stream, one test against the
				// dummy record decides the result for the whole stream.
				if(_filter instanceof RecordFilter && _needLoopEvaluate == false){
					record = getDummyRecord();
				}else{
					record = stream.getRecord();
				}

				//レコードなし
				if(record == null)record = getDummyRecord();

				// AND stops at the first failing record, and OR stops at the first match. For
				// results true, false, true, AND returns false on record two, while OR returns
				// true on record one.
				if(_recordRelation == RELATION_AND){
					while(record != null){
						if(doEvaluate(record) == false)return false;
						record = record.nextRecord();
					}

					return true;

				}else{
					while(record != null){
						if(doEvaluate(record))return true;
						record = record.nextRecord();
					}

					return false;
				}

			}finally{
				// Closes the record the loop stopped on. After a full pass the record is null and
				// nothing is closed.
				if(record != null)record.closeResources();
			}

		}catch(StreamException e){
			throw new ConditionException(e);
		}
	}
	public boolean evaluateXPath(StreamDataObject stream) throws ConditionException {

		if(_staticCond != null)return _staticCond;

		// Only type 256 streams are cast to StreamDataXML below, so any other type fails before
		// the cast.
		if(stream.getType() != 256)throw new ConditionException(2202, _expr);

		final StreamDataXML xml = (StreamDataXML)stream;
		XPathUtil xpath = XPathUtil.newInstance();
		try{
			XMLFieldDefinition fd = (XMLFieldDefinition)xml.getFieldDefinition();
			if(fd != null)xpath.setNamespaceProvider(fd.getNamespaceProvider());

			xpath.setVariableProvider(_variableList);

			return xpath.nodeTest(xml.getDocument(), _expr);

		}catch(StreamException e){
			throw new ConditionException(e);
		}catch(ProcessorException e){
			throw new ConditionException(2202, e);
		}

	}
	public boolean evaluateJson(StreamDataObject stream) throws ConditionException {

		if(_staticCond != null)return _staticCond;

		// The path is tested against the stream's text form, and only type 512 streams are cast to
		// StreamDataJSON.
		if(stream.getType() != 512)throw new ConditionException(2202, _expr);

		JsonPathUtil jsonPath = new JsonPathUtil();
		jsonPath.setVariableProvider(_variableList);

		try{
			StreamDataJSON json = (StreamDataJSON)stream;
			String jsonStr = json.strValue();

			return jsonPath.test(jsonStr, _expr);

		}catch(StreamException e){
			throw new ConditionException(e);
		}

	}

	//##############
	//## その他
	
	public void setStreamType(int type){ _streamType = type;	}
	public int getStreamType(){
		return(_streamType);
	}
	
	/**
	 * Any value other than RELATION_AND makes evaluateRecord behave as OR.
	 */
	public void setRecordRelation(int value){ _recordRelation = value; }
	public int getRecordRelation(){return _recordRelation; }

  //##############
	//## 事前パース系
	
	public static String preParse(String str){

		// Copies the text while turning the old forms $record. and $record[ into record. and
		// record[. Double-quoted text, up to its closing quote or the end, passes through
		// unchanged. For example, $record.a = "$record.b" becomes record.a = "$record.b".
		final StringBuilder buf = new StringBuilder();

		final int len = str.length();
		for(int i = 0;i < len;i ++){
      char c = str.charAt(i);
			switch(c){
			case'"':
				buf.append(c);
				do{
					if(++i >= len)break;
					char c2 = str.charAt(i);
					buf.append(c2);
					if(c2 == '"')break;
				}while(true);
				break;
			case '$':
				if(str.indexOf("$record.", i) == i){
					// 旧形式の$record
					buf.append("record.");
					// Adding 7 here plus the loop's own increment skips all 8 characters of the
					// matched prefix.
					i += 7; // "$record."の長さ
				}else if(str.indexOf("$record[", i) == i){
					// 旧形式の$record
					buf.append("record[");
					i += 7; // "$record["の長さ
				}else{
					buf.append(c);
				}
				break;
			default:
				buf.append(c);
				break;
			}
		}

		return(buf.toString());
	}
  /**
   * predicate内にrecord or $stream が存在しなければレコード毎の繰り返し評価は不要
   */
  public void isNeedLoopEvaluateCheck(){
    // This is a plain substring test, so a match inside a quoted literal also keeps per-record
    // evaluation on.
    if(_expr.indexOf("record.") == -1 && _expr.indexOf("record[") == -1 && _expr.indexOf("$stream") == -1){
      _needLoopEvaluate = false;
    }else{
      _needLoopEvaluate = true;
    }
  }
	
}
