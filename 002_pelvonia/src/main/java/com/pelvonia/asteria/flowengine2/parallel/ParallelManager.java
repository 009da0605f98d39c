/*
 * Keeps one parallel worker per request and component pair in a concurrent map, creating local
 * workers on demand and cancelling or destroying them. It also fills the work info for a child
 * flow run from a parallel request. That step resolves the project and flow, finds or creates the
 * session, rebinds external variables, and copies the stream, parameters and variables. Only
 * destroyWorker removes entries, and it needs the full key; term and cancel leave workers in the
 * map.
 */
package com.pelvonia.asteria.flowengine2.parallel;

import com.pelvonia.asteria.flowengine2.EngineException;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowengine2.flow.Flow;
import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.framework.FlowWorkInfo;
import com.pelvonia.asteria.flowengine2.log.CategoryName;
import com.pelvonia.asteria.flowengine2.log.Logger;
import com.pelvonia.asteria.flowengine2.parallel.data.ParallelRequest;
import com.pelvonia.asteria.flowengine2.resource.EngineInfo;
import com.pelvonia.asteria.flowengine2.session.FlowSession;
import com.pelvonia.asteria.flowengine2.session.FlowSessionManager;
import com.pelvonia.asteria.security.aac.client.AACException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 병렬처리 배포 컴포넌트를 위한 오브젝트를 관리하는 매니저 클래스.<br>
 * 현재는 로컬 플로엔진에서의 병렬처리만 가능하다.
 */
public class ParallelManager {
	private static Logger log = new Logger(CategoryName.ParallelManager, EngineInfo.getInstance());
	/**
	 * Keys come from getName: request "r1" with component "split" gives "r1_split".
	 */
	private ConcurrentHashMap<String, ParallelWorker> _workers;
	
	public ParallelManager() {
		_workers = new ConcurrentHashMap<String, ParallelWorker>();
	}

	public void init() {
	}

	/**
	 * Parallel Manager 종료.
	 */
	public void term() {
		for (ParallelWorker worker : _workers.values()) {
			// Passes true so that running threads may be interrupted.
			worker.cancel(true);
		}
	}

	/**
	 * Worker를 취득하며, 없으면 신규로 생성
	 * @param requestId 요청 ID
	 * @param componentName 컴포넌트명
	 * @return worker
	 */
	public ParallelWorker getWorker(String requestId, String componentName, Logger logger, int maxCountOfThread) {
		String name = getName(requestId, componentName);
		ParallelWorker worker = _workers.get(name);
		
		// On a hit, the existing worker is returned and the given thread count and logger are
		// ignored.
		if (worker == null) {
			// 생성
			worker = new ParallelWorkerForLocal(name, maxCountOfThread, logger);
			
			// putIfAbsent keeps whichever worker was stored first when two threads race, so every
			// caller for a key gets the same instance and the other new worker is dropped.
			ParallelWorker resWorker = _workers.putIfAbsent(name, worker);
			if (resWorker != null) {
				// 다른 쓰레드에서 이미 생성되었으므로.
				worker = resWorker;
			}
		}
		return worker;
	}
	
	private String getName(String requestId, String componentName) {
		return requestId + "_" + componentName;
	}
	
	/**
	 * worker 파기.
	 * @param name worker 이름
	 */
	public void destroyWorker(String name) {
		ParallelWorker worker = _workers.remove(name);
		worker.destroy();
		worker = null;
	}
	
	/**
	 * 요청 캔슬
	 * @param requestId 요청 ID
	 */
	public void cancel(String requestId) {
		// Cancels without interrupting running threads. Every worker whose key starts with
		// requestId followed by "_" is affected.
		ArrayList<ParallelWorker> list = getRequestWorkers(requestId);
		for (ParallelWorker worker : list) {
			worker.cancel(false);
		}
	}
	
	private ArrayList<ParallelWorker> getRequestWorkers(String requestId) {
		ArrayList<ParallelWorker> list = new ArrayList<ParallelWorker>();
		for (String name : _workers.keySet()) {
			// getName with an empty component name gives the prefix "requestId_"; for "r1" it
			// matches keys such as "r1_split".
			if (name.startsWith(getName(requestId, ""))) {
				list.add(_workers.get(name));
			}
		}
		return list;
	}

	/*
	 *  Child Flow 실행시 필요 정보를 flowData로부터 workInfo에 세팅한다.
	 */
	public static void setFlowDataToWorkInfo(FlowWorkInfo info, ParallelRequest flowData) throws EngineException {
		ParallelRequest data = flowData;
		
		ProjectId id = new ProjectId(data.getProjectOwner(), data.getProject());
		
		Project project = null;
		
		project = FlowEngine.getProjectManager().getProject(id);
		// A failed project or flow lookup logs and raises error 2127, with the project id or the
		// id joined to the flow name by a dot.
		if (project == null) {
			log.error(2127, id);
			throw new EngineException(2127, id);
		}

		Flow flow = project.getFlow(data.getFlow());
		if (flow == null) {
			String flowname = id.toString() + '.' + data.getFlow();
			
			log.error(2127, flowname);
			throw new EngineException(2127, flowname);
		}
		
		FlowSessionManager sm = FlowEngine.getSessionManager();
		FlowSession session = null;
		
		// Locking the session manager makes lookup and creation one step, so parallel children
		// that share a session id do not each create a session.
		synchronized (sm) {
			session = (FlowSession) sm.getSession(data.getSessionId());
			if (session == null) {
				// Without a session id, a session is created from the lifetime alone; otherwise it
				// is created under the requested id.
				if (data.getSessionId() == null)
					session = (FlowSession) sm.createSession(data.getLifetime());
				else
					session = (FlowSession) sm.createSession(data.getSessionId(), data.getLifetime());
				
				// A user is attached only to a newly created session, fetched through the AAC
				// client as the super user; a lookup failure becomes error 2130 with the user
				// name.
				if (session.getUser() == null && data.getSessionUserName() != null) {
					try {
						session.setUser(FlowEngine.getAACClient().getUser(FlowEngine.getSuperUser(), data.getSessionUserName()));
					} catch (AACException e) {
						throw new EngineException(2130, data.getSessionUserName());
					}
				}
			}
		}
		
		// 플로에 ExternalVariables를 할당한다.
		Map<String, ExternalVariables> exmap = data.getExternalVariablesMap();
		if (exmap.size() > 0) {
			Iterator<String> iterator = exmap.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				ExternalVariables ev = exmap.get(key);
				ExternalVariables nowEv = flow.getExternalVariables(ev._getVariablesName());
				// Only external variables that the flow already declares under that name are
				// replaced, by a new instance bound to this session and the request's variables;
				// the rest are skipped.
				if (nowEv != null) {
					ExternalVariables withStoredVariablesEv = nowEv.newInstance(session, ev._getRequestVariables());
					flow.addExternalVariables(withStoredVariablesEv);
				}
			}
		}

		info.setFlow(flow);
		info.setMode(data.getExecuteMode());
		info.setSession(session);
		info.setStream(data.getStream());
		info.setParam(data.getParams());
		info.setBreakInfoList(data.getBreakInfoList());
		// Optional values are set only when present, so absent ones leave the work info as it was.
		if (data.getSystemVariables() != null)
			info.setSystemVariables(data.getSystemVariables());
		info.setIndependentMap(data.getIndependentMap());
		if (data.getProjectVariables() != null)
			info.setProjectVariables(data.getProjectVariables());
		if (data.getPastSessionVariables() != null)
			info.setPastSessionVariables(data.getPastSessionVariables());
		if (data.getStatusValue() != null)
			info.setStatusValue(data.getStatusValue());

		// Kept last, after the stream has been passed to the work info.
		data.clearStreamData();//to release memory.
	}
}
