/*
 * Removes a stream stored under a prefixed key from either the per-execution independent map or
 * the flow session, and then passes the input stream on unchanged. The key is
 * StreamUtil.getKeyString() followed by the Key property, the same formula MemoryPutComponent
 * uses, so it deletes what that component stored. The removed value is used only to tell whether
 * anything was found, and NotFoundOperation turns that case into an error or lets it pass.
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
import com.pelvonia.asteria.flowlibrary2.stream.StreamUtil;

import java.util.Map;

/**
 * Stream(Remove) コンポーネント<BR>
 * <BR>
 */
public class MemoryRemoveComponent extends SimpleComponent{

    /** コンポーネント名の定数 */
    public final static String COMPONENT_NAME = "Stream(Remove)";
    /**
     * コンポーネントの名前を取得する
     */
    public String getComponentName(){ return COMPONENT_NAME; }
	
    /** Keyプロパティ */
    private StringProperty _key = new StringProperty("Key",true,true);
    /** Scopeプロパティ */
    private EnumProperty _scope = new EnumProperty("Scope",true,true,"Request");
    /** NotFoundOperationプロパティ */
    private EnumProperty _notFoundOperation = new EnumProperty("NotFoundOperation",true,true,"EmptyStream");

    /**
     * デフォルトコンストラクタ
     */
    public MemoryRemoveComponent(){
		getInputConnector().setAcceptLinkCount(1);
		getInputConnector().setAcceptType(511);
		getOutputConnector().setAcceptType(511);
    	// Scope accepts Request and Session, and NotFoundOperation lists PassStream and Error.
    	_scope.addEnumeration("Request");
    	_scope.addEnumeration("Session");
		_notFoundOperation.addEnumeration("PassStream");
		_notFoundOperation.addEnumeration("Error");
    	registProperty(_key);
    	registProperty(_scope);
		registProperty(_notFoundOperation);
    }
	
    /**
     * コンポーネントの処理を行う<BR>
     * 保存されているストリームを削除し，入力ストリームをそのまま出力する．<BR>
     * @param context ComponentExecuteContext
     * @exception FlowException Flow処理内例外
     */
    public boolean execute(ExecuteContext context) throws FlowException{
       	StreamDataObject stream = null;
		// Only the exact string Request uses the independent map. Any other scope value removes
		// from the session.
		if ("Request".equals(_scope.strValue())) {
			Map requestMap = context.getIndependentMap();
			// remove returns the previous value, so a missing key, or one mapped to null, gives
			// null. The cast requires that whatever is stored under the key is a StreamDataObject.
			stream = (StreamDataObject)requestMap.remove(StreamUtil.getKeyString() + _key.strValue());
		} else {
			FlowSession session = context.getSession();
			stream = (StreamDataObject)session.remove(StreamUtil.getKeyString() + _key.strValue());
		}
		if(stream == null){
			// Only Error rejects a missing entry and throws with message code 1. Any other
			// NotFoundOperation value, including the default given at construction, passes on.
			if("Error".equals(_notFoundOperation.strValue())){
				throw new ComponentExceptionByMessageCode(this,"1",_key.strValue());
			}
		}
        // The output gets the input stream, not the one that was removed.
        passStream();
		return true;
    }

}
