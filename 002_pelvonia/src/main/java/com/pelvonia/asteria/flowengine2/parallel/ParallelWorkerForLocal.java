/*
 * Runs parallel flow requests on a fixed thread pool and tracks each one from submission to its
 * recorded response. execute takes a clone of the request and waits once if the running count has
 * reached the limit. It then gives the clone an id of the form name-number, records it in
 * _executeMap and submits a Runner. Runner queues the work with the engine, waits for its result
 * and reports through onSuccess or onError; these move the entry into _finishMap and wake waiting
 * threads. waitFinish polls until nothing is running or waiting. cancel submits a Killer per
 * running request to a second pool, and in CANCEL mode an ERROR result triggers this itself.
 */
package com.pelvonia.asteria.flowengine2.parallel;

import com.pelvonia.asteria.flowengine2.EngineException;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.ExecuteResult;
import com.pelvonia.asteria.flowengine2.flow.Flow;
import com.pelvonia.asteria.flowengine2.framework.FlowWorkInfo;
import com.pelvonia.asteria.flowengine2.framework.RequestQueue;
import com.pelvonia.asteria.flowengine2.log.Logger;
import com.pelvonia.asteria.flowengine2.parallel.data.ParallelRequest;
import com.pelvonia.asteria.flowengine2.parallel.data.ParallelResponse;
import com.pelvonia.asteria.flowengine2.session.FlowSession;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataNULL;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ParallelWorkerForLocal implements ParallelWorker{

	private String _name= null;
	
	private EXCEPTION_EXECUTE_MODE _mode = DEFAULT_EXCEPTION_MODE;
	private int _maxCountOfThread = 32;
	
	private Logger _logger=null;
	
	/**
	 * Requests submitted but not yet ended, keyed by generated id; onEnd removes entries, and
	 * emptiness here is half of isFinished.
	 */
	private ConcurrentHashMap<String, ParallelRequest> _executeMap = new ConcurrentHashMap<String, ParallelRequest>();
	/**
	 * Keyed by the numeric suffix of the id only, so "w-3" is stored under "3".
	 */
	private ConcurrentHashMap<String, ParallelResponse> _finishMap = new ConcurrentHashMap<String, ParallelResponse>();
	/**
	 * Callers currently blocked for a free slot, keyed by request id; counting them in isFinished
	 * stops waitFinish from returning while a request has yet to start.
	 */
	private ConcurrentHashMap<String, Object> _flowExecuterMap = new ConcurrentHashMap<String, Object>();
	
	private ExecutorService _executorService = null;
	private ExecutorService _killerService = null;
	
	private int _poolCount=32;
	/**
	 * Milliseconds per wait in suspend; waitFinish rechecks after each wake-up or timeout.
	 */
	private int _waitTime=60000;
	
	private int _workNo=0;
	/**
	 * Static, so getWorkNo calls on every instance share this one lock, while each instance keeps
	 * its own _workNo.
	 */
	private static final Object noObject = new Object();
	
	private boolean _cancel=false;
	
	/**
	 * Request ids that already got a Killer, so repeated cancel calls submit at most one per id.
	 */
	private ArrayList<String> _callKillList=new ArrayList<String>();
	
	/**
	 * maxCountOfThread sizes both pools and also caps how many requests may be in _executeMap
	 * before execute waits.
	 */
	public ParallelWorkerForLocal(String name, int maxCountOfThread,  Logger loger)
	{
		_name = name;
		_maxCountOfThread = maxCountOfThread;
		_poolCount= maxCountOfThread;
		_logger=loger;
		_executorService = Executors.newFixedThreadPool(_poolCount);
		_killerService =  Executors.newFixedThreadPool(_poolCount);
	}
	
	public String getName()
	{
		return _name;
	}

	
	public void setExceptionMode(EXCEPTION_EXECUTE_MODE mode)
	{
		_mode=mode;
	}

	public void execute(ParallelRequest flowData, Object executer) 
	{
		// Once cancelled, further requests are dropped with no entry in either map and no
		// response.
		if(_cancel)return; //spend an idle execution time
		
		ParallelRequest data = null;
		try {
			// Everything below works on the result of cloneData, not on flowData.
			data = flowData.cloneData();
		}catch(ClassNotFoundException e1) {
			e1.printStackTrace();
		}catch(IOException e1) {
			e1.printStackTrace();
		}

		synchronized(this)
		{
			// At the limit the caller waits once on this monitor until any end or cancel calls
			// notifyAll, then proceeds without rechecking the count.
			if(_executeMap.size()>=_maxCountOfThread){
				_flowExecuterMap.putIfAbsent(data.getRequestId(), executer);
				try {
					_logger.debug(94, data.getRequestId());
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					_flowExecuterMap.remove(data.getRequestId());
				}
			}
		}
		
		// With name "w" and the fourth number issued, the id is "w-4".
		String id = getName() + "-" + getWorkNo();
		data.setId(id);

		_logger.debug(93, id);
		_executeMap.putIfAbsent(id, data);
		// Only an ExecuteContext executer becomes the parent context; any other object gives null,
		// and no parent info is set.
		_executorService.submit(new Runner(data, executer instanceof ExecuteContext?(ExecuteContext)executer: null ));
	}

	/**
	 * Returns the live _finishMap itself once both tracking maps are empty.
	 */
	public ConcurrentHashMap<String, ParallelResponse> waitFinish()
	{
		while(isFinished()==false) suspend();//Call in other thread
		return _finishMap;
	}
	

	/**
	 * Waiters are woken before the kills are queued; with killThread true both pools are then shut
	 * down, which can block up to a minute per pool.
	 */
	public void cancel(boolean killThread) 
	{
		_logger.info(98);
		callNotifyAll();
		for(String requestId : _executeMap.keySet()){
			if(_callKillList.contains(requestId)==false){
				_callKillList.add(requestId);
				_killerService.submit( new Killer(requestId));
			}				
		}
		
		if(killThread) destroy();		
	}

	
	public void destroy()
	{
		shutdownExecuters();
	}
	
	
	/**
	 * Woken early by any callNotifyAll, otherwise returns after _waitTime milliseconds.
	 */
	private synchronized void suspend()
	{
		try {
			_logger.debug(95);
			wait(_waitTime);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	private boolean isFinished()
	{
		return (_executeMap.size() == 0&&_flowExecuterMap.size() == 0);
	}
	
	private int getWorkNo() 
	{
		// The counter starts at 0, so the first id number is 1.
		synchronized(noObject){
			_workNo+=1;	
			return _workNo;
		}
	}
	
	/**
	 * lastIndexOf keeps the key correct even when the worker name itself contains a hyphen.
	 */
	private void onEnd(String id,  ParallelResponse responseData)
	{
		_executeMap.remove(id);
		_finishMap.put(id.substring(id.lastIndexOf("-")+1), responseData);
	}
	
	/**
	 * Asks the engine's running status manager to kill one request with a timeout of 2; the
	 * returned name goes to onKill, and any exception is recorded as ERROR.
	 */
	class Killer implements Runnable{
		private String _requestId=null;
		private int _timeout=2;
		
		public Killer(String requestId){
			_requestId=requestId;
		}
		
		public void run(){
			try {
				_logger.debug(96, _requestId);
				String lastComponentName = killFlow(_requestId, _timeout);
				_logger.debug(97, _requestId);
				onKill(_requestId, lastComponentName);
				
			} catch (Exception e) {
				e.printStackTrace();
				onError(_requestId, e, STATUS.ERROR);
			}
		}

		public String killFlow(String requestId, int timeout) throws Exception{
			return FlowEngine.getRunningStatusManager().killFlow(requestId, timeout);
		}
	}

	
	private void callNotifyAll(){
		synchronized(this){
			notifyAll();
		}
	}
	
	private void onSuccess(String id, ParallelResponse responseData)
	{
		onEnd(id, responseData);
		callNotifyAll();
	}

	/**
	 * A non-null last component name means the flow was stopped there (KILL); null is recorded as
	 * DONE.
	 */
	private void onKill(String id,  String lastComponentName){
		ParallelResponse fd = new ParallelResponse();
		if(lastComponentName!=null){
			fd.setParallelStatus(STATUS.KILL);
			fd.setLastComponentName(lastComponentName);
		}else{
			fd.setParallelStatus(STATUS.DONE);
		}
		onEnd(id,  fd);
		callNotifyAll();
	}
	
	private void onError(String id, Throwable t, STATUS status)
	{
		ParallelResponse fd = new ParallelResponse();
		fd.setExecuteThrowable(t);
		fd.setParallelStatus(status);
		
		onError(id, fd);
	}

	/**
	 * Only ERROR triggers cancellation in CANCEL mode; TIMEOUT and KILL responses are recorded
	 * without stopping the other requests.
	 */
	private void onError(String id, ParallelResponse fd)
	{
		onEnd(id, fd);

		if(fd.getParallelStatus()==STATUS.ERROR && _mode==EXCEPTION_EXECUTE_MODE.CANCEL)
		{
			_cancel =true;
			cancel(false);
		}
		
		callNotifyAll();
	}

	private void shutdownExecuters()
	{
		shutdownAndAwaitTermination(_executorService);
		shutdownAndAwaitTermination(_killerService);
		
	}
	
	/**
	 * Graceful shutdown first; if tasks still run after 30 seconds they are interrupted and given
	 * another 30 seconds.
	 */
	private void shutdownAndAwaitTermination(ExecutorService service)
	{
		
		service.shutdown(); // Disable new tasks from being submitted
		 
		 try {
			 // Wait a while for existing tasks to terminate
			if (!service.awaitTermination(30, TimeUnit.SECONDS)) {
				
				service.shutdownNow(); // Cancel currently executing tasks
				
				// Wait a while for tasks to respond to being cancelled
				if (!service.awaitTermination(30, TimeUnit.SECONDS))
			      System.err.println("Parallel worker pool did not terminate");
			     }
			
		   } catch (InterruptedException ie) {
			     // (Re-)Cancel if current thread also interrupted
			   service.shutdownNow();
		     // Preserve interrupt status
			   Thread.currentThread().interrupt();
			}
		 
		 
	}
	
	/**
	 * Executes one cloned request on the pool and reports its outcome to the enclosing worker.
	 */
	class Runner implements Runnable 
	{
		private ParallelRequest _data = null;
		private ExecuteContext _parentContext=null;
		
		public Runner(ParallelRequest data, ExecuteContext context) 
		{
			_data = data;
			_parentContext=context;
		}
					
		public void run() {
			try {
				_logger.debug(91, _data.getId(), _data.getFlow());
				ParallelResponse responseData = executeParallel(_data);
				_logger.debug(92, _data.getId(), _data.getFlow());

				
				// isSucceeded is true only for DONE, so every other status is routed through
				// onError.
				if (responseData.isSucceeded())
				{
					onSuccess(_data.getId(), responseData);
				}else
				{
					onError(_data.getId(), responseData);
				}					
			} catch (EngineException e) {
				// An EngineException, including the null-result cases below, is recorded as
				// TIMEOUT, so it never triggers CANCEL mode.
				e.printStackTrace();
				onError(_data.getId(), e, STATUS.TIMEOUT);
			} catch (RuntimeException e) {
				e.printStackTrace();
				onError(_data.getId(), e, STATUS.ERROR);
			}
		}			
		
		/**
		 * Queues the work as PARALLEL and blocks in waitExecute(-1); a null result throws 2141
		 * when info.status() is 0 and 2160 otherwise. When the result stream is the StreamDataNULL
		 * singleton, the stream comes from info instead; result status 0 maps to DONE, anything
		 * else to ERROR with its first exception.
		 */
		public ParallelResponse executeParallel(ParallelRequest requestData) throws EngineException
		{
			FlowWorkInfo info =createWorkInfo(requestData);
			info.setRequestQueueType(RequestQueue.TYPE.PARALLEL);
			FlowEngine.getRequestQueueManager().addWorkInfo(info);
			
			Flow flow=info.getFlow();
			FlowSession session=info.getSession();
			ExecuteResult result = info.waitExecute(-1);

			if(result ==null) {

				if(info.status() ==0){
					throw new EngineException(2141, session,flow.getFullName());
				}else{//Illegal step 
					throw new EngineException(2160, flow.getFullName());
				}
			}

					
			ParallelResponse parallelResponse=null;
			if(result.getStream()==StreamDataNULL.INSTANCE){
				parallelResponse=new ParallelResponse();
				parallelResponse.setStream(info.getStream());
			}else{
				parallelResponse= new ParallelResponse(result);
			}
			
			parallelResponse.setProfileList(result.getProfileList());			
	
			if(result.status() ==0){
				parallelResponse.setParallelStatus(STATUS.DONE);
			}else{
				parallelResponse.setParallelStatus(STATUS.ERROR);
				if(result.getExceptionCount()>0) {
					parallelResponse.setExecuteThrowable(result.getException(0));
				}
			}
			
			return parallelResponse;
		}	
		
	
		/**
		 * The work info reuses the request's name-number id; the parent project and flow names are
		 * set only when a context was given.
		 */
		private FlowWorkInfo createWorkInfo(ParallelRequest requestData) throws EngineException
		{
			FlowWorkInfo info=new FlowWorkInfo(requestData.getId());
			if(_parentContext!=null) info.setParentInfo(_parentContext.getProjectName(), _parentContext.getFlowName());
			ParallelManager.setFlowDataToWorkInfo(info, requestData);
			
			return info;
		}		
	}	
}
