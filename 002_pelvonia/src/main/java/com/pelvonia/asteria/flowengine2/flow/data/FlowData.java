/*
 * Holds a serializable snapshot of one flow request, taken from an ExecuteContext. The snapshot
 * covers session and request identity, parameters, breakpoints, project and owner, variable lists,
 * external variables, status, HTTP request data, stream data and queue type. The context
 * constructor copies or wraps each piece; stream data objects are held as StreamDataSerializable
 * and unwrapped again on read by getStream and getIndependentMap. The queue type is stored as an
 * enum name string and mapped back by getRequestQueueType. With the no-arg constructor, the fields
 * without initializers stay null, while the params, break list and maps start empty.
 */
package com.pelvonia.asteria.flowengine2.flow.data;

import com.pelvonia.asteria.flowengine2.checkpoint.data.MappableData;
import com.pelvonia.asteria.flowengine2.checkpoint.data.StreamDataSerializable;
import com.pelvonia.asteria.flowengine2.checkpoint.data.SystemRequestData;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.SystemVariables;
import com.pelvonia.asteria.flowengine2.execute.debugger.BreakInfo;
import com.pelvonia.asteria.flowengine2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowengine2.framework.RequestQueue;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.value.Mapable;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

public class FlowData implements Serializable {
	static final long serialVersionUID = 5989300179621367677L;
	
//#############################################################
// Constant
//#############################################################
	
	public static final String		REQUEST_STATUS_RUNNING	= "running";
	/**
	 * Request status values; within this class nothing assigns _requestStatus after its
	 * initializer, so it reads as running.
	 */
	public static final String		REQUEST_STATUS_ERROR	= "error";
	public static final String		REQUEST_STATUS_SUCCESS	= "success";

//#############################################################
// Header Data
//#############################################################
	protected static FastDateFormat yyyyMMddFormat	= FastDateFormat.getInstance("yyyyMMdd");
	/**
	 * FastDateFormat instances can be shared across threads without synchronization, which lets
	 * these formatters be static.
	 */
	protected static FastDateFormat yyyyMMddHHFormat = FastDateFormat.getInstance("yyyyMMddHH");
	
//#############################################################
// Parameter Data
//#############################################################
	private String					_sessionId;
	private long					_sessionLifeTime;
	private String					_sessionUserName;

	private String					_requestId;
	private int						_executeMode;
	/**
	 * Created up front so setParams can merge into it even on an instance made with the no-arg
	 * constructor.
	 */
	private MappableData			_params				= new MappableData();
	private List<BreakInfo>			_breakInfoList		= new ArrayList<BreakInfo>();
	
	private String						_project;
	private String						_projectOwnerName;
	private String						_projectOwnerDomain;
	private String						_flow;
	protected Date						_startFlow;
	private String						_user;
	private VariableList				_projectVariables;
	private VariableList				_flowVariables;
	private VariableList				_pastSessionVariables;
	/**
	 * Filled by the context constructor with one entry per external variable set declared by the
	 * flow.
	 */
	private HashMap<String, ExternalVariables>	_externalVariablesMap	= new HashMap<String, ExternalVariables>();
	
	private String						_statusValue;
	
	private SystemRequestData			_systemVariables;
	/**
	 * Holds only the stream data objects from the context's independent map, each wrapped for
	 * storage.
	 */
	private HashMap<String, StreamDataSerializable>	_independentMap		= new HashMap<String, StreamDataSerializable>();
	private StreamDataSerializable		_stream;
	
	private String					_requestStatus		= REQUEST_STATUS_RUNNING;

	// RequestType 정보를 FlowData 에도 갖고 있는다.
	private String					_requestQueueTypeName = RequestQueue.TYPE.DEFAULT.name();
	
	public FlowData() {}

	public FlowData(ExecuteContext context) {
		// The context must have a session; the session user and context user are optional and
		// leave their names null when absent.
		_sessionId		= context.getSession().getSessionId();
		_sessionLifeTime= context.getSession().getLifeTime();
		if (context.getSession().getUser() != null) {
			_sessionUserName= context.getSession().getUser().getCanonicalName();
		}
		
		_requestId	= context.getWorkInfo().getRequestId();
		_executeMode= context.getWorkInfo().getMode();
		
		Mapable param = context.getWorkInfo().getParam();
		setParams(param);	// Mapable 형태의 Data로 변경하여 준다.

		// Stores the list returned by the work info directly, replacing the empty default list.
		_breakInfoList		= context.getWorkInfo().getBreakInfoList();
		
		_project			= context.getProjectName();
		_projectOwnerName	= context.getProjectOwner().getName();
		// getProjectOwner later combines this group name with the owner name.
		_projectOwnerDomain	= context.getProjectOwner().getGroup().getCanonicalName();
		
		_flow				= context.getFlowName();
		if (context.getUser() != null) {
			_user				= context.getUser().getCanonicalName();
		}
		
		_projectVariables		= context.getProjectVariables(); 
		_flowVariables			= context.getFlowVariables(); 
		_pastSessionVariables	= context.getSessionVariables(); 

		// Keys come from the flow's declared external variables, but each value is the instance
		// the context holds under that name.
		Map<String, ExternalVariables> map = context.getWorkInfo().getFlow().getExternalVariablesMap();
		if (map != null) {
			Iterator<ExternalVariables> it = map.values().iterator();
			while(it.hasNext()) {
				ExternalVariables ev = it.next();
				ExternalVariables contextEV = context.getExternalVariables(ev._getVariablesName());
				_externalVariablesMap.put(ev._getVariablesName(), contextEV);
			}
		}
		_statusValue = (context.getStatusValue() != null) ? context.getStatusValue().toString() : null;
		// Only the HTTP request part of the system variables is captured; getSystemVariables
		// rebuilds a SystemVariables from it.
		_systemVariables = new SystemRequestData(context.getSystemVariables().getHttpRequest());
		
		Map<String, Object> independentMap = context.getIndependentMap();
		Iterator<String> it = independentMap.keySet().iterator();
		while(it.hasNext()) {
			String key = it.next();
			Object object = independentMap.get(key);
			// Other object types are left out of the snapshot entirely, so getIndependentMap
			// returns stream objects only.
			if (object instanceof StreamDataObject) {	// DataObject 중 StreamDataObject 만 인식
				_independentMap.put(key, new StreamDataSerializable((StreamDataObject)object));
			}
		}
		
		// getStartTime supplies epoch milliseconds; getFlowStartYYYYMMDD formats this value.
		_startFlow = new Date(context.getStartTime());
		
		// Kept as the enum name string; getRequestQueueType converts it back.
		_requestQueueTypeName = context.getWorkInfo().getRequestQueueType().name();
		
	}

//#############################################################
// Accessor
//#############################################################
	public String getSessionId() {
		return _sessionId;
	}
	
	public long getLifetime() {
		return _sessionLifeTime;
	}
	
	public String getSessionUserName() {
		return _sessionUserName;
	}
	
	public String getRequestId() {
		return _requestId;
	}
	
	public int getExecuteMode() {
		return _executeMode;
	}
	
	public Mapable getParams() {
		return _params;
	}
	
	public List<BreakInfo> getBreakInfoList() {
		return _breakInfoList;
	}
	
	public void setProject(String project) {
		_project = project;
	}
	
	public String getProject() {
		return _project;
	}
	
	public String getProjectOwner() {
		// A root domain "/" is blanked to avoid a double slash: domain "/" and owner "owner1" give
		// "/owner1", while domain "/sales" gives "/sales/owner1".
		return new StringBuilder(128).append(_projectOwnerDomain.equals("/") ? "" : _projectOwnerDomain).append('/').append(_projectOwnerName).toString();
	}
	
	public String getProjectOwnerDomain() {
		return _projectOwnerDomain;
	}
	
	public String getProjectOwnerName() {
		return _projectOwnerName;
	}
	
	public void setFlow(String flow) {
		_flow = flow;
	}
	
	public String getFlow() {
		return _flow;
	}
	
	/**
	 * Merges into the existing params, overwriting keys that are already present; a null argument
	 * changes nothing.
	 */
	public void setParams(Mapable params) {
		if (params != null) {
			Iterator<String> iterator = params.keySet().iterator();
			while(iterator.hasNext()) {
				String key = iterator.next();
				Value value = params.getValue(key);		// Value 에 담아진채로 저장한다.
				_params.put(key, value);
			}
		}
	}
	
	public Date getFlowStart() {
		return _startFlow;
	}
	
	/**
	 * Returns an empty string rather than null when no start time was captured, otherwise a
	 * yyyyMMdd date.
	 */
	public String getFlowStartYYYYMMDD() {
		String res = "";
		if (_startFlow != null) {
			res = formatDate(_startFlow);
		}
		return res;
	}
	
	/**
	 * Produces hour precision, for example the digits of year, month, day and hour run together as
	 * yyyyMMddHH.
	 */
	public static String formatDateTime(Date date) {
		return yyyyMMddHHFormat.format(date);
	}
	
	public static String formatDate(Date date) {
		return yyyyMMddFormat.format(date);
	}

	public String getUser() {
		return _user;
	}
	
	public VariableList getProjectVariables() {
		return _projectVariables;
	}
	public VariableList getFlowVaribales() {
		return _flowVariables;
	}
	public VariableList getPastSessionVariables() {
		return _pastSessionVariables;
	}
	public Map<String, ExternalVariables> getExternalVariablesMap() {
		return _externalVariablesMap;
	}
	
	public String getStatusValue() {
		return _statusValue;
	}
	
	public StreamDataObject getStream() {
		return getStream(false);
	}

	/**
	 * Returns null when no stream was set or it was cleared; the flag is passed through to
	 * StreamDataSerializable.
	 */
	public StreamDataObject getStream(boolean notRebuildStream) {
		return _stream == null ? null : _stream.getStreamDataObject(notRebuildStream);
	}
	
	public void clearStreamData() {
		_stream = null;
	}
	
	/**
	 * Builds a new SystemVariables on every call from the stored request data.
	 */
	public SystemVariables getSystemVariables() {
		return new SystemVariables(_systemVariables);
	}
	
	/**
	 * Returns null, not an empty map, when no stream objects were captured; otherwise it returns a
	 * new map of unwrapped objects on each call.
	 */
	public Map<String, Object> getIndependentMap() {
		HashMap<String, Object> map = null;
		if (_independentMap.size() > 0) {
			map = new HashMap<String, Object>();
			Iterator<String> it = _independentMap.keySet().iterator();
			while(it.hasNext()) {
				String key = it.next();
				StreamDataSerializable object = _independentMap.get(key);
				map.put(key, object.getStreamDataObject());
			}
		}
		return map;
	}

	public String getRequestStatus() {
		return _requestStatus;
	}
	

	public void setRequestQueueTypeName(String typeName) {
		_requestQueueTypeName = typeName;
	}
	
	public String getRequestQueueTypeName() {
		return _requestQueueTypeName;
	}
	
	/**
	 * Recognises only the DEFAULT, HIGH_PRIORITY and PARALLEL names; setRequestQueueTypeName
	 * accepts any string.
	 */
	public RequestQueue.TYPE getRequestQueueType() {
		if (_requestQueueTypeName.equals(RequestQueue.TYPE.DEFAULT.name())) {
			return RequestQueue.TYPE.DEFAULT;
		}
		if (_requestQueueTypeName.equals(RequestQueue.TYPE.HIGH_PRIORITY.name())) {
			return RequestQueue.TYPE.HIGH_PRIORITY;
		}
		if (_requestQueueTypeName.equals(RequestQueue.TYPE.PARALLEL.name())) {
			return RequestQueue.TYPE.PARALLEL;
		}
		return RequestQueue.TYPE.DEFAULT;		// 일치하는 값이 없으면 디폴트 큐로 설정
	}
	
	/**
	 * A null argument keeps the current stream; clearStreamData is the way to drop it.
	 */
	public void setStream(StreamDataObject stream) {
		if (stream != null) {
			_stream = new StreamDataSerializable(stream);
		}
	}


}
