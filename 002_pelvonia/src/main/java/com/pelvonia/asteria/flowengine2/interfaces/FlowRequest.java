/*
 * Carries everything the engine needs to run one flow: who runs it, which project and flow, the
 * session and request ids, the execute mode, an input stream, parameter and system variable lists,
 * a lifetime value and optional breakpoints. It is a Serializable holder whose setters only store
 * values. The one coupling between members is that setExecuteUserName clears the
 * login-user-as-execute-user flag, so whichever of the two calls comes last decides. The
 * breakpoint list is created on the first add and is dropped entirely by clearBreakInfo.
 */
package com.pelvonia.asteria.flowengine2.interfaces;

import com.pelvonia.asteria.flowengine2.execute.debugger.BreakInfo;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.value.VariableList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 流程执行请求
 */
public class FlowRequest implements Serializable {
    /**
     * Execute mode codes stored in _execMode through setExecuteMode; the setter accepts any int,
     * not only these six.
     */
    public static final int MODE_NORMAL			= 1;		// 一般模式
    public static final int MODE_DEBUG			= 2;		// 调试模式
    public static final int MODE_PROFILE		= 3;		// Profiling模式
    public static final int MODE_TRACE			= 4;		// 流程跟踪模式
    public static final int MODE_BREAKABLE      = 5;        // 断点模式
    public static final int MODE_HIGH           = 6;        // 高速模式
    
    private String _userName		= null;
    private String _projectName		= null;
    private String _flowName		= null;
    private String _sessionId		= null;
    private String _requestId       = null;
    private List<BreakInfo> _breakInfoList = null;  // 断点对象
    /**
     * A new request runs in MODE_NORMAL unless setExecuteMode is called.
     */
    private int _execMode = MODE_NORMAL;

    private StreamDataObject _stream = null;
    /**
     * Default lifetime of 1800 when the caller never sets one; the unit is not fixed by this
     * class.
     */
    private long _lifetime      = 1800L;
    private VariableList _params = null;
    private VariableList _systemVariables = null;
    
    private boolean _bLoginUserAsExecuteUser = false; // 以登录user作为execute user
    private String _executeUserName = null;
    
    public void setUserName(String value){
    	_userName = value;
    }
    public String getUserName(){
    	return _userName;
    }
	public void setProjectName(String value){
		_projectName = value;
	}
	public String getProjectName(){
	    return _projectName;
	}
	public void setFlowName(String value){
		_flowName = value;
	}
	public String getFlowName(){
		return _flowName;
	}
	public void setSessionId(String value){
		_sessionId = value;
	}
	public String getSessionId(){
		return _sessionId;
	}
	public void setExecuteMode(int value){
		_execMode = value;
	}
	public int getExecuteMode(){
		return _execMode;
	}
	public void setStream(StreamDataObject value){
		_stream = value;
	}
	public StreamDataObject getStream(){
		return _stream;
	}
	public void setParams(VariableList value){
		_params = value;
	}
	public VariableList getParams(){
		return _params;
	}
	public void setLifetime(long value){
		_lifetime = value;
	}
	public long getLifetime(){
		return _lifetime;
	}
	public void setSystemVariables(VariableList value){
		_systemVariables = value;
	}
	public VariableList getSystemVariables(){
		return _systemVariables;
	}
	public void setRequestId(String value){
	    _requestId = value;
	}
	public String getRequestId(){
	    return _requestId;
	}
	
	/**
	 * 添加断点对象
	 * @param bi 断点对象
	 */
	public void addBreakInfo(BreakInfo bi) {
	    // The list is created lazily, so getBreakInfoList returns null until the first add.
	    if (_breakInfoList==null) {
	        _breakInfoList = new ArrayList<BreakInfo>();
	    }
	    _breakInfoList.add(bi);
	}
	
	/**
	 * 删除断点对象	  
	 * @param bi 断点对象
	 */
	public void removeBreakInfo(BreakInfo bi) {
	    // Removing from a request that never had breakpoints does nothing rather than failing.
	    if (_breakInfoList!=null) {
	        _breakInfoList.remove(bi);
	    }
	}
	
	/**
	 * 清除所有断点对象
	 */
	public void clearBreakInfo() {
	    // Drops the list instead of emptying it, so getBreakInfoList returns null again
	    // afterwards, not an empty list.
	    _breakInfoList = null;
	}
	
	/**
	 * 取得断点对象列表
	 * @return 断点对象列表
	 */
	public List<BreakInfo> getBreakInfoList() {
	    // Returns the live list, not a copy, so changes made through it affect this request.
	    return _breakInfoList ;
	}
	
    static final long serialVersionUID = 1998536160755037013L;
    
	public boolean isLoginUserAsExecuteUser() {
        return _bLoginUserAsExecuteUser;
    }
    public void setLoginUserAsExecuteUser(boolean  b) {
        this._bLoginUserAsExecuteUser = b;
    }
    public String getExecuteUserName() {
        return _executeUserName;
    }
    public void setExecuteUserName(String s) {
        // Naming an explicit execute user switches off login-user mode. Example:
        // setLoginUserAsExecuteUser(true) followed by setExecuteUserName("a") leaves the flag
        // false, while the reverse order leaves both the name and the flag set.
        this._bLoginUserAsExecuteUser = false;
        this._executeUserName = s;
    }
}
