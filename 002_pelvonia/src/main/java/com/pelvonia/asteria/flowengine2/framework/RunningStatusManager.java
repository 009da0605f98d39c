/*
 * Tracks the engine's flow worker threads under short names and lets admin commands and debugger
 * calls inspect, suspend, resume, step and kill the request a worker is running. Workers register
 * through add and remove, and lookups by request id scan that map under this manager's lock;
 * queued requests are found through the request queue manager instead. Debug requests are held in
 * a second map keyed by a reserve id until a starting flow claims one by matching user, project
 * and flow name. After that claim, status and kill calls made with the reserve id are redirected
 * to the claimed request id. The constructor publishes the instance that getInstance returns, and
 * initialize adds the list and kill admin commands.
 */
package com.pelvonia.asteria.flowengine2.framework;

import com.pelvonia.asteria.command.Command;
import com.pelvonia.asteria.command.CommandException;
import com.pelvonia.asteria.command.CommandResponse;
import com.pelvonia.asteria.command.ListItem;
import com.pelvonia.asteria.flowengine2.EngineException;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.command.ServerCommand;
import com.pelvonia.asteria.flowengine2.execute.BreakableContext;
import com.pelvonia.asteria.flowengine2.execute.CancelExecuteException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.ExecuteException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteResult;
import com.pelvonia.asteria.flowengine2.execute.MappingDumper;
import com.pelvonia.asteria.flowengine2.execute.RunningStatus;
import com.pelvonia.asteria.flowengine2.execute.debugger.BreakInfo;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.flow.Flow;
import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.interfaces.FlowAdminInterface;
import com.pelvonia.asteria.flowengine2.interfaces.FlowRequest;
import com.pelvonia.asteria.flowengine2.interfaces.RunningStatusRequest;
import com.pelvonia.asteria.flowengine2.resource.CommandInfo;
import com.pelvonia.asteria.flowengine2.resource.ExecuteInfo;
import com.pelvonia.asteria.flowengine2.session.FlowSession;
import com.pelvonia.asteria.flowlibrary2.component.control.SubFlowComponent;
import com.pelvonia.asteria.framework.ExternalManager;
import com.pelvonia.asteria.util.Pair;
import com.pelvonia.asteria.util.uuid.UUID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

import javax.transaction.xa.Xid;

public class RunningStatusManager extends ExternalManager {
	private static final String WORKER_HIGH = "FlowService.FlowService-Engine-HighPriority.worker";
	private static final String WORKER_PARALLEL = "FlowService.FlowService-Engine-Parallel.worker";
	/**
	 * Single-letter prefixes keep ids from the high-priority and parallel pools apart in one map;
	 * the sorts below split them off again by taking the first character.
	 */
	private static final String PREFIX_HIGH = "H";
	private static final String PREFIX_PARALLEL = "P";

	/**
	 * Set by the constructor, so getInstance returns null until an instance is built and the most
	 * recently built one after that.
	 */
	private static RunningStatusManager INSTANCE = null;

	public static RunningStatusManager getInstance() {
		return INSTANCE;
	}

	public RunningStatusManager() {
		INSTANCE = this;
	}

	/**
	 * Adds 'list worker', 'list request' and 'kill request' to the shared admin command groups,
	 * and reports success in every case.
	 */
	public boolean initialize() {
		FlowAdminInterface.getListCommand().addCommand(new ListWorker());
		FlowAdminInterface.getListCommand().addCommand(new ListRequest());
		FlowAdminInterface.getKillCommand().addCommand(new KillFlow());

		return true;
	}

	/**
	 * The map key is the text after the last dot of the thread name, with H or P in front for the
	 * two named pools; e.g. FlowService.FlowService-Engine-Parallel.worker.7 gives P7. A thread
	 * name with no dot is used whole.
	 */
	private static String getWorkerName(FlowWorker worker) {
		Thread t = worker.getThread();

		if (t != null) {
			String name = t.getName();
			int idx = name.lastIndexOf('.');
			String id = name.substring(idx + 1);
			String prefix = "";

			if (name.startsWith(WORKER_HIGH)) {
				prefix = PREFIX_HIGH;
			} else if (name.startsWith(WORKER_PARALLEL)) {
				prefix = PREFIX_PARALLEL;
			}

			return prefix + id;
		}

		// With no thread, the key is the decimal hash code, which carries no prefix.
		return Integer.toString(worker.hashCode());
	}

	private static boolean existWorkerNamePrefix(String workerName) {
		return (workerName.startsWith(PREFIX_HIGH)) || (workerName.startsWith(PREFIX_PARALLEL));
	}

	/**
	 * Worker name to worker. Every read and write of this map happens while holding this manager's
	 * monitor, including the iteration in the inner list command.
	 */
	private HashMap<String ,FlowWorker> _map = new HashMap<String ,FlowWorker>(); 

	/**
	 * A second worker whose name matches an existing key replaces the first entry.
	 */
	synchronized void add(FlowWorker worker) {
		String name = RunningStatusManager.getWorkerName(worker);
		
		_map.put(name, worker);
	}

	/**
	 * The name is recomputed here, so the entry is found only if the thread name matches the one
	 * used when the worker was added.
	 */
	synchronized void remove(FlowWorker worker) {
		String name = RunningStatusManager.getWorkerName(worker);
		
		_map.remove(name);
	}

	/**
	 * Linear scan that returns the first worker whose current work has this request id, or null.
	 * Idle workers, which have no work info, are skipped.
	 */
	private synchronized FlowWorker getWorker(String requestId) {
		Iterator<FlowWorker> it = _map.values().iterator();

		while (it.hasNext()) {
			FlowWorker worker = it.next();
			FlowWorkInfo info = worker.getCurrentWorkInfo();

			if (info != null) {
				if (info.getRequestId().equals(requestId)) {
					return worker;
				}
			}
		}

		return null;
	}

	/**
	 * Unlike getWorker, this matches on the work info held by the worker's current execute
	 * context, not on the worker's own current work info.
	 */
	public synchronized ExecuteContext getContext(String requestId) {
		Iterator<FlowWorker> it = _map.values().iterator();

		while (it.hasNext()) {
			FlowWorker worker = it.next();
			ExecuteContext context = worker.getCurrentContext();

			if (context == null) {
				continue;
			}

			FlowWorkInfo info = context.getWorkInfo();

			if (info != null) {
				if (info.getRequestId().equals(requestId)) {
					return context;
				}
			}
		}

		return null;
	}

	/**
	 * Cancels a request and waits for it to stop. It returns the full name of the component last
	 * run when cancellation took effect, or null when nothing was found, the request was still
	 * queued, or it ended with no exceptions. A positive timeout counts seconds and is multiplied
	 * by 1000, e.g. 5 becomes 5000; zero or less uses the flow's own timeout unchanged.
	 */
	public String killFlow(String requestId, int timeout) throws Exception {
		FlowRequest debugReq = cancelDebugRequest(requestId);
		if (debugReq != null) {
			// A reservation that no flow has claimed has no request id, so removing it from the
			// map is the whole kill. A claimed one is killed again under its real id.
			if (debugReq.getRequestId() == null) {
				return null;
			}
			return killFlow(debugReq.getRequestId(), timeout);
		}

		FlowWorkInfo info = FlowEngine.getRequestQueueManager().getWorkInfo(requestId);
		if (info == null) {
			return null;
		}
		if (timeout <= 0) {
			timeout = (int)info.getFlow().getTimeout();
		} else {
			timeout *= 1000;
		}

		// The cancel flag is set before the status check, so a request still in the queue is left
		// marked canceled when this returns null.
		info.setCanceled(true);

		// status 1: still waiting in the request queue
		if (info.status() != 1) {
			info.resume();
		} else {
			return null;
		}

		ExecuteResult result = info.waitExecute(timeout);

		// A null result means the wait ran out. The current component's cancel is then tried; if
		// it reports success or throws, a second wait of the same length follows, and a second
		// null raises error 2008.
		if (result == null) {
			boolean bCancel = false;
			ExecuteContext context = getContext(requestId);
			if (context != null) {
				Component c = context.getCurrentComponent();
				try {
					bCancel = (c == null) ? false : c.cancel();
				} catch (Exception e) {
					e.printStackTrace();
					// ignore
					bCancel = true;
				}
			}
			if (bCancel) {
				result = info.waitExecute(timeout);
			}
			if (result == null) {
				throw new ExecuteException(2008);
			}
		}

		if (result.getStream() != null) {
			result.getStream().clean();
		}
		if (result.getExceptionCount() == 0) {
			return null;
		}
		// Only the first recorded exception is examined. A cancel exception yields the last
		// component's name, and any other exception is rethrown to the caller.
		Exception e = result.getException(0);
		if (e instanceof CancelExecuteException) {
			Component c = ((CancelExecuteException)e).getLastExecuteComponent();
			return (c == null) ? null : c.getFullName();
		}
		throw e;
	}

	/**
	 * Same as the full form with bIgnoreTimeout false, so a flow that does not pause in time
	 * raises error 2010.
	 */
	public RunningStatus showRequest(RunningStatusRequest request, int timeout, boolean bDeep) throws ExecuteException {
		return showRequest(request, timeout, bDeep, false);
	}

	/**
	 * An unclaimed debug reservation and a queued request are reported directly without touching a
	 * worker; a running request is paused and read through getRunningStatus. A claimed reservation
	 * is used up here: the request object is rewritten to the real id, the entry is removed, and
	 * the call repeats with the new id.
	 */
	public RunningStatus showRequest(RunningStatusRequest request, int timeout, boolean bDeep, boolean bIgnoreTimeout) throws ExecuteException{
		String requestId = request.getRequestId();
		FlowRequest debugReq;
		// _debugMap is read under the lock because the debug-request methods reset it to null when
		// it empties.
		synchronized (this) {
			if (_debugMap != null) {
				debugReq = _debugMap.get(requestId);
				if (debugReq != null) {
					if (debugReq.getRequestId() == null) {
						return new RunningStatus(debugReq);
					}
					request.setRequestId(debugReq.getRequestId());
					_debugMap.remove(requestId);
					if (_debugMap.size() == 0) {
						_debugMap = null;
					}
					return showRequest(request, timeout, bDeep, bIgnoreTimeout);
				}
			}
		}

		FlowWorkInfo info = FlowEngine.getRequestQueueManager().getWorkInfo(requestId);
		
		// Status 1 is the in-queue state, so there is no worker yet and a status built from the
		// work info is returned.
		if (info != null && info.status() == 1) {
			return new RunningStatus(info);
		}
		
		FlowWorker worker = getWorker(requestId);

		if (worker == null) {
			return null;
		}

		// The work info is read again from the worker because the worker may have taken other work
		// since getWorker matched it; a mismatch returns null.
		info = worker.getCurrentWorkInfo();
		
		if (info != null) {
			if (info.getRequestId().equals(requestId)) {
				return getRunningStatus(worker, info, timeout, request, bDeep, bIgnoreTimeout);
			}
		}

		return null;
	}

	/**
	 * Looks up a worker by its map name, such as P7, rather than by request id. An unknown name or
	 * an idle worker gives null.
	 */
	public RunningStatus showWorker(String no, int timeout, boolean bDeep) throws ExecuteException {
		FlowWorker worker = null;
		
		synchronized(this) {
			worker = _map.get(no);
		}
		
		if (worker == null) {
			return null;
		}

		FlowWorkInfo info = worker.getCurrentWorkInfo();
		
		if (info == null) {
			return null;
		}

		return getRunningStatus(worker, info, timeout, new RunningStatusRequest(info.getRequestId()), bDeep, false);
	}

	/**
	 * Asks the flow to pause, waits up to timeout, and reads the worker's status, then resumes the
	 * flow unless it was a child. A negative timeout with a known flow uses the flow's timeout;
	 * every other value is scaled by 1000, so 0 stays 0, and -1 with no flow becomes -1000.
	 */
	private RunningStatus getRunningStatus(FlowWorker worker, FlowWorkInfo info, int timeout, RunningStatusRequest request, boolean bDeep, boolean bIgnoreTimeout) throws ExecuteException {
		if (timeout < 0 && info.getFlow() != null) {
			timeout = (int)info.getFlow().getTimeout();
		} else {
			timeout *= 1000;
		}

		// Holding the work's debug lock serializes concurrent calls of this method for the same
		// work, so one caller's resume in the finally block cannot cut into another caller's wait.
		synchronized (info.getDebugLock()) {
			// The pair gives isChild and isCurrentChild, which decide in the finally block whether
			// and how the flow is resumed.
			Pair<Boolean, Boolean> pair = info.setSuspendedReturnIsChild(true);
			boolean isChild = pair.first;
			boolean isCurrentChild = pair.second;
			try {
				int state = info.waitSuspend(timeout);
				// state 2: still running, 3: suspended
				if (state == 2) {
					String cname = worker.getCurrentComponentName(bDeep);
					// With bIgnoreTimeout, a flow that did not pause is still described from its
					// dotted component name. The first three parts are user, project and flow, and
					// the rest, with dots restored, is the component; e.g. u.p.f.sub.c gives
					// component sub.c.
					if (cname != null && bIgnoreTimeout) {
						ExecuteContext context = worker.getCurrentContext();
						String statusStr = (context == null) ? null : context.getStatusValue().strValue();
						String[] names = cname.split("\\.");
						if (names.length >= 4) {
							String user = names[0];
							String project = names[1];
							String flow = names[2];
							String component = names[3];
							if (names.length > 4) {
								for (int i = 4; i < names.length; i++) {
									component += ("." + names[i]);
								}
							}
							return new RunningStatus(new ProjectId(user, project), flow, component, statusStr, info.getMode() == 5);
						}
					}
					// Fewer than four name parts, no name, or bIgnoreTimeout false all end in
					// error 2010 carrying the component name, which may be null.
					throw new ExecuteException(2010, cname);
				} else if (state == 3) {
					RunningStatus ret = worker.getRunningStatus(request, bDeep);
					// This uses the same condition under which the finally block resumes the flow,
					// so the returned status is marked running.
					if (!isChild) {
						ret.setRunning(true);
					}
					return ret;
				}

				// Any other wait state yields null.
				return null;
			} finally {
				// A work that is not a child is resumed on every exit path, including the 2010
				// exception: plain resume if it is the current child, resumeParentAndChild
				// otherwise.
				if (!isChild) {
					if (isCurrentChild) {
						info.resume();
					} else {
						info.resumeParentAndChild();
					}
				}
			}
		}
	}

	/**
	 * Queued requests are answered from the work info as in showRequest, but the debug map is not
	 * consulted. The suspended flag is set before getRunningStatus, and whether its finally block
	 * still resumes the flow depends on what setSuspendedReturnIsChild reports.
	 */
	public RunningStatus suspend(RunningStatusRequest request, int timeout, boolean bDeep) throws ExecuteException {
		String requestId = request.getRequestId();

		FlowWorkInfo info = FlowEngine.getRequestQueueManager().getWorkInfo(requestId);
		if (info != null && info.status() == 1) {
			return new RunningStatus(info);
		}

		FlowWorker worker = getWorker(requestId);

		if (worker == null) {
			return null;
		}
		
		info = worker.getCurrentWorkInfo();
		if (info != null) {
			if (info.getRequestId().equals(requestId)) {
				info.setSuspended(true);
				
				return getRunningStatus(worker, info, timeout, request, bDeep, false);
			}
		}

		return null;
	}

	/**
	 * Snapshot of every registered worker, with its current work if it has any, sorted by prefix
	 * and then by numeric id.
	 */
	public synchronized RequestInfo []listWorker() {
		ArrayList<RequestInfo> list = new ArrayList<RequestInfo>(_map.size());
		
		Iterator<Entry<String ,FlowWorker>> it = _map.entrySet().iterator();
		
		while (it.hasNext()) {
			Entry<String ,FlowWorker> entry = it.next();
			String id = entry.getKey();
			FlowWorker worker = entry.getValue();

			FlowWorkInfo info = worker.getCurrentWorkInfo();

			RequestInfo ri = new RequestInfo();
			ri.setWorkerName(id);
			if (info != null) {
				ri.setStatus(info.status());
				ri.setRequestId(info.getRequestId());
				if (info.getFlow() != null) {
					ri.setProjectId(info.getFlow().getOwnerProject().getProjectId());
					ri.setFlowName(info.getFlow().getName());
				}
				if (info.getSession() != null) {
					ri.setSessionId(info.getSession().getSessionId());
				}
				ri.setCreatedTime(info.getWorkInfoCreatedTime());
			}

			list.add(ri);
		}

		// Names without H or P sort first because the empty prefix compares lowest, then H before
		// P. Within a prefix, ids compare as integers, so P10 follows P9. Every id must parse as a
		// decimal integer, and negative hash-code names do.
		Collections.sort(list, new Comparator<RequestInfo>() {
			public int compare(RequestInfo i1, RequestInfo i2) {
				String name1 = i1.getWorkerName();
				String name2 = i2.getWorkerName();

				String prefix1 = "";
				String prefix2 = "";

				String id1 = name1;
				String id2 = name2;

				if (existWorkerNamePrefix(name1)) {
					prefix1 = name1.substring(0, 1);
					id1 = name1.substring(1);
				}
				if (existWorkerNamePrefix(name2)) {
					prefix2 = name2.substring(0, 1);
					id2 = name2.substring(1);
				}

				int ret = prefix1.compareTo(prefix2);
				if (ret != 0) {
					return ret;
				}

				Integer n1 = Integer.parseInt(id1);
				Integer n2 = Integer.parseInt(id2);

				return n1.compareTo(n2);
			}
		});

		RequestInfo []ret = new RequestInfo[list.size()];
		return list.toArray(ret);
	}
	
	/**
	 * Lists every work info known to the request queue manager, oldest creation time first, and
	 * also fills in the queue type, which listWorker leaves out.
	 */
	public RequestInfo []listRequest() {
		List<FlowWorkInfo> list = getWorkInfoList();

		Collections.sort(list, new Comparator<FlowWorkInfo>() {
			public int compare(FlowWorkInfo i1, FlowWorkInfo i2) {
				long t1 = i1.getWorkInfoCreatedTime();
				long t2 = i2.getWorkInfoCreatedTime();

				// Compares without subtraction, so a long difference never has to be narrowed to
				// int.
				return (t1 < t2) ? -1 : ((t1 == t2) ? 0 : 1);
			}
		});

		ArrayList<RequestInfo> retList = new ArrayList<RequestInfo>(list.size());

		for (int i = 0; i < list.size(); i++) {
			FlowWorkInfo info = list.get(i);
			
			info.status();

			RequestInfo ri = new RequestInfo();
			ri.setStatus(info.status());
			ri.setRequestId(info.getRequestId());
			if (info.getFlow() != null) {
				ri.setProjectId(info.getFlow().getOwnerProject().getProjectId());
				ri.setFlowName(info.getFlow().getName());
			}
			if (info.getSession() != null) {
				ri.setSessionId(info.getSession().getSessionId());
			}
			ri.setCreatedTime(info.getWorkInfoCreatedTime());
			ri.setRequestQueueType(info.getRequestQueueType());

			retList.add(ri);
		}
		
		RequestInfo []ret = new RequestInfo[retList.size()];
		return retList.toArray(ret);
	}

	/**
	 * Lets a paused request run on and waits up to timeout for it to pause again or end. Status 4
	 * returns the final execute result, 3 returns the new pause position, and anything else raises
	 * 2009. Clean-on-finish is turned off before resuming; the saved value is put back only on the
	 * paused and error paths, so it stays off after status 4.
	 */
	public RunningStatus resume(RunningStatusRequest request, int timeout, boolean bDeep) throws ExecuteException {
		String requestId = request.getRequestId();
		
		FlowWorker worker = getWorker(requestId);

		if (worker == null) {
			return null;
		}

		FlowWorkInfo info = worker.getCurrentWorkInfo();
		if (info != null) {
			if (info.getRequestId().equals(requestId)) {
				// A negative timeout means the flow's timeout; zero and positive values are
				// seconds.
				if (timeout < 0) {
					timeout = (int)info.getFlow().getTimeout();
				} else {
					timeout *= 1000;
				}

				boolean cleanResult = info.cleanResultOnFinish();
				info.setCleanResultOnFinish(false);
				info.resume();

				// timeoutの間 suspend するまで待つ
				int status = info.waitSuspend(timeout);
				if (status == 4) {
					return new RunningStatus(request, info.getExecuteResult(), (info.getMode() == 5));
				} else if (status == 3) {
					info.setCleanResultOnFinish(cleanResult);
					return worker.getRunningStatus(request, bDeep);
				} else {
					info.setCleanResultOnFinish(cleanResult);
					throw new ExecuteException(2009, info.getSession(), requestId);
				}
			}
		}

		return null;
	}

	/**
	 * Advances a request paused in state 3 by one step; any other state returns null. If the
	 * request asks for a mapping dump, a dumper sized from the request is attached to the current
	 * breakable context before stepping.
	 */
	public RunningStatus step(RunningStatusRequest request, int timeout) throws ExecuteException {
		String requestId = request.getRequestId();
		
		FlowWorker worker = getWorker(requestId);
		if (worker == null) {
			return null;
		}

		FlowWorkInfo info = worker.getCurrentWorkInfo();
		if (info != null) {
			if (info.getRequestId().equals(requestId)) {
				if (info.status() != 3) {
					return null;
				}
				if (timeout < 0) {
					timeout = (int)info.getFlow().getTimeout();
				} else {
					timeout *= 1000;
				}

				if (request.isDumpMapping()) {
					ExecuteContext context = worker.getCurrentContext();
					BreakableContext bctx = (BreakableContext)context.getCurrentContext(false);
					bctx.setMappingDumper(request.getDumpByteSize(), new MappingDumper.DumpFileLimitationInfo(request));
				}
				boolean cleanResult = info.cleanResultOnFinish();
				info.setCleanResultOnFinish(false);
				// A false result from info.step restores clean-on-finish and raises 2009.
				if (!info.step(timeout)) {
					info.setCleanResultOnFinish(cleanResult);
					throw new ExecuteException(2009, info.getSession(), requestId);
				}
				// Still paused after the step means the new position is returned without deep
				// detail. Otherwise the request has finished and its execute result is returned,
				// with clean-on-finish left off.
				if (info.status() == 3) {
					info.setCleanResultOnFinish(cleanResult);
					return worker.getRunningStatus(request, false);
				}
				return new RunningStatus(request, info.getExecuteResult(), (info.getMode() == 5));
			}
		}

		return null;
	}

	/**
	 * Returns the current breakable context of a request paused in state 3, or null if no worker
	 * runs it, its context is not breakable, the context belongs to other work, or it is not
	 * paused. stepOver and stepOut both require this.
	 */
	private BreakableContext getStepTarget(RunningStatusRequest request) {
		String requestId = request.getRequestId();
		
		FlowWorker worker = getWorker(requestId);
		if (worker == null) {
			return null;
		}

		ExecuteContext context = worker.getCurrentContext();
		if (context == null) {
			return null;
		}
		if (! (context instanceof BreakableContext)) {
			return null;
		}
		FlowWorkInfo info = context.getWorkInfo();
		if (info != null) {
			if (info.getRequestId().equals(requestId)) {
				if (info.status() != 3) {
					return null;
				}
				return (BreakableContext)context.getCurrentContext(false);
			}
		}
		return null;
	}

	/**
	 * A sub-flow component as the next step is set as the step-over component, and the flow is
	 * resumed without deep detail instead of stepped. Any other component takes a plain step.
	 */
	public RunningStatus stepOver(RunningStatusRequest request, int timeout) throws ExecuteException {
		BreakableContext bc = getStepTarget(request);
		if (bc == null) {
			return null;
		}
		Component c = bc.getNextComponent();
		if (c instanceof SubFlowComponent) {
			bc.setStepOverComponent(c);
			return resume(request, timeout, false);
		}
		return step(request, timeout);
	}

	/**
	 * The parent context's current component is set as the step-over component before resuming. At
	 * the top level there is no parent, so this is a plain resume.
	 */
	public RunningStatus stepOut(RunningStatusRequest request, int timeout) throws ExecuteException {
		BreakableContext bc = getStepTarget(request);
		if (bc == null) {
			return null;
		}
		BreakableContext parent = (BreakableContext)bc.getParentContext();
		if (parent != null) {
			Component c = parent.getCurrentComponent();
			parent.setStepOverComponent(c);
		}
		return resume(request, timeout, false);
	}

	/**
	 * Asks each active context, in map order, to describe the transaction id and returns the first
	 * non-null answer, or null if none does.
	 */
	public synchronized String getTransactionStr(Xid xid) {
		Iterator<FlowWorker> it = _map.values().iterator();

		while (it.hasNext()) {
			FlowWorker worker = it.next();
			ExecuteContext context = worker.getCurrentContext();
			if (context == null) {
				continue;
			}

			String ret = context.getTransactionStr(xid);
			if (ret != null) {
				return ret;
			}
		}

		return null;
	}

	/**
	 * Never returns null, so callers can sort and iterate without a check.
	 */
	private List<FlowWorkInfo> getWorkInfoList() {
		List<FlowWorkInfo> ret = FlowEngine.getRequestQueueManager().getWorkInfoList();
		if (ret == null) {
			ret = new ArrayList<FlowWorkInfo>();
		}
		return ret;
	}

	/**
	 * Admin 'list worker' command. Each registered worker gets a row with request id, flow full
	 * name, session id and creation date, or 'wait' and blanks when idle, sorted as in listWorker.
	 */
	private class ListWorker extends ListItem implements ServerCommand {
		public ListWorker() {
			super("worker");
			setHelp(CommandInfo.getInstance().getMessage(29));
			setUsage("list worker");
		}

		public String getRequiredRole() {
			return null;
		}

		public CommandResponse run(FlowSession session, String cmd, String []args) throws EngineException, CommandException {
			return super.run(cmd, args);
		}

		public ListItem.Item []list(String []args) throws CommandException {
			ArrayList<Item> list = new ArrayList<Item>();

			// The map is walked under the outer manager's monitor, the same lock add and remove
			// take; sorting is done after the lock is released.
			synchronized(RunningStatusManager.this) {
				Iterator<Entry<String ,FlowWorker>> it = _map.entrySet().iterator();

				while (it.hasNext()) {
					Entry<String ,FlowWorker> entry = it.next();
					String id = entry.getKey();
					FlowWorker worker = entry.getValue();
					
					FlowWorkInfo info = worker.getCurrentWorkInfo();

					ListItem.Item item = new ListItem.Item(id);

					if (info == null) {
						item.add("wait");
						item.add("");
						item.add("");
						item.add("");
					} else {
						item.add(info.getRequestId());
						item.add((info.getFlow() == null) ? "" : info.getFlow().getFullName());
						item.add((info.getSession() == null) ? "" : info.getSession().getSessionId());
						item.add(new java.util.Date(info.getWorkInfoCreatedTime()).toString());
					}

					list.add(item);
				}
			}

			// Same ordering rules as listWorker, applied to the worker name each row was built
			// with.
			Collections.sort(list, new Comparator<ListItem.Item>() {
				public int compare(ListItem.Item i1, ListItem.Item i2) {
					String name1 = i1.getItem(0);
					String name2 = i2.getItem(0);

					String prefix1 = "";
					String prefix2 = "";

					String id1 = name1;
					String id2 = name2;

					if (existWorkerNamePrefix(name1)) {
						prefix1 = name1.substring(0, 1);
						id1 = name1.substring(1);
					}
					if (existWorkerNamePrefix(name2)) {
						prefix2 = name2.substring(0, 1);
						id2 = name2.substring(1);
					}

					int ret = prefix1.compareTo(prefix2);
					if (ret != 0) {
						return ret;
					}

					Integer n1 = Integer.parseInt(id1);
					Integer n2 = Integer.parseInt(id2);

					return n1.compareTo(n2);
				}
			});

			ListItem.Item []ret = new ListItem.Item[list.size()];
			return list.toArray(ret);
		}
	}
	
	/**
	 * Admin 'list request' command: one row per work info in order of creation time, with the
	 * numeric status turned into a word.
	 */
	private class ListRequest extends ListItem implements ServerCommand {
		public ListRequest() {
			super("request");
			setHelp(CommandInfo.getInstance().getMessage(38));
			setUsage("list request");
		}

		public String getRequiredRole() {
			return null;
		}

		public CommandResponse run(FlowSession session, String cmd, String []args) throws EngineException, CommandException {
			return super.run(cmd, args);
		}

		public ListItem.Item []list(String []args) throws CommandException {
			List<FlowWorkInfo> list = getWorkInfoList();
	
			Collections.sort(list, new Comparator<FlowWorkInfo>() {
				public int compare(FlowWorkInfo i1, FlowWorkInfo i2) {
					long t1 = i1.getWorkInfoCreatedTime();
					long t2 = i2.getWorkInfoCreatedTime();
	
					return (t1 < t2 ) ? -1 : ((t1 == t2) ? 0 : 1);
				}
			});
	
			ArrayList<Item> retList = new ArrayList<Item>(list.size());
	
			for (int i = 0; i < list.size(); i++) {
				FlowWorkInfo info = list.get(i);
				
				int status = info.status();
	
				Item item = new Item(info.getRequestId());
				item.add((info.getFlow() != null) ? info.getFlow().getFullName() : "");
				item.add((info.getSession()   == null) ? "" : info.getSession().getSessionId());
				item.add(new java.util.Date(info.getWorkInfoCreatedTime()).toString());
	
				// Codes 0 to 4 map to dispose, in queue, running, suspend and end. Any other value
				// throws IllegalStateException and aborts the whole listing.
				switch (status) {
				case 0:
					item.add("dispose");
					break;
				case 1:
					item.add("in queue");
					break;
				case 2:
					item.add("running");
					break;
				case 3:
					item.add("suspend");
					break;
				case 4:
					item.add("end");
					break;
				default:
					throw new IllegalStateException();
				}
	
				retList.add(item);
			}
			
			Item []ret = new Item[retList.size()];
			return retList.toArray(ret);
		}
	}

	/**
	 * Admin 'kill request' command: takes a request id and an optional timeout in seconds, and
	 * wraps killFlow.
	 */
	private class KillFlow extends Command implements ServerCommand {
		public KillFlow() {
			super("request");
			setHelp(CommandInfo.getInstance().getMessage(32));
			setUsage("kill request REQUEST-ID [timeout]");
		}

		public String getRequiredRole() {
			return null;
		}

		public CommandResponse run(FlowSession session, String cmd, String []args) throws EngineException, CommandException {
			// Delegates to the two-argument run, which does not use the session.
			return run(cmd, args);
		}

		public CommandResponse run(String cmd, String []args) throws CommandException {
			if (args.length < 1 || args.length > 2) {
				return new CommandResponse(getUsage(), false);
			}

			String id = args[0];
			// Default of 5 seconds. An unparseable second argument silently keeps it, and 0 or
			// less makes killFlow use the flow's own timeout.
			int timeout = 5;

			if (args.length == 2) {
				try {
					timeout = Integer.parseInt(args[1]);
				} catch (NumberFormatException e) {
					// ignore
				}
			}

			try {
				String ret = killFlow(id, timeout);

				// A null from killFlow covers both a clean finish and nothing to kill, so both get
				// an empty response.
				if (ret == null) {
					return new CommandResponse();
				}

				return new CommandResponse(ExecuteInfo.getInstance().getMessage(2007, ret));
			} catch (Exception e) {
				return new CommandResponse(e.getMessage());
			}
		}
	}

	/**
	 * Debug requests reserved before their flow starts, keyed by reserve id. A null request id
	 * inside the FlowRequest marks it unclaimed. The field is null while empty, so every reader
	 * checks for null first.
	 */
	private HashMap<String, FlowRequest> _debugMap = null;
	/**
	 * The caller's request id, if set, becomes the reserve id; otherwise a new UUID is made. The
	 * request's own id is then cleared to mark it unclaimed, and a reservation under the same id
	 * is overwritten.
	 */
	public synchronized String postDebugRequest(FlowRequest request) {
		if (_debugMap == null) {
			_debugMap = new HashMap<String, FlowRequest>();
		}
		String reserveId = request.getRequestId();
		if (reserveId == null) {
			reserveId = new UUID().toString();
		}
		request.setRequestId(null);
		_debugMap.put(reserveId, request);

		return reserveId;
	}

	/**
	 * Removes and returns the reservation, or null, and drops the map to null when this removal
	 * empties it.
	 */
	public synchronized FlowRequest cancelDebugRequest(String reserveId) {
		if (_debugMap == null) {
			return null;
		}
		FlowRequest ret = _debugMap.remove(reserveId);
		if (_debugMap.size() == 0) {
			_debugMap = null;
		}
		return ret;
	}

	/**
	 * A missing flow is taken from the work info and a missing project from the flow's owner;
	 * matching then uses owner name, project name and flow name.
	 */
	public FlowRequest getDebugRequest(FlowWorkInfo info, Project project, Flow flow) {
		if (flow == null) {
			flow = info.getFlow();
		}
		if (project == null) {
			project = flow.getOwnerProject();
		}
		return getDebugRequest(info, project.getOwnerName(), project.getName(), flow.getName());
	}

	/**
	 * Claims the first unclaimed reservation for the same user, project and flow by writing the
	 * work's request id into it; when several match, HashMap order decides. The null test is
	 * repeated under the lock because another thread can reset the field between the two checks. A
	 * claimed entry stays in the map for showRequest and killFlow to redirect through.
	 */
	FlowRequest getDebugRequest(FlowWorkInfo info, String username, String projectname, String flowname) {
		if (_debugMap == null) {
			return null;
		}
		synchronized(this) {
			if (_debugMap == null) {
				return null;
			}
			FlowRequest ret = null;
			Iterator<Entry<String, FlowRequest>> it = _debugMap.entrySet().iterator();
			while (it.hasNext()) {
				Entry<String, FlowRequest> entry = it.next();
				FlowRequest req = entry.getValue();
				if (req.getRequestId() == null) {
					if (req.getUserName().equals(username) &&
						req.getProjectName().equals(projectname) &&
						req.getFlowName().equals(flowname)) {
						ret = req;
						req.setRequestId(info.getRequestId());
						break;
					}
				}
			}
			return ret;
		}
	}

	/**
	 * Adds a breakpoint to a reservation and returns false when the reserve id is unknown. Claimed
	 * reservations still accept it, since they stay in the map.
	 */
	public synchronized boolean setBreakInfoToDebugRequest(String reserveId, BreakInfo bi) {
		if (_debugMap == null) {
			return false;
		}
		FlowRequest ret = _debugMap.get(reserveId);
		if (ret != null) {
			ret.addBreakInfo(bi);
		}
		return ret != null;
	}

	/**
	 * Removes only the first breakpoint whose id equals bi's id. The return value says whether the
	 * reservation exists, not whether a breakpoint was removed.
	 */
	public synchronized boolean removeBreakInfoFromDebugRequest(String reserveId, BreakInfo bi) {
		if (_debugMap == null) {
			return false;
		}
		FlowRequest ret = _debugMap.get(reserveId);
		if (ret != null) {
			List<BreakInfo> list = ret.getBreakInfoList();
			for (int i = 0; i < list.size(); i++) {
				BreakInfo bi2 = list.get(i);
				if (bi2.getId().equals(bi.getId())) {
					ret.removeBreakInfo(bi2);
					break;
				}
			}
		}
		return ret != null;
	}
}
