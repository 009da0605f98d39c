/*
 * Walks a flow's component graph from its start component in the order execution would take,
 * checking that order and counting the end points reached. doExecute follows the first link of
 * each exit. A component with several states is explored one state at a time: the remaining states
 * go onto _branchStack with a copy of the ExecuteList, and popBranch rewinds _orderList and the
 * streams to that point before the next state is tried. Each inline subflow start gets one child
 * checker that passes its events up to the root checker's handler. After the walk, check() rejects
 * a component executed both by this checker and a subflow checker, or by two subflow checkers.
 */
package com.pelvonia.asteria.flowengine2.execute;

import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.flow.ComponentExit;
import com.pelvonia.asteria.flowengine2.flow.Connector;
import com.pelvonia.asteria.flowengine2.flow.Flow;
import com.pelvonia.asteria.flowengine2.flow.OutputConnector;
import com.pelvonia.asteria.flowengine2.log.Logger;
import com.pelvonia.asteria.flowengine2.resource.CompileInfo;
import com.pelvonia.asteria.flowlibrary2.DeveloperException;
import com.pelvonia.asteria.flowlibrary2.component.control.AbortComponent;
import com.pelvonia.asteria.flowlibrary2.component.control.BranchEndComponent;
import com.pelvonia.asteria.flowlibrary2.component.control.CheckPointComponent;
import com.pelvonia.asteria.flowlibrary2.component.control.EndComponent;
import com.pelvonia.asteria.flowlibrary2.component.control.InlineSubFlowEndComponent;
import com.pelvonia.asteria.flowlibrary2.component.control.InlineSubFlowStartComponent;
import com.pelvonia.asteria.flowlibrary2.component.control.StartComponent;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataNULL;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.FbLogFileDeleter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class ExecuteOrderChecker {
	private Logger log = new Logger("com.pelvonia.asteria.flow.FlowCompiler", CompileInfo.getInstance());
	private StreamDataNULL DUMMY = new StreamDataNULL();
	private ExecuteList _execList = null;
	/**
	 * Components in the order they were visited on the current path; popBranch drops entries back
	 * to the branch being resumed, and inline subflow end components are appended without being
	 * run.
	 */
	private ArrayList<Component> _orderList = new ArrayList<Component>();
	/**
	 * Pending branch states, the last pushed being resumed first; each entry carries the
	 * ExecuteList as it stood when the branch was first expanded.
	 */
	private ArrayList<BranchStackEntry> _branchStack = new ArrayList<BranchStackEntry>();
	/**
	 * Branch components already expanded by this checker; reaching one again yields a null exit,
	 * which ends the current path.
	 */
	private ArrayList<Component> _processedBranch = new ArrayList<Component>();
	
	private ExecuteOrderChecker _parent = null;
	/**
	 * Child checkers, one per inline subflow start component reached, created lazily; check()
	 * compares their executed lists with this one.
	 */
	private ArrayList<ExecuteOrderChecker> _sfcList = null;
	private InlineSubFlowStartComponent _sfc = null;		// 이 checker가 실행되는 서브 플로우의 component
	private boolean _bExecute = false;
	private OrderCheckHandler _handler = null;
	private Flow _flow = null;
	/**
	 * Counts ends reached; onEnd adds to the checker it is called on, while onAbort forwards and
	 * adds only at the root checker.
	 */
	private int _endCnt = 0;

	public ExecuteOrderChecker(Flow flow) {
		this(flow, null, null);
	}
	
	public ExecuteOrderChecker(Flow flow, ExecuteOrderChecker parent, InlineSubFlowStartComponent sfc) {
		_flow = flow;
		_parent = parent;
		_sfc = sfc;

		_execList = new ExecuteList(flow);
	}
	
	private boolean isMatchSubFlowComponent(Component sfc) {
		return _sfc == sfc;
	}
	
	/**
	 * 입력 component에 대한 서브 플로우 checker가 이미 있으면 true를 반환한다.
	 */
	private boolean isCompiledInlineSubFlowStartComponent(Component sfc) {
		if (_sfcList == null)
			return false;
		
		for (int cnt = 0; cnt < _sfcList.size(); cnt++) {
			ExecuteOrderChecker checker = _sfcList.get(cnt);
			if (checker.isMatchSubFlowComponent(sfc)) {
				return true;
			}
		}
		return false;
	}

	public void setOrderCheckHandler(OrderCheckHandler handler) {
		_handler = handler;
	}

	public OrderCheckHandler getOrderCheckHandler() {
		return _handler;
	}

	/**
	 * A single-state component always uses its only state. A multi-state component on top of
	 * _branchStack is being resumed after popBranch, so that entry is removed and its saved state
	 * is used; otherwise the component is expanded as a new branch. A missing exit raises
	 * DeveloperException 4002.
	 */
	private ComponentExit getComponentExit(Component c) {
		String[] states = c.getStateArray();
		if (states.length == 1) {
			ComponentExit ret = c.getComponentExit(states[0]);
			if (ret == null) {
				throw new DeveloperException(4002);				
			}
			return ret;
		} else {
			if (_branchStack.size() == 0)
				return getBranchComponentExit(c);
			BranchStackEntry bse = _branchStack.get(_branchStack.size() - 1);
			if (bse.component == c) {
				_branchStack.remove(_branchStack.size() - 1);
				ComponentExit ret = c.getComponentExit(bse.state);
				if (ret == null) {
					throw new DeveloperException(4002);	
				}				
				onBranchStart(bse.component, bse.state);
				return ret;
			}

			return getBranchComponentExit(c);
		}
	}

	/**
	 * Expands a branch: states 1..n-1 are pushed in reverse, each with its own ExecuteList copy,
	 * and states[0] is followed now. With states {A, B, C}, C then B are pushed, so the paths run
	 * A, then B, then C.
	 */
	private ComponentExit getBranchComponentExit(Component c) {
		if (_processedBranch.contains(c)) {
			return null;
		}
		
		_processedBranch.add(c);
		
		String[] states = c.getStateArray();
		for (int i = states.length - 1; i > 0; i--) {
			_branchStack.add(new BranchStackEntry(c, states[i], _execList.cloneEx()));
		}
		
		ComponentExit ret = c.getComponentExit(states[0]);
		if (ret == null) {
			throw new DeveloperException(4002);	
		}				
		onBranchStart(c, states[0]);
		return ret;
	}

	/**
	 * Rewinds to the top branch without popping it: _orderList entries are removed up to and
	 * including the branch component, each removed component gets its log files deleted and
	 * streams cleared, and the saved ExecuteList becomes current. doExecute then runs the returned
	 * component again, and getComponentExit takes the entry off.
	 */
	private Component popBranch() {
		BranchStackEntry bse = _branchStack.get(_branchStack.size() - 1);
		Component ret = bse.component;
		while (_orderList.size() > 0) {
			Component c = _orderList.remove(_orderList.size() - 1);
			if (c == ret)
				break;
			FbLogFileDeleter.deleteFbLogFilesForComponent(c, ret);
			c.clearStream(); // pop된 Branch인 경우만 한한다.
		}
		ret.clearStream();
		
		_execList = bse.execList;
		return ret;
	}

	private void onStart() {
		if (_parent == null) {
			log.debug(101, _flow.getFullName());
			if (_handler != null)
				_handler.onStart(_flow);
		}
	}
	
	/**
	 * onExecute, onLoopWarning, onBranchStart and onAbort forward up to the root checker, so
	 * logging and the handler run only there.
	 */
	private void onExecute(Component c) {
		if (_parent != null) {
			_parent.onExecute(c);
			return;
		}
		
		log.debug(102, c.getName());
		if (_handler != null)
			_handler.onExecute(c);
	}
	
	private void onLoopWarning(Component c) {
		if (_parent != null) {
			_parent.onLoopWarning(c);
			return;
		}
		
		log.warn(1101, c.getName());
		if (_handler != null)
			_handler.onLoopWarning(c);		
	}
	
	private void onBranchStart(Component c, String state) {
		if (_parent != null) {
			_parent.onBranchStart(c, state);
			return;
		}
		
		log.debug(103, c.getName(), state);
		if (_handler != null)
			_handler.onBranchStart(c, state);
	}

	/**
	 * Unlike the other events, ends are logged and counted by the checker that reaches them; only
	 * the root notifies the handler.
	 */
	private void onEnd(Component c) {
		log.debug(104, c.getName());
		
		_endCnt++;
		if (_parent == null) {
			if (_handler != null)
				_handler.onEnd(c);
		}
	}

	
	private void onAbort(Component c) {
		if (_parent != null) {
			_parent.onAbort(c);
			return;
		}

		log.debug(1102,  c.getName());
		
		_endCnt++;
		if (_handler != null)
			_handler.onEnd(c);			
	}
	
	/**
	 * Marks the default connector and every sub connector of the exit with the placeholder stream.
	 */
	private void padStreamDataDummy(ComponentExit exit) {
		exit.getDefaultConnector().setStream(DUMMY);
		Iterator<Connector> it = exit.subConnectors();
		while (it.hasNext()) {
			OutputConnector sub = (OutputConnector)it.next();
			sub.setStream(DUMMY);
		}
	}
	
	/**
	 * 컴포넌트 실행 순서를 균형있게 처리하고, 실제로 실행되는 컴포넌트 리스트를 관리한다.
	 * @return 종료 컴포넌트에 도달한 횟수
	 */
	public int check() throws CompileException, ExecuteException {
		if (_bExecute)
			throw new IllegalStateException();
		
		onStart();
		// A subflow checker starts at its subflow's own start component instead of the flow's.
		StartComponent start = (_sfc == null) ? _flow.getStartComponent() : _sfc.getSubFlowStartComponent();
		doExecute(start);
		
		// The first component found again across this checker's list and the subflow checkers'
		// lists raises CompileException 2054 naming the subflow whose list held it.
		if (_sfcList != null) {
			HashSet<Component> set = new HashSet<Component>(_execList.executeComponents());
			for (int i = 0; i < _sfcList.size(); i++) {
				ExecuteOrderChecker checker = _sfcList.get(i);
				List<Component> list = checker._execList.executeComponents();
				for (int j = 0; j < list.size(); j++) {
					Component c = list.get(j);
					if (!set.add(c))
						throw new CompileException(2054, checker._sfc.getName());
				}
			}
		}
		return _endCnt;
	}
	
	/**
	 * A path stops at an end, an abort, a connector with no links or an already expanded branch;
	 * the next pending branch is then resumed, until none are left.
	 */
	private void doExecute(Component c) throws CompileException, ExecuteException {
		// Set while resuming a branch, so the component already reported is not passed to
		// onExecute twice.
		boolean bBranch = false;
		// Rises at each component with loopPossibility and falls at end components and
		// loop-parallel components; a checkpoint is rejected while it is above zero.
		int loopDepth = 0;
		try {
			for (;;) {
				if (c == null)
					throw new IllegalStateException();
				
				if (_execList.isFirst(c))
					_execList.init(c);
				if (!bBranch)
					onExecute(c);
				
				if (c instanceof BranchEndComponent) {
					// A branch end may receive at most one stream on its default entrance; more
					// raises ExecuteException 3005.
					try {
						StreamDataObject[] streams = c.getComponentEntrance().getDefaultConnector().getStreamArray();
						if (streams.length > 1)
							throw new ExecuteException(3005, c.getName());
					} catch (StreamException e) {
						e.printStackTrace();
					}
				}
				if (c.loopPossibility())
					loopDepth++;
				
				if (c instanceof CheckPointComponent) {
					if (loopDepth > 0)
						throw new CompileException(2606, c.getName());
					if (_execList.inParallel())
						throw new CompileException(2605, c.getName());
				}
				
				_execList.add(c);
				_orderList.add(c);
				if (c.loopPossibility() && _execList.inWait())
					onLoopWarning(c);

	            ComponentExit exit = null;
	            if (c instanceof InlineSubFlowStartComponent) {
	                InlineSubFlowStartComponent sfc = (InlineSubFlowStartComponent) c;
	                // The subflow body is checked once by a child checker, whose components'
	                // streams are then cleared; the parent jumps straight to the pair end
	                // component and continues from its exit.
	                if (!isCompiledInlineSubFlowStartComponent(c)) {
	                    ExecuteOrderChecker checker = new ExecuteOrderChecker(_flow, this, sfc);
	                    if (_sfcList == null)
	                        _sfcList = new ArrayList<ExecuteOrderChecker>();
	                    _sfcList.add(checker);
	                    checker.check();
	                    List<Component> list = checker._execList.executeComponents();
	                    for (int j = 0; j < list.size(); j++) {
	                        Component sc = list.get(j);
	                        sc.clearStream();
	                    }
	                }
	                Component ife = ((InlineSubFlowStartComponent)c).getPairComponent();
	                _orderList.add(ife);
	                exit = getComponentExit(((InlineSubFlowStartComponent)c).getPairComponent()); // 강제로 IFE를 실행시킨다.
	            } else
	                exit = getComponentExit(c);
				// A null exit only comes from a branch already expanded; the walk resumes the next
				// pending branch or stops.
				if (exit == null) {
					if (_branchStack.size() > 0) {
						c = popBranch();
						bBranch = true;
					} else
						break;
					continue;
				}
				
				padStreamDataDummy(exit);
				// Only a subflow checker may reach an inline subflow end, and only the one paired
				// with its own start. Any other exit with more than one link opens a parallel
				// section in the ExecuteList.
				if (c instanceof InlineSubFlowEndComponent) {
				    if (_sfc == null || _sfc.getPairComponent() != c)
				        throw new CompileException(2054, c.getName());
				}
				else {
				    if (ExecuteHelper.getLinkCount(exit) > 1)
				        _execList.pushParallel(exit);
				}
				
				if (c.isEndComponent()) {
					if (loopDepth > 0)
						loopDepth--;
					if (c instanceof AbortComponent)
						onAbort(c);
					else {
						// Inside a wait, the end is parked in the ExecuteList and the walk
						// continues with the component popNext returns.
						if (_execList.inWait()) {
							_execList.pushEnd(c);
							c = _execList.popNext();
							continue;
						}
						onEnd(_execList.getEndComponent((EndComponent)c));
					}
					if (_branchStack.size() > 0) {
						c = popBranch();
						bBranch = true;
					} else
						break;
				} else {
		            if (c.isLoopParallelComponent() && (loopDepth > 0))
		                loopDepth--;
		            
					// An exit with no links on its default connector is treated like an abort.
					if (exit.getDefaultConnector().getLinkCount() == 0) {
						onAbort(c);
						if (_branchStack.size() > 0) {
							c = popBranch();
							bBranch = true;
						} else
							break;
						continue;
					}
					
					// Only link 0 is followed here; a target whose entrance streams are not all
					// set goes to pushWait, which returns the component to run instead.
					c = exit.getDefaultConnector().getLink(0).getExitConnector().getOwnerComponent();
					if (!c.getComponentEntrance().isAllStreamSet())
						c = _execList.pushWait(c);
					bBranch = false;
				}
			}
		} catch (ExecuteException e) {
			// When subflows are involved, ExecuteException 3002 is reported as CompileException
			// 2054 with the subflow's or flow's name.
			if (e.getCode() == 3002 && (_sfc != null || _sfcList != null)) {
				String name = (_sfc != null) ? _sfc.getName() : _flow.getName();
				throw new CompileException(2054, name);
			} else
				throw e;
		}
	}
	
	/**
	 * One pending branch state: the branch component, the state to follow and the ExecuteList copy
	 * to restore.
	 */
	private static class BranchStackEntry {
		public Component component;
		public String state;
		public ExecuteList execList;
		
		public BranchStackEntry(Component c, String s, ExecuteList list) {
			component = c;
			state = s;
			execList = list;
		}
	}
}
