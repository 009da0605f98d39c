/*
 * Serializable snapshot of one flow execution, built by one of five constructors: queued, waiting
 * for debug, running, suspended in a context, or finished with an ExecuteResult. The context and
 * result constructors consult a RunningStatusRequest to decide which variable sets, stream and
 * component properties to copy. setComponent and setStream handle the component and stream parts,
 * and copyVariables takes size-capped copies of variable lists. After construction the object is
 * mostly read through getters; setRunning, setStepNumber and convertResultStreamToDefaultStrategy
 * are the only public mutators.
 */
package com.pelvonia.asteria.flowengine2.execute;

import com.pelvonia.asteria.flowengine2.execute.debugger.LinkCountInfo;
import com.pelvonia.asteria.flowengine2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.flow.ComponentExit;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.framework.FlowWorkInfo;
import com.pelvonia.asteria.flowengine2.interfaces.FlowRequest;
import com.pelvonia.asteria.flowengine2.interfaces.RunningStatusRequest;
import com.pelvonia.asteria.flowlibrary2.component.control.EndResponseComponent;
import com.pelvonia.asteria.flowlibrary2.component.control.InlineSubFlowStartComponent;
import com.pelvonia.asteria.flowlibrary2.component.control.SubFlowComponent;
import com.pelvonia.asteria.flowlibrary2.property.CategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataNULL;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamUtil;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RunningStatus implements Serializable {
	// 변수 값 복사 시 최대 크기 1MB
	private static final int MAX_VAR_LENGTH = 1024*1024;
	/**
	 * status: stream 없음
	 */
	public static final int STREAM_NONE = 0;
	/**
	 * status: stream 다 줌
	 */
	public static final int STREAM_ALL = 1;
	/**
	 * status: 일부만 줌.
	 */
	public static final int STREAM_PART = 2;
	/**
	 * 대기상태
	 */
	public static final int STATE_QUEUE = 0;
	/**
	 * 정상 종료
	 */
	public static final int STATE_NORMAL_END = 1;
	/**
	 * 일시 중지
	 */
	public static final int STATE_SUSPEND = 2;
	/**
	 * 에러에 의한 종료
	 */
	public static final int STATE_ABORT = 3;

	/**
	 * 수행중
	 */
	public static final int STATE_RUNNING = 4;

	/**
	 * 디버깅 대기
	 */
	public static final int STATE_DEBUG_WAITING = 5;

	static final long serialVersionUID = 3014054600551680933L;

	/**
	 * Step counter written by setStepNumber and read by getStepNumber; it stays 0 unless set.
	 */
	private int operationNum = 0;

	
	// project, flow, component
	private ProjectId _id = null;
	private String _flowName = null;
	private String _componentName = null;
	private String _nextComponentName = null;
	private ProjectId _parentId = null;
	private String _parentFlowName = null;
	/**
	 * Set only by the context constructor, when the component it captured is a SubFlowComponent.
	 */
	private boolean _isSubFlowComponent = false;
	
	/**
	 * Set only when the context's next component is an InlineSubFlowStartComponent; the field
	 * below then holds the name that component reports as its own next component.
	 */
	private boolean _isNextInlineSubFlowStartComponent = false;
	private String _inlineSubFlowStartNextComponent = null;
	
	private boolean _isDumpMapping = false;
	
	private boolean _loopBack = false;
	
	// values
	private VariableList _projectVariables = null;
	private VariableList _flowVariables = null;
	private VariableList _sessionVariables = null;
	private VariableList _systemVariables = null;
	
	private String _componentExitState = null;
	
	private VariableList _streamVariables = null;
	private StreamDataObject _stream = null;
	private String _streamPart = null;
	/**
	 * Stays -1 until setStream stores a partial stream; after that it holds the full length of the
	 * stream text, not the length of the stored part.
	 */
	private long _streamPartLength = -1;
	private int _streamReturnType = STREAM_NONE;
	/**
	 * Simple property values keyed by property name, filled by setComponent only when the request
	 * asks for component properties.
	 */
	private Map<String, String> _spMap = null;
	/**
	 * Category property values, one key-to-string map per category. It is created lazily only when
	 * the component has a CategoryProperty, so it can stay null while _spMap is an empty map.
	 */
	private Map<String, Map<String, String>> _cpMap = null;
	
	private Map<String, ExternalVariables> _exvarMap = null;
	
	private Exception _exception = null;
	/**
	 * Full names of the current components of every ancestor context, nearest parent first; null
	 * when there is no parent context.
	 */
	private List<String> _stackTrace = null;
	
	private int _status = RunningStatus.STATE_QUEUE;
	
	private ExceptionBreakInfo _exBreakInfo = null;
	
	private String _statusStr = null;
	
	/**
	 * Captured only from a BreakableContext, and only when a current component was found.
	 */
	private List<String> _currentInputLinkNameList = null;
	
	private LinkCountInfo _passedLinkCountInfo = null;
	
	private String _requestId = null;
	
	private boolean _hasBreakableContext;
	
	/**
	 * Builds a running status straight from names, without consulting a request or a context; the
	 * state is always STATE_RUNNING.
	 */
	public RunningStatus(ProjectId id, String flow, String component,
			String statusStr, boolean hasBreakableContext) {
		super();
		this._status = RunningStatus.STATE_RUNNING;
		this._id = id;
		this._flowName = flow;
		this._componentName = component;
		this._statusStr = statusStr;
		this._hasBreakableContext = hasBreakableContext;
	}

	/**
	 * Snapshot of a live context, marked STATE_SUSPEND. Each variable set is copied only when the
	 * request asks for it. Project, flow and session lists go through copyVariables, while the
	 * external variables map is a shallow copy of the map.
	 */
	public RunningStatus(RunningStatusRequest request, ExecuteContext context) {
		super();
		_requestId = request.getRequestId();
		
		_status = RunningStatus.STATE_SUSPEND;
		_id = context.getFlow().getOwnerProject().getProjectId();
		_flowName = context.getFlow().getName();
		
		if (request.isReturnProjectVariables()) {
			_projectVariables = copyVariables(context.getProjectVariables());	
		}
		
		if (request.isReturnFlowVariables()) {
			_flowVariables = copyVariables(context.getFlowVariables());
		}
		
		if (request.isReturnSessionVariables()) {
			_sessionVariables = copyVariables(context.getSessionVariables());
		}
		
		if (request.isReturnExternalVariables()) {
			_exvarMap = new HashMap<String, ExternalVariables>(context.getExternalVariablesMap());
		}
		
		if (request.isReturnSystemVariables()) {
			_systemVariables = new VariableList();
			
			// When the request names no system variables, all of them are taken in alphabetical
			// order; named variables absent from the context are skipped.
			String[] names = request.getReturnSystemVariableNames();
			if (names == null) {
				names = new String[context.getSystemVariables().size()];
				names = context.getSystemVariables().keySet().toArray(names);
				Arrays.sort(names);
			}
			
			for (int i = 0; i < names.length; i++) {
				Value v = context.getSystemVariables().getValue(names[i]);
				if (v != null) {
					_systemVariables.putValue(names[i], v);
				}
			}
		}
		
		// 현재 수행중인 component 설정
		Component c = context.getCurrentComponent();
		// Falls back to the parent context's current component when this context has none. If both
		// are null, no component, stream or link data is captured.
		if (c == null) {
			if (context.getParentContext() != null) {
				c = context.getParentContext().getCurrentComponent();
			}
		}
		if (c != null) {
			setComponent(request, context, c);
			
			// Link data is available only from a BreakableContext, so other contexts leave both
			// fields null.
			if (context instanceof BreakableContext) {
				_currentInputLinkNameList = ((BreakableContext)context).getCurrentInputLinkNameList();
				_passedLinkCountInfo = ((BreakableContext)context).getPassedComponentInputLinkCountInfo();
			}
		}
		
		// c may be the parent's component here, so a SubFlowComponent in the parent also sets this
		// flag.
		if (c instanceof SubFlowComponent) {
			_isSubFlowComponent = true;
		}
		
		// parent name
		if (context.getParentContext() != null) {
			ExecuteContext parentCtx = context.getParentContext();
			_parentId = parentCtx.getFlow().getOwnerProject().getProjectId();
			_parentFlowName = parentCtx.getFlowName();
		}
		
		// next component
		c = context.getNextComponent();
		if (c != null) {
			_nextComponentName = c.getName();
			if (c instanceof InlineSubFlowStartComponent) {
				_isNextInlineSubFlowStartComponent = true;
				_inlineSubFlowStartNextComponent = ((InlineSubFlowStartComponent)c).getNextComponentName();
			}
		}
		
		// stack trace
		if (context.getParentContext() != null) {
			_stackTrace = new ArrayList<String>();
			ExecuteContext parent = context.getParentContext();
			while (parent != null) {
				// Each ancestor adds one entry, walking upward until a context has no parent.
				_stackTrace.add(parent.getCurrentComponent().getFullName());
				parent = parent.getParentContext();
			}
		}
		
		// Only a BreakableContext supplies exception break info; isExceptionBreak tests this
		// field.
		if (context instanceof BreakableContext) {
			_exBreakInfo = ((BreakableContext)context).getExceptionBreakInfo();
		}
		_statusStr = context.getStatusValue().strValue();
		
		_isDumpMapping = request.isDumpMapping();
		
		_loopBack = context.loopBack();
		
		_hasBreakableContext = context instanceof BreakableContext;
	}

	/**
	 * Result status 0 maps to STATE_NORMAL_END and any other value to STATE_ABORT. setComponent
	 * gets a null context, so an EndResponseComponent contributes no stream. The result's stream
	 * is applied afterwards with cleaning enabled and replaces any stream taken from the end
	 * component's exit. Only the first exception of the result is kept.
	 */
	public RunningStatus(RunningStatusRequest request, ExecuteResult result, boolean hasBreakableContext) {
		super();
		_requestId = request.getRequestId();
		
		_status = result.status() == 0 ? RunningStatus.STATE_NORMAL_END : RunningStatus.STATE_ABORT; 
		if (result.getEndComponent() != null) {
			Component c = result.getEndComponent();
			_id = c.getOwnerFlow().getOwnerProject().getProjectId();
			_flowName = c.getOwnerFlow().getName();
			setComponent(request, null, c);
		}
		setStream(request, result.getStream(), true);
		
		if (result.getExceptionCount() > 0) {
			_exception = result.getException(0);
		}
		
		_hasBreakableContext = hasBreakableContext;
	}
	
	public RunningStatus(FlowWorkInfo info) {
		super();
		
		_status = RunningStatus.STATE_QUEUE;
		
		// A work item without a flow leaves the project id and flow name null.
		if (info.getFlow() != null) {
			_id = info.getFlow().getOwnerProject().getProjectId();
			_flowName = info.getFlow().getName();
		}
		
		// Uses the same mode-5 test that the FlowRequest constructor applies to the execute mode.
		_hasBreakableContext = info.getMode() == 5;
	}
	
	public RunningStatus(FlowRequest request) {
		super();
		
		_status = RunningStatus.STATE_DEBUG_WAITING;
		
		_id = new ProjectId(request.getUserName(), request.getProjectName());
		_flowName = request.getFlowName();
		_requestId = request.getRequestId();
		
		_hasBreakableContext = request.getExecuteMode() == 5;
	}

	public boolean isDumpMapping() {
		return _isDumpMapping;
	}
	
	public boolean isSubFlowComponent() {
		return _isSubFlowComponent;
	}
	
	public boolean isNextInlineSubFlowStartComponent() {
		return _isNextInlineSubFlowStartComponent;
	}
	
	public String getInlineSubFlowStartNextComponent() {
		return _inlineSubFlowStartNextComponent;
	}
	
	public String getParentFlowName() {
		return _parentFlowName;
	}
	
	public ProjectId getParentProjectId() {
		return _parentId;
	}
	
	/**
	 * A suspended execution counts as running, alongside STATE_RUNNING; the queued, debug-waiting
	 * and ended states do not.
	 */
	public boolean isRunning() {
		return _status == RunningStatus.STATE_SUSPEND
			|| _status == RunningStatus.STATE_RUNNING;
	}
	
	/**
	 * Only true is accepted and false throws IllegalArgumentException, so every other state comes
	 * from the constructors.
	 */
	public void setRunning(boolean b) {
		if (b) {
			_status = RunningStatus.STATE_RUNNING;
		} else {
			throw new IllegalArgumentException();
		}
	}
	
 	public int getStreamReturnType() {
		return _streamReturnType;
	}
	
	/**
	 * cleanUnusedStream decides whether a stream that is not kept whole gets cleaned. Callers pass
	 * false for streams still read from a context or component exit, and true for a finished
	 * result's stream.
	 */
	private void setStream(RunningStatusRequest request, StreamDataObject stream, boolean cleanUnusedStream) {
		// A null or StreamDataNULL stream clears _stream and returns before stream variables are
		// touched.
		if (stream == null || stream == StreamDataNULL.INSTANCE) {
			_stream = null;
			return;
		}
		
		// When the request wants no stream, nothing is stored and stream variables are not
		// collected either.
		if (!request.isReturnStream()) {
			if (cleanUnusedStream) {
				stream.clean();
			}
			return;
		}
		// Return type 1 keeps the stream object itself as STREAM_ALL and never cleans it, whatever
		// the flag says. Any other type keeps only a text prefix as STREAM_PART.
		if (request.getStreamReturnType() == 1) {
			_stream = stream;
			_streamReturnType = RunningStatus.STREAM_ALL;
		} else {
			try {
				String s = null;
				try {
					s = StreamUtil.getStreamStr(stream);
				} catch (StreamException e) {
					// An unreadable stream yields empty text and memory exhaustion yields a fixed
					// message, so a partial result is still produced.
					s = "";
				} catch (OutOfMemoryError e) {
					s = "Too large stream";
				}
				// Example: a 5000-character stream with a return size of 1000 stores the first
				// 1000 characters and records 5000 as the length.
				int len = Math.min(s.length(), request.getStreamReturnSize());
				_streamPart = s.substring(0, len);
				_streamPartLength = s.length();
				_streamReturnType = RunningStatus.STREAM_PART;
			} finally {
				if (cleanUnusedStream) {
					stream.clean();
				}
			}
		}
		
		// Stream variables are collected in both modes from the same stream object, and null
		// values are skipped.
		Iterator<String> it = stream.getStreamVariableNames();
		if (it != null) {
			String name;
			Value v;
			_streamVariables = new VariableList();
			while (it.hasNext()) {
				name = it.next();
				v = stream.getStreamVariable(name);
				if (v != null) {
					_streamVariables.putValue(name, v);
				}
			}
		}
	}

	/**
	 * Records the component's name and exit state, then optionally its stream and properties.
	 * context is null when called from the result constructor.
	 */
	private void setComponent(RunningStatusRequest request, ExecuteContext context, Component c) {
		_componentName = c.getName();
		_componentExitState = c.getState();
		
		if (request.isReturnStream()) {
			// An EndResponseComponent provides its stream only through a BreakableContext's
			// end-response input stream. Other components hand theirs through the default
			// connector of the exit matching their current state, and a missing exit means no
			// stream.
			if (c.isEndComponent() && c instanceof EndResponseComponent) {
				if (context != null && context instanceof BreakableContext) {
					setStream(request, ((BreakableContext)context).getEndResponseInputStream(), false);
				}
			} else {
				ComponentExit exit = c.getComponentExit(_componentExitState);
				if (exit != null) {
					StreamDataObject stream = exit.getDefaultConnector().getStream();
					setStream(request, stream, false);
				}
			}
		}
		
		// 컴포넌트의 속성값들을 넣습니다.
		if (request.isReturnComponentProperties()) {
			_spMap = new HashMap<String, String>();
			
			// Each property lands in exactly one map: a CategoryProperty goes into _cpMap,
			// anything else goes into _spMap as its toString text.
			for (int i = 0; i < c.getPropertyCount(); i++) {
				Property prop = c.getProperty(i);
				if (prop instanceof CategoryProperty) {
					
					if (_cpMap == null) {
						_cpMap = new HashMap<String, Map<String,String>>();
					}
					
					CategoryProperty cp = (CategoryProperty)prop;
					Map<String, String> map = new HashMap<String, String>();
					Iterator<String> it = cp.keySet().iterator();
					String key;
					String strValue;
					Value value;
					while (it.hasNext()) {
						key = it.next();
						value = cp.getValue(key);
						strValue = "";
						// Null category values are stored as empty strings, so the inner maps
						// never hold null.
						if (value != null) {
							strValue = value.toString();
						}
						map.put(key, strValue);
					}
					
					_cpMap.put(prop.getName(), map);
				} else {
					_spMap.put(prop.getName(), prop.toString());
				}
			}
		}
	}

	/**
	 * 수행 상태
	 * @return STATE_* 값 중 하나
	 */
	public int status() {
		return _status;
	}

	public ProjectId getProjectId() {
		return _id;
	}

	public String getFlowName() {
		return _flowName;
	}

	public String getComponentName() {
		return _componentName;
	}

	public List<String> getCurrentInputLinkNameList() {
		return _currentInputLinkNameList;
	}
	
	public LinkCountInfo getPassedLinkCountInfo() {
		return _passedLinkCountInfo;
	}

	public VariableList getProjectVariables() {
		return _projectVariables;
	}

	public VariableList getFlowVariables() {
		return _flowVariables;
	}

	public VariableList getSessionVariables() {
		return _sessionVariables;
	}

	public Map<String, ExternalVariables> getExternalVariablesMap() {
		return _exvarMap;
	}

	public VariableList getSystemVariables() {
		return _systemVariables;
	}
	
	public VariableList getStreamVariables() {
		return _streamVariables;
	}

	public String getComponentExitState() {
		return _componentExitState;
	}

	public String getNextComponentName() {
		return _nextComponentName;
	}
	
	public boolean loopBack() {
		return _loopBack;
	}
	
	public StreamDataObject getStream() {
		return _stream;
	}

	public String getPartOfStream() {
		return _streamPart;
	}

	public long getPartOfStreamLength() {
		return _streamPartLength;
	}

	public Map<String, String> getSimpleProperties() {
		return _spMap;
	}
	
	public Map<String, Map<String, String>> getCategoryProperties() {
		return _cpMap;
	}

	public Exception getException() {
		return _exception;
	}

	public List<String> getStackTrace() {
		return _stackTrace;
	}
	
	public ExceptionBreakInfo getExceptionBreakInfo() {
		return _exBreakInfo;
	}
	
	public boolean isExceptionBreak() {
		return _exBreakInfo != null;
	}

	public String getStatusStr() {
		return _statusStr;
	}

	public boolean hasBreakableContext() {
		return _hasBreakableContext;
	}

	public String toString() {
		// Builds a multi-line dump that includes only non-null sections. The stream is rendered in
		// full through strValue, and the exception text takes its place if reading fails.
		StringBuilder buf = new StringBuilder(128);
		buf.append("Status: ").append(_status).append('\n');
		if (_id != null) {
			buf.append("Project: " + _id).append('\n');
		}
		if (_flowName != null) {
			buf.append("Flow: " + _flowName).append('\n');
		}
		if (_componentName != null) {
			buf.append("Component: " + _componentName).append('\n');
		}
		if (_spMap != null) {
			buf.append("ComponentProperties:\n").append(_spMap).append('\n');
		}
		if (_cpMap != null) {
			buf.append("CategoryProperties:\n").append(_cpMap).append('\n');
		}
		if (_projectVariables != null) {
			buf.append("ProjectVariables:\n");
			printVariables(buf, _projectVariables);
		}
		if (_flowVariables != null) {
			buf.append("FlowVariables:\n");
			printVariables(buf, _flowVariables);
		}
		if (_sessionVariables != null) {
			buf.append("SessionVariables:\n");
			printVariables(buf, _sessionVariables);
		}
		
		// Each external variables entry prints its name and then whichever of its four lists are
		// non-null.
		if (_exvarMap != null) {
			ExternalVariables ev;
			Iterator<ExternalVariables> it = _exvarMap.values().iterator();
			while (it.hasNext()) {
				ev = it.next();
				buf.append("ExternalVariables:").append(ev._getVariablesName())
					.append('\n');
				if (ev._getConstants() != null) {
					buf.append("**Constants**");
					printVariables(buf, ev._getConstants());
				}
				if (ev._getRequestVariables() != null) {
					buf.append("**RequestVariables**");
					printVariables(buf, ev._getRequestVariables());
				}
				if (ev._getSessionVariables() != null) {
					buf.append("**SessionVariables**");
					printVariables(buf, ev._getSessionVariables());
				}
				if (ev._getApplicationVariables() != null) {
					buf.append("**ApplicationVariables**");
					printVariables(buf, ev._getApplicationVariables());
				}
			}
		}
		
		if (_statusStr != null) {
			buf.append("StatusStr: " + _statusStr);
		}
		
		if (_stream != null) {
			try {
				buf.append("Stream:\n").append(_stream.strValue()).append('\n');
			} catch (StreamException e) {
				buf.append(e.toString());
			}
		}
		
		if (_exception != null) {
			buf.append("Exception: ").append(_exception);
		}
		
		return buf.toString();
	}
	
	public void convertResultStreamToDefaultStrategy(boolean hasBreakableContext) {
		// Delegates with doClean false, so the replaced stream is never cleaned through this
		// overload.
		convertResultStreamToDefaultStrategy(false, hasBreakableContext);
	}
	
	public void convertResultStreamToDefaultStrategy(boolean doClean, boolean hasBreakableContext) {
		// Replaces _stream with its default-strategy conversion; if the conversion returns the
		// same object, oldStream is cleared so that stream is not cleaned. A
		// StreamConversionException is kept as _exception and drops the stream, while any other
		// StreamException drops it without a record. In both failure cases the original stream is
		// still cleaned when doClean is true.
		if (_stream != null) {
			StreamDataObject oldStream = _stream;
			try {
				_stream = _stream.convertToDefaultStrategy(hasBreakableContext);
				if (_stream == oldStream) {
					oldStream = null;
				}
			} catch (StreamDataObject.StreamConversionException e) {
				_exception = e;
				_stream = null;
			} catch (StreamException e) {
				_stream = null;
			} finally {
				if (oldStream != null && doClean) {
					oldStream.clean();
				}
			}
		}
	}
	
	private VariableList copyVariables(VariableList vl) {
		VariableList ret;
		// Holds the list's monitor, so code synchronizing on the same list cannot change it
		// mid-copy. Non-null strings are cut to MAX_VAR_LENGTH characters and binaries to
		// MAX_VAR_LENGTH bytes; for example, a 3,000,000-character string becomes its first
		// 1,048,576 characters. Values that are null-valued or of other types are copied through
		// new Value(v).
		synchronized(vl) {
			ret = new VariableList(vl.size());
			Iterator<String> it = vl.keySet().iterator();
			while (it.hasNext()) {
				String name = it.next();
				Value v = vl.getValue(name);
				if (v != null) {
					Value v2 = null;
					if (!v.isNull() && v.getType() == Value.TYPE_STRING) {
						String s = v.strValue();
						
						if (s.length() > MAX_VAR_LENGTH) {
							s = s.substring(0, MAX_VAR_LENGTH);
						}
						
						v2 = new Value(s);
					} else if (!v.isNull() && v.getType() == Value.TYPE_BINARY) {
						byte [] b = v.byteValue();
						if (b.length > MAX_VAR_LENGTH) {
							byte [] temp = new byte[MAX_VAR_LENGTH];
							System.arraycopy(b, 0, temp, 0, temp.length);
							b = temp;
						}
						
						v2 = new Value(b);
					}
					if (v2 == null) {
						v2 = new Value(v);
					}
					
					ret.putValue(name, v2);
				}
			}
		}
		return ret;
	}
	
	private static void printVariables(StringBuilder buf, VariableList list) {
		// Walks the list by index, printing one "name: value" line per entry.
		for(int i=0;i<list.size();i++) {
			buf.append(list.getName(i)).append(": ").append(list.getValue(i)).append('\n');
		}
	}

	/**
	 * Not set by any constructor; callers assign the step after construction.
	 */
	public void setStepNumber(int n) {
		operationNum = n;
	}
	public int getStepNumber() {
		return operationNum;
	}
	public String getRequestId() {
		return _requestId;
	}
	
}
