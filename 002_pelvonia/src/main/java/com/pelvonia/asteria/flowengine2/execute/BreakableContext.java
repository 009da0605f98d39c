/*
 * Execution context for flows run under a debugger. It wraps each component execution to record
 * which input links carried data, to honour a pending step-over and to capture the end-response
 * stream. Breakpoints, watches and one exception-break setting are registered with addBreakInfo
 * and removeBreakInfo. The checkSuspend overrides consult them to decide whether to suspend.
 * Mapper components can be given file mapping dumpers, which are kept per component and terminated
 * in term. inherit hands the breakpoint, watch, exception-break, dumper and link-count state to
 * another context by reference, so both contexts see the same registrations.
 */
package com.pelvonia.asteria.flowengine2.execute;

import com.pelvonia.asteria.flowengine2.execute.debugger.BreakInfo;
import com.pelvonia.asteria.flowengine2.execute.debugger.BreakPoint;
import com.pelvonia.asteria.flowengine2.execute.debugger.ExceptionBreak;
import com.pelvonia.asteria.flowengine2.execute.debugger.LinkCountInfo;
import com.pelvonia.asteria.flowengine2.execute.debugger.Watch;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.flow.ComponentEntrance;
import com.pelvonia.asteria.flowengine2.flow.ComponentLink;
import com.pelvonia.asteria.flowengine2.flow.Connector;
import com.pelvonia.asteria.flowengine2.flow.InputConnector;
import com.pelvonia.asteria.flowengine2.framework.FlowWorkInfo;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.control.EndResponseComponent;
import com.pelvonia.asteria.flowlibrary2.component.control.InlineSubFlowAbortException;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperComponent;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.flowlibrary2.property.PropertyType;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BreakableContext extends ExecuteContext {
	private Map<String, Watch> _watchMap = new Hashtable<String, Watch>(); //<watch id, Watch>
	private Map<String, BreakPoint> _breakPointMap = new Hashtable<String, BreakPoint>(); //<component name, BreakPoint>
	/**
	 * Starts disabled; addBreakInfo updates this same object through assign rather than replacing
	 * it, so contexts sharing it through inherit see the change.
	 */
	private ExceptionBreak _exBreak = new ExceptionBreak(false);
	private ExceptionBreakInfo _exBreakInfo = null;
	private Component _stepOverComponent = null;
	private Map<String, MappingDumper> _mappingDumpers = new Hashtable<String, MappingDumper>(); //<component full name, MappingDumper>
	/**
	 * Replaced on every component execution, never appended to, so it only describes the most
	 * recent component.
	 */
	private List<String> _currentInputLinkNameList = new ArrayList<String>();
	private LinkCountInfo _passedLinkCountInfo = new LinkCountInfo();
	
	/**
	 * Set only when an EndResponseComponent runs; until then it stays null.
	 */
	private StreamDataObject _endResponseInputStream = null;
	
	public BreakableContext(FlowWorkInfo workInfo) {
		super(workInfo);
	}
	
	@Override
	public void debugInfo(String message) {
		info(52, _current.getName(), message);
	}
	
	@Override
	public void debugInfo(int code) {
		info(code);
	}
	
	@Override
	public void debugInfo(int code, Object hint1) {
		info(code, hint1, null, null);
	}
	
	@Override
	public void debugInfo(int code, Object hint1, Object hint2) {
		info(code, hint1, hint2, null);
	}
	
	@Override
	public void debugInfo(int code, Object hint1, Object hint2, Object hint3) {
		info(code, hint1, hint2, hint3);
	}
	
	@Override
	public void debugInfo(Throwable exception) {
		info("", exception);
	}
	
	@Override
	public void debugInfo(String message, Throwable exception) {
		info(message, exception);
	}
	
	@Override
	public boolean isDebugInfoEnabled() {
		// This context always reports debug info as enabled, so every debugInfo call reaches the
		// info log.
		return true;
	}
	
	@Override
	protected boolean execute(Component c, boolean loop) throws FlowException {
		// Input links are recorded before the component runs, while their streams are still
		// attached.
		addCurrentComponentInputLink(c, loop);
		boolean ret = super.execute(c, loop);
		
		// Step-over fires once: after the target component finishes, the context suspends and the
		// target is cleared.
		if (c == _stepOverComponent) {
			setSuspended(true);
			_stepOverComponent = null;
		}
		
		if (c instanceof EndResponseComponent) {
			// Captures the stream on the default input connector, which getEndResponseInputStream
			// later returns.
			_endResponseInputStream = c.getComponentEntrance().getDefaultConnector().getStream();
		}
		
		return ret;
	}
	
	@Override
	protected int executeLoop(Component c, boolean loop) throws FlowException {
		addCurrentComponentInputLink(c, loop);
		int ret = super.executeLoop(c, loop);
		if (c == _stepOverComponent) {
			setSuspended(true);
			_stepOverComponent = null;
		}
		return ret;
	}
	
	/**
	 * Breakpoints are keyed by canonical name and watches by id, so a second registration with the
	 * same key replaces the first. Any other BreakInfo type throws IllegalStateException.
	 */
	public void addBreakInfo(BreakInfo bi) {
		if (bi instanceof BreakPoint) {
			BreakPoint bp = (BreakPoint)bi;
			_breakPointMap.put(bp.getCanonicalName(), bp);
		}
		else if (bi instanceof Watch)
			_watchMap.put(bi.getId(), (Watch)bi);
		else if (bi instanceof ExceptionBreak) {
			_exBreak.assign((ExceptionBreak)bi);
		}
		else
			throw new IllegalStateException();
	}
	
	/**
	 * An exception break is only disabled, not dropped, so the shared object stays in place for a
	 * later addBreakInfo.
	 */
	public void removeBreakInfo(BreakInfo bi) {
		if (bi instanceof BreakPoint) {
			if (_breakPointMap != null) {
				BreakPoint bp = (BreakPoint)bi;
				_breakPointMap.remove(bp.getCanonicalName());
			}
		}
		else if (bi instanceof Watch) {
			if (_watchMap != null)
				_watchMap.remove(bi.getId());
		}
		else if (bi instanceof ExceptionBreak)
			_exBreak.setEnabled(false);
		else
			throw new IllegalStateException();
	}
	
	@Override
	protected void checkSuspend(Component c) {
		super.checkSuspend(c);
		// Runs under the work info's debug lock. Watches are checked only when the context is not
		// already suspended, and a breakpoint is checked only when no watch fired.
		synchronized (getWorkInfo().getDebugLock()) {
			clearExceptionBreakInfo();
			if (isSuspended() || checkWatch(c))
				return;
			if (checkBreakPoint(c))
				return;
		}
	}
	
	@Override
	protected void checkSuspend(FlowException fe, Component c) {
		// Suspends when break-at-exception is set, or when the component, its state-0 default and
		// its owning flow all yield no exception property value. An InlineSubFlowAbortException
		// never suspends.
		clearExceptionBreakInfo();
		if (_exBreak == null || !_exBreak.isEnabled())
			return;
		String exProp = getTargetExceptionProperty(fe, c);
		if (_exBreak.isBreakAtException() || exProp == null) {
			if (fe instanceof InlineSubFlowAbortException)
				return;
			setExceptionBreakInfo(new ExceptionBreakInfo(c.getName(), fe.getMessage(), exProp));
			setSuspended(true);
		}
	}
	
	/**
	 * A watch fires only on a false-to-true change. Previous false and now true suspends; the next
	 * check, still true, does not. Enabled watches are evaluated until the first one fires, and
	 * those left unevaluated keep their old previous result.
	 */
	private boolean checkWatch(Component c) {
		if (_watchMap == null || _watchMap.size() == 0)
			return false;
		Iterator<Watch> it = _watchMap.values().iterator();
		while (it.hasNext()) {
			Watch w = it.next();
			if (!w.isEnabled())
				continue;
			boolean b = w.evaluate(this);
			boolean ret = b && !w.getPreviousResult();
			w.setPreviousResult(b);
			if (ret) {
				setSuspended(true);
				return true;
			}
		}
		return false;
	}
	
	private boolean checkBreakPoint(Component c) {
		BreakPoint bp = getBreakPoint(c);
		if (bp == null)
			return false;
		setSuspended(true);
		return true;
	}
	
	/**
	 * A start component also matches a breakpoint set on its owning flow's full name. With an
	 * execute count of 3, the breakpoint hits only when the component has executed twice, since 2
	 * + 1 = 3. A count of 0 or less matches every time.
	 */
	private BreakPoint getBreakPoint(Component c) {
		if (_breakPointMap == null)
			return null;
		if (c == null)
			return null;
		BreakPoint bp = _breakPointMap.get(c.getFullName());
		if (bp == null && c.isStartComponent()) {
			bp = _breakPointMap.get(c.getOwnerFlow().getFullName());
		}
		if (bp == null || !bp.isEnabled())
			return null;
		if ((bp.getExecuteCount() > 0) && (bp.getExecuteCount() != c.getExecuteCount() + 1))
			return null;		
		if (bp.getCondition() != null)
			if (!bp.evaluate(this))
				return null;
		return bp;
	}

	public boolean setMappingDumper(int limitByteSize, MappingDumper.DumpFileLimitationInfo fli) {
		// Acts only when the next component is a mapper. It creates or reuses that mapper's file
		// dumper (mode 1), applies the size and file limits, initialises it and attaches it.
		Component c = getNextComponent();
		if (c instanceof MapperComponent) {
			MapperComponent mc = MapperComponent.class.cast(c);
			// type 1: file dumper
			MappingDumper dumper = getMappingDumper(mc, 1);
			if (dumper != null) {
				dumper.setLimitByteSize(limitByteSize);
				dumper.setDumpFileLimit(fli);
				dumper.init();
				mc.setMappingDumper(dumper);
			}
		}
		return false;
	}
	
	public MappingDumper getMappingDumper(MapperComponent mc) {
		return _mappingDumpers.get(mc.getFullName());
	}
	
	/**
	 * An existing dumper for the component's full name is returned whatever the mode. A mode other
	 * than 1 or 2 yields null and caches nothing.
	 */
	public MappingDumper getMappingDumper(MapperComponent mc, int mode) {
		MappingDumper dumper = getMappingDumper(mc);
		if (dumper != null)
			return dumper;
		
		// 2: memory dumper, 1: file dumper
		if (mode == 2)
			dumper = new MemoryMappingDumper(mc);
		else if (mode == 1) {
			dumper = new FileMappingDumper(getProjectOwner(), getWorkInfo().getRequestId(), mc, this);
		}
		
		if (dumper != null) {
			_mappingDumpers.put(mc.getFullName(), dumper);
		}
		
		return dumper;
	}
	
	@Override
	protected void term(int connectionMode) {
		// Every dumper is terminated even if one fails; an IOException is logged and the loop goes
		// on. The map is then cleared before the parent cleans up.
		if (!_mappingDumpers.isEmpty()) {
			Iterator<MappingDumper> itr = _mappingDumpers.values().iterator();
			while (itr.hasNext()) {
				MappingDumper dump = itr.next();
				try {
					dump.terminate();
				} catch (IOException e) {
					error(e);
				}
			}
			_mappingDumpers.clear();
		}
		super.term(connectionMode);
	}
	
	@Override
	public void inherit(ExecuteContext context) {
		// Step-over target, exception break info, current input links and end-response stream are
		// not taken over; they keep this context's own values.
		super.inherit(context);
		if (context instanceof BreakableContext) {
			BreakableContext bc = (BreakableContext)context;
			_watchMap = bc._watchMap;
			_breakPointMap = bc._breakPointMap;
			_exBreak = bc._exBreak;
			_mappingDumpers = bc._mappingDumpers;
			_passedLinkCountInfo = bc._passedLinkCountInfo;
		}
	}
	
	public Component getStepOverComponent() {
		return _stepOverComponent;
	}
	
	public void setStepOverComponent(Component c) {
		_stepOverComponent = c;
	}
	
	public ExceptionBreakInfo getExceptionBreakInfo() {
		return _exBreakInfo;
	}
	
	private void setExceptionBreakInfo(ExceptionBreakInfo info) {
		_exBreakInfo = info;
	}
	
	private void clearExceptionBreakInfo() {
		setExceptionBreakInfo(null);
	}
	
	/**
	 * Order of preference: a non-null exception property whose state matches the exception's
	 * state; then the last non-null state-0 property; then the owning flow's non-null exception
	 * property; otherwise null.
	 */
	private static String getTargetExceptionProperty(FlowException ex, Component c) {
		ExceptionProperty defaultProp = null;
		for (int i = 0; i < c.getPropertyCount(); i++) {
			Property prop = c.getProperty(i);
			if (prop.getType() == PropertyType.EXCEPTION) {
				ExceptionProperty exProp = (ExceptionProperty)prop;
				if (exProp.getState() == 0)
					defaultProp = exProp;
				if (exProp.getState() == ex.getState() && !exProp.isNull())
					return exProp.strValue();
			}
		}
		if (defaultProp != null && !defaultProp.isNull())
			return defaultProp.strValue();
		if (c.getOwnerFlow() != null && c.getOwnerFlow().getExceptionProperty() != null && !c.getOwnerFlow().getExceptionProperty().isNull())
			return c.getOwnerFlow().getExceptionProperty().strValue();
		return null;
	}
	
	public StreamDataObject getEndResponseInputStream() {
		return _endResponseInputStream;
	}
	
	public List<String> getCurrentInputLinkNameList() {
		return _currentInputLinkNameList;
	}
	
	public LinkCountInfo getPassedComponentInputLinkCountInfo() {
		return _passedLinkCountInfo;
	}
	
	public void addCurrentComponentInputLink(Component c, boolean isLoop) {
		List<String> inputLinkNameList = new ArrayList<String>();
		
		// Loop re-executions record no input links, so the list is empty and nothing is counted.
		if (!isLoop) {
			ComponentEntrance entrance = c.getComponentEntrance();
			if (entrance != null) {
				InputConnector defaultInputConnector = entrance.getDefaultConnector();
				inputLinkNameList.addAll(getAvailableLinkNameList(defaultInputConnector));
				Iterator<Connector> it = entrance.subConnectors();
				while (it.hasNext()) {
					InputConnector subConnector = (InputConnector)it.next();
					inputLinkNameList.addAll(getAvailableLinkNameList(subConnector));
				}
			}
		}
		
		_currentInputLinkNameList = inputLinkNameList;
		for (String linkName : inputLinkNameList) {
			// Each link that carried data adds to the pass count for the current flow.
			_passedLinkCountInfo.add(getFlow(), linkName);
		}
	}
	
	private List<String> getAvailableLinkNameList(InputConnector connector) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < connector.getLinkCount(); i++) {
			ComponentLink link = connector.getLink(i);
			StreamDataObject stream = link.getStream();
			// Links whose stream is null carried no data into this execution and are left out.
			if (stream != null) {
				list.add(link.getName());
			}
		}
		return list;
	}
}
