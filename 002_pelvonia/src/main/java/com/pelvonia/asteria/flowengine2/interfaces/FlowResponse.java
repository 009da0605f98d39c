/*
 * Builds the client-side outcome of one flow run from an ExecuteResult: the session id, the result
 * stream, the end component's return value, the first recorded exception and any profiling items.
 * Success depends only on whether an exception was captured. Package-level setters let classes in
 * this package adjust fields after construction. convertResultStreamToDefaultStrategy swaps the
 * held stream for a converted one and cleans the old one when asked to.
 */
package com.pelvonia.asteria.flowengine2.interfaces;

import com.pelvonia.asteria.flowengine2.execute.ExecuteResult;
import com.pelvonia.asteria.flowengine2.execute.ProfileItem;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataNULL;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;

import java.io.Serializable;
import java.util.List;

public class FlowResponse implements Serializable{
    private StreamDataObject _stream    = null;         // 执行结果
    private String _returnValue         = null;         // 执行结果
    private String _sessionId           = null;
    private Exception _exception        = null;         // null -> 成功
    private List<ProfileItem> _profileList   = null;         // 执行结果Profiling    
    
	
	public FlowResponse(String sessionId, ExecuteResult result) {
	    _sessionId = sessionId;

	    // Only the first exception is kept; any further ones in the result are not passed on to
	    // the client.
	    if (result.getExceptionCount() > 0) {	// 错误流程
	    	_exception = result.getException(0);
	    }
	    _stream        = result.getStream();
	    // The shared empty-stream instance is turned into null, so callers need only a null check
	    // to detect that there is no result stream.
	    if (_stream == StreamDataNULL.INSTANCE) _stream = null;
	    // A run that ended without an end component gives a null return value.
	    _returnValue   = (result.getEndComponent() == null)? null: result.getEndComponent().getReturnValue(); 
	    _profileList   = result.getProfileList();
	}

    /**
     * Success ignores the stream and the return value; a response built from a result with no
     * exceptions counts as successful even if both are null.
     */
    public boolean isSucceed() {
        return (_exception == null);
    }

    /**
     * 返回执行结果StreamDataObject
     * @return 执行结果stream, 没有结果时为null
     */
    public StreamDataObject getStream() {
        return _stream;
    }
    void setStream(StreamDataObject stream) {
        this._stream = stream;
    }
    
    /**
     * 返回结果字符串
     * @return 返回结果字符串
     */
    public String getReturnValue() {
        return _returnValue;
    }
    void setReturnValue(String returnValue) {
        this._returnValue = returnValue;
    }
    
    /**
     * 返回流程session id
     * @return session Id
     */
    public String getSessionId() {
        return _sessionId;
    }
    void setSessionId(String sessionId) {
        this._sessionId = sessionId;
    }
    
    
    /**
     * 返回执行中的异常
     * @return 执行中的异常, 成功时为null
     */
    public Exception getException() {
        return _exception;
    }
    void setException(Exception e) {
        _exception = e;
    }
    
    /**
     * ProfileItem
     */
    public List<ProfileItem> getProfileList() {
        return _profileList;
    }
    void setProfileList(List<ProfileItem> list) {
        _profileList = list;
    }
    
    
    static final long serialVersionUID = 8002248113824260769L;

    
    /**
     * 将输出stream转换成缺省方式
     * @param cleanOld  false => 不清除原来的stream
     * @param hasBreakableContext   true=有需要debug的流程, false=没有
     * @throws StreamException
     */
    public void convertResultStreamToDefaultStrategy(boolean cleanOld, boolean hasBreakableContext) throws StreamException {
        if (_stream != null) {
            StreamDataObject toBeCleaned = _stream;
            try {
                StreamDataObject s = _stream.convertToDefaultStrategy(hasBreakableContext);
                // The old stream is kept when conversion returned the same object or when the
                // caller asked to keep it. Otherwise it is cleaned in the finally block once the
                // new stream is in place.
                if (s == _stream || !cleanOld) {
                    toBeCleaned = null;
                }
                _stream = s;
            } finally {
                if (toBeCleaned != null) toBeCleaned.clean();
            }
        }    
    }
}
