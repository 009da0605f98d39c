/*
 * Stores the stream from the input link under a prefixed key, either in the per-execution
 * independent map (Request scope) or in the flow session (Session scope), and then passes the same
 * input on to the output. execute builds the key and picks the scope, then hands off to
 * setStreamToRequest or setStreamToSession. Each of these applies the KeySetOperation rule before
 * it writes. A result-set stream is not stored as it is: needRecreateInstance picks those out, and
 * a new StreamDataRecordByList built from the stream is stored instead.
 */
package com.pelvonia.asteria.flowlibrary2.component.storage;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.session.FlowSession;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataRecord;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataRecordByList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataResultSet;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataResultSetForLoop;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamUtil;

import java.util.Map;

/**
 * Stream(Put) コンポーネント<BR>
 */
public class MemoryPutComponent extends SimpleComponent{
	
    /** 同名のキーが存在した場合のエラーを表すメッセージコード */
    public final static String EXISTENCE_ERROR = "1";
    /** コンポーネント名の定数 */
    public final static String COMPONENT_NAME = "Stream(Put)";
    /**
     * コンポーネントの名前を取得する
     */
    public String getComponentName(){ return COMPONENT_NAME; }
	
    /** Scopeプロパティ用値:リクエストスコープ */
    public final static String SCOPE_REQUEST = "Request";
    /** Scopeプロパティ用値:セッションスコープ */
    public final static String SCOPE_SESSION = "Session";
    /** KeySetOperationプロパティ用値:上書きする */
    public final static String KEYTYPE_REPLACE = "Replace";
    /** KeySetOperationプロパティ用値:エラー */
    public final static String KEYTYPE_ERROR = "Error";
    /** KeySetOperationプロパティ用値:無視 */
    public final static String KEYTYPE_IGNORE = "Ignore";
	
    //プロパティ
    /** Keyプロパティ */
    private StringProperty _key = new StringProperty("Key",true,true);
    /** Scopeプロパティ */
    private EnumProperty _scope = new EnumProperty("Scope",true,false,SCOPE_REQUEST);
    /** KeySetOperationプロパティ */
    private EnumProperty _keySetOperation = new EnumProperty("KeySetOperation",true,true,KEYTYPE_REPLACE);

    /**
     * コンストラクタ（デフォルトコンストラクタ）
     */
    public MemoryPutComponent(){
    	// The input connector takes a link count of 1, and both setters read the stored stream
    	// from this connector.
    	getInputConnector().setAcceptLinkCount(1);
		getInputConnector().setAcceptType(511);
		getOutputConnector().setAcceptType(511);
		// The enumerations list the values that Scope and KeySetOperation may take, and the
		// defaults set in the field initialisers, Request and Replace, are among them.
		_scope.addEnumeration(SCOPE_REQUEST);
		_scope.addEnumeration(SCOPE_SESSION);
		_keySetOperation.addEnumeration(KEYTYPE_REPLACE);
		_keySetOperation.addEnumeration(KEYTYPE_ERROR);
		_keySetOperation.addEnumeration(KEYTYPE_IGNORE);
		// Registration adds the three properties to the component's property set, and each run
		// reads them again through strValue.
		registProperty(_key);
		registProperty(_scope);
		registProperty(_keySetOperation);
    }
	
	/**
	 * ＜InputConnectorから受け取ったストリームを他のコンポーネントが使用して欲しい場合＞<BR>
	 * スコープがRequest時、対象のストリームをリクエストスコープに保存する．<BR>
	 * スコープがSession時、対象のストリームをセッションスコープに保存する．<BR>
     * @param context ComponentExecuteContext
     * @throws FlowException Flow処理例外
     * @return このメソッドが返す値は意識する必要なし
	 */
	public boolean execute(ExecuteContext context) throws FlowException{
		// The key is the StreamUtil prefix followed by the Key property. MemoryRemoveComponent
		// builds its key the same way, so it removes the entries stored here.
		String key = StreamUtil.getKeyString() + _key.strValue();
		// Only the exact value Request selects the independent map. Any other scope value, Session
		// included, goes to the session.
		if (SCOPE_REQUEST.equals(_scope.strValue())) {
			setStreamToRequest(context,key);
		}else {
			setStreamToSession(context, key);
		}
		// The input stream is passed on whatever KeySetOperation decided, including when Ignore
		// skipped the store.
		passStream();
		return true;
	}

	/**
	 * InputConnectorのストリームをセッションスコープに保存させる<BR>
	 * @param context ComponentExecuteContext
	 * @param keyString 保存するキー
     * @throws FlowException Flow処理例外
	 */
	protected void setStreamToSession(ExecuteContext context,String keyString) throws FlowException{
		FlowSession session = context.getSession();
		// Error throws with message code 1, naming the Key property, when the session returns a
		// non-null value for the key.
		if(KEYTYPE_ERROR.equals(_keySetOperation.strValue())){
			if(session.get(keyString) != null){
				throw new ComponentExceptionByMessageCode(this,EXISTENCE_ERROR,_key.strValue());
			}
		}
		// Ignore keeps an existing entry and returns without storing. Replace, or any other value,
		// falls through and overwrites the entry.
		if(KEYTYPE_IGNORE.equals(_keySetOperation.strValue())){
			if(session.get(keyString)!=null){
				return;
			}
		}
		StreamDataObject stream = getInputConnector().getStream();
		// A result-set stream is replaced by a new StreamDataRecordByList, and the cast requires
		// that such a stream is also a StreamDataRecord.
		if (needRecreateInstance(stream)) {
			stream = new StreamDataRecordByList((StreamDataRecord)stream);
		}
		session.put(keyString,stream);
	}

	/**
	 * 
	 * コンテナに入れ替えが必要な　データ型かどうか？<br>
	 * <br>
	 * @param stream
	 * @return 判定結果
	 * @throws StreamException
	 */
	protected boolean needRecreateInstance(StreamDataObject stream) throws StreamException{
		//データ型の種類に応じて処理分割
		if (   stream instanceof StreamDataResultSet 
			|| stream instanceof StreamDataResultSetForLoop) {
			// Only these two result-set types need rewrapping. Every other stream, null included,
			// gives false.
			return true;
		}
		return false;		
	}
	
	/**
	 * InputConnectorのストリームをリクエストスコープに保存させる<BR>
	 * @param context ComponentExecuteContext
	 * @param keyString キー
     * @throws FlowException Flow処理例外
	 */
	protected void setStreamToRequest(ExecuteContext context,String keyString) throws FlowException{
		Map requestMap = context.getIndependentMap();
		// This path checks with containsKey, not a null test, so here a key mapped to null still
		// counts as present for Error and Ignore.
		if(KEYTYPE_ERROR.equals(_keySetOperation.strValue())){
			if(requestMap.containsKey(keyString)){
				throw new ComponentExceptionByMessageCode(this,EXISTENCE_ERROR,_key.strValue());
			}
		}
		if(KEYTYPE_IGNORE.equals(_keySetOperation.strValue())){
			if(requestMap.containsKey(keyString)){
				return;
			}
		}
		StreamDataObject stream = getInputConnector().getStream();
		if (needRecreateInstance(stream)) {
			stream = new StreamDataRecordByList((StreamDataRecord)stream);
		}
		// The stream is stored in the independent map under the prefixed key, replacing any
		// earlier value.
		requestMap.put(keyString,stream);
	}

}
