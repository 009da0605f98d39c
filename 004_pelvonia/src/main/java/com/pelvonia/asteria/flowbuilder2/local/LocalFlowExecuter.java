/*
 * Runs flows in the same process as the engine, on behalf of a builder that holds no separate
 * engine connection. execute builds work info from the request, runs it on a fresh FlowWorker in
 * the calling thread, and returns the session id together with the result. post runs the same work
 * on a new thread and returns only the request id. That request id then drives the control calls:
 * kill, resume, step, suspend and show go to the engine's running-status manager, and breakpoints
 * are added to or removed from the execution context found under that id. Engine and communication
 * errors reach callers as FlowClientException.
 */
package com.pelvonia.asteria.flowbuilder2.local;

import com.pelvonia.asteria.communication.CommunicationException;
import com.pelvonia.asteria.flowbuilder2.execute.FlowExecuter;
import com.pelvonia.asteria.flowengine2.EngineException;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.client.FlowClientException;
import com.pelvonia.asteria.flowengine2.execute.BreakableContext;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.ExecuteException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteResult;
import com.pelvonia.asteria.flowengine2.execute.MappingResult;
import com.pelvonia.asteria.flowengine2.execute.RunningStatus;
import com.pelvonia.asteria.flowengine2.execute.debugger.BreakInfo;
import com.pelvonia.asteria.flowengine2.framework.FlowWorkInfo;
import com.pelvonia.asteria.flowengine2.framework.FlowWorker;
import com.pelvonia.asteria.flowengine2.soap.FlowExecuteInterface;
import com.pelvonia.asteria.flowengine2.interfaces.FlowRequest;
import com.pelvonia.asteria.flowengine2.interfaces.FlowResponse;
import com.pelvonia.asteria.flowengine2.interfaces.MappingRequest;
import com.pelvonia.asteria.flowengine2.interfaces.RunningStatusRequest;

///////////////////////////////////////////////////////////////////////
/**
 * Local용(즉 엔진과 빌더가 따로 분리되어있지 않고 같이 붙어있는 경우) 
 * FlowExecuter 구현 클래스.
 */
public class LocalFlowExecuter implements FlowExecuter {

	/**
	 * Set once by the constructor and returned by getUserName; no other method shown here reads
	 * it.
	 */
	private String _username;
	
	/**
	* 지정한 사용자 이름으로 LocalFlowExecuter 를 생성한다.
	*/
	public LocalFlowExecuter(String username) {
		_username = username;
	}

	public String getUserName() {
		return _username;
	}

	///////////////////////////////////////////////////////////////////////
	// private
	///////////////////////////////////////////////////////////////////////

	private static FlowWorkInfo createWorkInfo(FlowRequest request) throws FlowClientException {
		// Converts both engine and communication failures into FlowClientException, so every
		// caller of this helper deals with a single checked exception type.
		try {
			// As it's for LOCAL, nodeId parameter is null.
			return FlowExecuteInterface.createWorkInfo(null, request);
		} catch (EngineException e) {
			throw new FlowClientException(e);
		} catch (CommunicationException e) {
			throw new FlowClientException(e);
		}
	}

	///////////////////////////////////////////////////////////////////////
	// implements FlowExecuter
	///////////////////////////////////////////////////////////////////////

	public FlowResponse execute(FlowRequest request) throws FlowClientException {
		// Built outside the try, so a failure here propagates as the FlowClientException already
		// thrown and is not wrapped a second time by the catches below.
		FlowWorkInfo info = createWorkInfo(request);
		
		try {
			// 엔진을 초기화시켜준다.
			FlowWorker worker = new FlowWorker();
			try {
				// The worker must be initialized before run; the finally block terminates it even
				// when run throws or no result is produced.
				worker.initialize();
				worker.run(info);
				ExecuteResult result = info.getExecuteResult();
				// A run that leaves no result in the work info is turned into engine error 2152,
				// carrying the flow's full name; the outer catch then wraps that error like any
				// other.
				if (result == null) {
					//com.pelvonia.asteria.flowengine2.execute.main.[메인쓰래드 에러].처리결과가 없습니다 [2152] [%s:플로우 정보]
					throw new EngineException(2152, info.getFlow().getFullName());
				}
				
				// The session id is read from the same work info that the worker filled in, so the
				// response belongs to this run.
				return new FlowResponse(info.getSession().getSessionId(), result);
			} finally {
				worker.terminate();
			}
		} catch (Exception e) {
			// Exceptions are wrapped with their cause kept; other Throwables, such as Errors, are
			// printed and passed on only as their toString text.
			throw new FlowClientException(e);
		} catch (Throwable t) {
			t.printStackTrace();
			throw new FlowClientException(t.toString());
		}
	}

	public String post(FlowRequest request, boolean bSuspend) throws FlowClientException {
		return post(request, bSuspend, false);
	}
	
	/**
	 * Both flags are set on the work info before the thread starts, so the worker sees them from
	 * the first step of the run.
	 */
	public String post(FlowRequest request, boolean bSuspend, boolean bCleanUnusedResult) throws FlowClientException {
		FlowWorkInfo info = createWorkInfo(request);
		info.setSuspended(bSuspend);
		info.setCleanResultOnFinish(bCleanUnusedResult);

		final FlowWorker worker = new FlowWorker();
		try {
			// An initialization failure is only printed; the thread below is still started and
			// still calls run on the worker.
			worker.initialize();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The anonymous thread class captures this final copy of the work info.
		final FlowWorkInfo info0 = info;
		Thread t = new Thread() {
			public void run() {
				try {
					try {
						// The worker runs on the new thread and is terminated there when the run
						// ends. Failures are only printed, so the caller of post is never told of
						// them.
						worker.run(info0);
					} finally {
						worker.terminate();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		t.start();
		// Returns before the flow finishes. The caller passes this id to killFlow, suspend,
		// setBreakInfo and the other control methods.
		return info.getRequestId();
	}

	public String postDebugRequest(FlowRequest request) throws FlowClientException {
		return null;
	}

	public String killFlow(String requestId, int timeout) throws FlowClientException {
		try {
			// Any exception from the manager is wrapped, unlike the methods below, which catch
			// only ExecuteException.
			return FlowEngine.getRunningStatusManager().killFlow(requestId, timeout);
		} catch (Exception e) {
			throw new FlowClientException(e);
		}
	}

	public RunningStatus resume(RunningStatusRequest request, int timeout) throws FlowClientException {
		try {
			return FlowEngine.getRunningStatusManager().resume(request, timeout, false);
		} catch (ExecuteException e) {
			throw new FlowClientException(e);
		}
	}

	public RunningStatus step(RunningStatusRequest request, int timeout) throws FlowClientException {
		try {
			return FlowEngine.getRunningStatusManager().step(request, timeout);
		} catch (ExecuteException e) {
			throw new FlowClientException(e);
		}
	}

	public RunningStatus stepOut(RunningStatusRequest request, int timeout) throws FlowClientException {
		try {
			return FlowEngine.getRunningStatusManager().stepOut(request, timeout);
		} catch (ExecuteException e) {
			throw new FlowClientException(e);
		}
	}

	public RunningStatus stepOver(RunningStatusRequest request, int timeout) throws FlowClientException {
		try {
			return FlowEngine.getRunningStatusManager().stepOver(request, timeout);
		} catch (ExecuteException e) {
			throw new FlowClientException(e);
		}
	}

	private BreakableContext getTargetContext(String requestId) throws FlowClientException {
		// A missing context raises error 2301 and a context that is not a BreakableContext raises
		// error 2302; both reach the caller as FlowClientException.
		ExecuteContext context = FlowEngine.getRunningStatusManager().getContext(requestId);
		try {
			if (context == null) {
				//com.pelvonia.asteria.flowengine2.execute.debugger.[브레이크정보].실행 컨텍스트를 구할 수 없습니다 [2301] [%s:실행요청 아이디]
				throw new EngineException(2301, requestId);
			}
			if (!(context instanceof BreakableContext)) {
				//com.pelvonia.asteria.flowengine2.execute.debugger.[브레이크정보].Debug 기능이 사용 되지 않기 때문에 Break 를 set 할 수 없습니다 [2302] [%s:실행요청 아이디]
				throw new EngineException(2302, requestId);
			}
			return (BreakableContext)context;
		}catch (EngineException e){
			throw new FlowClientException(e);
		}
	}
	
	public void setBreakInfo(String requestId, BreakInfo bi) throws FlowClientException {
		BreakableContext context = getTargetContext(requestId);
		// The breakpoint is attached to the running context itself, so it applies only to the run
		// identified by requestId.
		context.addBreakInfo(bi);
	}

	public void removeBreakInfo(String requestId, BreakInfo bi) throws FlowClientException {
		BreakableContext context = getTargetContext(requestId);
		context.removeBreakInfo(bi);
	}
	
	public RunningStatus showRequest(RunningStatusRequest request, int timeout) throws FlowClientException {
		try {
			return FlowEngine.getRunningStatusManager().showRequest(request, timeout, false);
		} catch (ExecuteException e) {
			throw new FlowClientException(e);
		}
	}

	public RunningStatus suspend(RunningStatusRequest request, int timeout) throws FlowClientException {
		try {
			return FlowEngine.getRunningStatusManager().suspend(request, timeout, false);
		} catch (ExecuteException e) {
			throw new FlowClientException(e);
		}
	}

	public MappingResult executeMapper(MappingRequest request) throws FlowClientException {
		return new MappingResult();
	}
}
