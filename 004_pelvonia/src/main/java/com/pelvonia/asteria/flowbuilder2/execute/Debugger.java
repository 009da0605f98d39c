/*
 * Drives a debug run of a flow on the engine through the FlowExecuter supplied by the HomeNode.
 * Breakpoints are kept per Component and attached to the request when execute posts it.
 * MonitorThread then polls every two seconds and hands state changes to the Swing event thread
 * through Setter until the run suspends. While suspended, resume, the step methods and
 * getAllStream send RunningStatusRequests built by createRequest. setStatus and setRunningStatus
 * notify DebuggerListeners. _status, _runningStatus, _requestId and _executer are shared between
 * the caller and these worker threads.
 */
package com.pelvonia.asteria.flowbuilder2.execute;

import com.pelvonia.asteria.flowbuilder2.AppUtil;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.DebuggerEvent;
import com.pelvonia.asteria.flowbuilder2.event.DebuggerListener;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectManager;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowengine2.client.FlowClientException;
import com.pelvonia.asteria.flowengine2.execute.RunningStatus;
import com.pelvonia.asteria.flowengine2.execute.SystemVariables;
import com.pelvonia.asteria.flowengine2.execute.debugger.BreakPoint;
import com.pelvonia.asteria.flowengine2.interfaces.FlowRequest;
import com.pelvonia.asteria.flowengine2.interfaces.RunningStatusRequest;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.gui.namedef.NameDef;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

/**
 ****************************************
 * フローのデバッガ
 * 
 */
public class Debugger
{
	
	/**
	 * Passed as the timeout argument to executer calls; a step-in with a mapping dump passes 60
	 * times this, which is 180.
	 */
	private final static int TIMEOUT = 3;
	
	/**
	 * Step codes are chosen by step, stepOut and stepOver, then stored on the returned
	 * RunningStatus through setStepNumber.
	 */
	public final static int STEP_IN = 1;
	public final static int STEP_OUT = 2;
	public final static int STEP_OVER = 3;
	
	/** 停止中 */
	public final static int STATE_NONE = 0;
	/** 実行中 */
	public final static int STATE_RUNNING = 1;
	/** Flowエンジン上で停止 */
	public final static int STATE_SUSPEND = 2;
	/** キュー上で待機中 */
	public final static int STATE_QUEUE = 3;
	/** 予約待ち */
	public final static int STATE_WAIT = 4;
	
	private HomeNode _home;
	/**
	 * Maps each Component to its BreakPoint, so there is one breakpoint per component and setting
	 * it again replaces the old one.
	 */
	private Map _map = new HashMap();
	private int _status = STATE_NONE;
	/**
	 * Set when execute posts the request. MonitorThread may replace it with the id the engine
	 * reports, and stop clears it.
	 */
	private String _requestId = null;
	private FlowExecuter _executer = null;
	private EventListenerList _listenerList = new EventListenerList();
	private RunningStatus _runningStatus = null;
	
	/**
	 * コンストラクタ
	 */
	public Debugger(HomeNode home)
	{
		_home = home;
	}
	
	/**
	 * HomeNodeオブジェクトを返す
	 * @return
	 */
	public HomeNode getHomeNode()
	{
		return _home;
	}
	
	/**
	 * デバッガのステータスを返す
	 * @return
	 */
	public synchronized int getStatus()
	{
		return _status;
	}
	
	/**
	 * ステータスの変更
	 * @param status
	 */
	private synchronized void setStatus(int status)
	{
		// Listeners fire only on a real change, and they are called while the lock on this
		// debugger is held, on whichever thread made the change. The event carries no values, so
		// listeners read state back through the getters.
		if (_status != status)
		{
			int old = _status;
			_status = status;
			DebuggerListener[] ls =
				_listenerList.getListeners(DebuggerListener.class);
			if (ls == null || ls.length == 0)
				return;
			DebuggerEvent e = new DebuggerEvent(this);
			for (int i = 0; i < ls.length; i++)
				ls[i].debuggerStateChanged(e);
		}
	}
	
	/**
	 * 実行状況を返す
	 * @return
	 */
	public synchronized RunningStatus getRunningStatus()
	{
		return _runningStatus;
	}
	
	/**
	 * 実行状況の変更
	 * @param rs
	 */
	private synchronized void setRunningStatus(RunningStatus rs)
	{
		// Compared with equals, so a change from a value to null also notifies (equals(null) is
		// false), while null to null does not.
		if (   (_runningStatus == null && rs != null)
			|| (_runningStatus != null && !_runningStatus.equals(rs)))
		{
			_runningStatus = rs;
			DebuggerListener[] ls =
				_listenerList.getListeners(DebuggerListener.class);
			if (ls == null || ls.length == 0)
				return;
			DebuggerEvent e = new DebuggerEvent(this);
			for (int i = 0; i < ls.length; i++)
				ls[i].runningStateChanged(e);
		}
	}
	
	/**
	 * DebuggerListenerの登録
	 * @param l
	 */
	public void addDebuggerListener(DebuggerListener l)
	{
		_listenerList.add(DebuggerListener.class, l);
	}
	
	/**
	 * DebuggerListenerの登録削除
	 * @param l
	 */
	public void removeDebuggerListener(DebuggerListener l)
	{
		_listenerList.remove(DebuggerListener.class, l);
	}
	
	/**
	 * 実行中のリクエストIDを返す
	 * @return
	 */
	public String getRequestId()
	{
		return _requestId;
	}
	
	/**
	 * ブレークポイントを設定する
	 * @param f
	 * @param c
	 * @param bBreak
	 */
	public void setBreakPoint(Flow f, Component c, boolean bBreak)
	{
		// The BreakPoint is built even when removing, because removeBreakInfo needs it to identify
		// the entry on the server.
		BreakPoint bp = new BreakPoint(_home.getUserName(),
											f.getOwnerProject().getName(),
											f.getName(), c.getName());
		if (bBreak)
			_map.put(c, bp);
		else
			_map.remove(c);
		
		// 実行中であれば、ブレークポイントの修正を要求する
		String requestId = _requestId;
		FlowExecuter executer = _executer;
		if (requestId != null && executer != null)
		{
		  // Server failures are ignored; the local map is already updated, so the change still
		  // applies to the next execute.
		  try
		  {
		    if (bBreak)
		      executer.setBreakInfo(requestId, bp);
		    else
		      executer.removeBreakInfo(requestId, bp);
		  }
		  catch (FlowClientException e)
		  {
		    // Do Nothing
		  }
		}
	}
	
	/**
	 * ブレークポイントが設定されているかを返す
	 * @param c
	 * @return
	 */
	public boolean existsBreakPoint(Component c)
	{
		return _map.containsKey(c);
	}
	
	/**
	 * フローの実行を開始する
	 */
	public void execute(FlowRequest request, boolean bSuspend, boolean bReserve)
	{
		// Runs are allowed only from STATE_NONE; a second execute while a run is active throws.
		if (getStatus() != STATE_NONE)
			throw new IllegalStateException();
		request.setExecuteMode(5);
		
		_executer = _home.getFlowExecuter();
		// Every breakpoint in the map is attached to the request before it is posted.
		Iterator it = _map.values().iterator();
		while (it.hasNext())
		{
			BreakPoint bp = (BreakPoint)it.next();
			request.addBreakInfo(bp);
		}
		// A reserved run goes through postDebugRequest and waits in STATE_WAIT. Otherwise post is
		// called with bSuspend and the run queues in STATE_QUEUE. If posting fails, the state
		// returns to NONE and no monitor is started.
		if (bReserve == true)
		{
			setStatus(STATE_WAIT);
			try
			{
				_requestId = _executer.postDebugRequest(request);
			}
			catch (FlowClientException e)
			{
				setStatus(STATE_NONE);
				return;
			}
		}
		else
		{
			setStatus(STATE_QUEUE);
			try
			{
				_requestId = _executer.post(request, bSuspend, true);
			}
			catch (FlowClientException e)
			{
				setStatus(STATE_NONE);
				return;
			}
		}
		
		// ブレークに入るまで、待ち…
		MonitorThread t = new MonitorThread(2);
		t.start();
	}
	
	/**
	 * デバッグを中止する
	 */
	public void stop()
	{
		// Does nothing when no request is active. The finally block resets the state even if
		// killFlow fails, and _runningStatus is cleared directly, so no runningStateChanged event
		// fires.
		String requestId = _requestId;
		FlowExecuter executer = _executer;
		if (requestId != null && executer != null)
		{
			try
			{
				executer.killFlow(requestId, TIMEOUT);
			}
			catch (FlowClientException e)
			{
				// Do Nothing
			}
			finally
			{
				setStatus(STATE_NONE);
				_runningStatus = null;
				_executer = null;
				_requestId = null;
			}
		}
	}
	
	/**
	 * 次のブレークポイントまで再開を要求する
	 */
	public void resume()
	{
		if (getStatus() != STATE_SUSPEND)
			throw new IllegalStateException();
		final RunningStatusRequest request = createRequest(_requestId);
		
		// Set to RUNNING before the worker thread starts, so listeners see the change at once
		// while the blocking resume call runs off this thread.
		setStatus(STATE_RUNNING);
		
		Thread t = new Thread() {
			public void run() 
			{
				try
				{
					// Only the stream of the resume result is cleaned; the result is not stored,
					// and the monitor started afterward supplies the next status.
					RunningStatus result = _executer.resume(request, TIMEOUT);
					if (result != null && result.getStream() != null)
						result.getStream().clean();
				}
				catch (FlowClientException e)
				{
					// Do Nothing
				}
				// ブレークに入るまで、待ち…
				MonitorThread mt = new MonitorThread(2);
				mt.start();
			}
		};
		t.start();
		
	}
	
  /**
   * サーバー上で実行中のフローに停止を要求する
   */
	public void suspend()
	{
    // Does not change _status itself; the monitor thread sees the engine's suspended state on its
    // next poll.
    FlowExecuter executer = _executer;
    String requestId = _requestId;
    if (executer != null && requestId != null)
    {
      RunningStatusRequest request = createRequest(requestId);
      try
      {
        executer.suspend(request, TIMEOUT);
      }
      catch (FlowClientException e)
      {
        // Do Nothing
      }
    }
	}
	
	public void step()
	{
		doStep(STEP_IN);
	}
	
	public void stepOut()
	{
		doStep(STEP_OUT);
	}
	
	public void stepOver()
	{
		doStep(STEP_OVER);
	}
	
	/**
	 * 次のコンポーネントがMapper2の場合はマッピングダンプを要求し、
	 * タイムアウト値を大きめに設定する
	 */
	private void doStep(int step)
	{
		// Runs the blocking step call on the caller's thread. A non-null result is stored and
		// returns the state to SUSPEND, and a null result sets NONE. On any exception the state
		// stays RUNNING and a monitor thread is started to find out where the run ended up.
		if (getStatus() != STATE_SUSPEND)
			throw new IllegalStateException();
		RunningStatusRequest request = createRequest(_requestId);
		RunningStatus ret = null;
		try
		{
			setStatus(STATE_RUNNING);
			switch (step)
			{
				case STEP_IN:
					// A mapping dump is requested only for step-in, and only when the next
					// component is a Mapper2; the byte limit comes from MappingDumpPane.
					if (isDumpMapping())
					{
						request.setDumpMapping(true);
						request.setDumpByteSize(MappingDumpPane.getLimitByteSize());
						ret = _executer.step(request, TIMEOUT*60);
					}
					else
					{
						ret = _executer.step(request, TIMEOUT);
					}
					break;
				case STEP_OUT:
					ret = _executer.stepOut(request, TIMEOUT);
					break;
				case STEP_OVER:
					ret = _executer.stepOver(request, TIMEOUT);
					break;
			}
			// The step code is recorded on the result before it is published, so listeners can
			// tell which kind of step produced it.
			if (ret != null) ret.setStepNumber(step);
			setRunningStatus(ret);
			if (ret != null)
			{
				setStatus(STATE_SUSPEND);
			}
			else
			{
				setStatus(STATE_NONE);
			}
		}
		catch (FlowClientException e)
		{
			MonitorThread mt = new MonitorThread(2);
			mt.start();
		}
		catch (ParseException e)
		{
			MonitorThread mt = new MonitorThread(2);
			mt.start();
		}
		catch (IOException e)
		{
			MonitorThread mt = new MonitorThread(2);
			mt.start();
		}
	}
	
	/**
	 * 常に全ストリームを指定して取得する
	 *
	 */
	public StreamDataObject getAllStream()
	{
		// Valid only while suspended. It replaces the stream return type that createRequest sets.
		// On a StreamConversionException it shows an error dialog and returns null without
		// updating the running status; otherwise it stores the status and returns its stream.
		if (getStatus() != STATE_SUSPEND)
			throw new IllegalStateException();
		RunningStatusRequest request = createRequest(_requestId);
		request.setStreamReturnType(1);
		try
		{
			RunningStatus ret = _executer.showRequest(request,
														  TIMEOUT);
			if (ret != null
					&& ret.getException() != null
					&& ret.getException() instanceof StreamDataObject
													.StreamConversionException)
			{
				StreamDataObject.StreamConversionException sce
					= (StreamDataObject.StreamConversionException)ret.getException();
				MessageDialog.showError(sce);
				return null;
			}
			else
			{
				setRunningStatus(ret);
				return ret == null ? null : ret.getStream();
			}
		}
		catch (FlowClientException e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	
	/**
	 * 実行状況取得用のリクエストを作成する
	 * @param requestId
	 * @return
	 */
	private RunningStatusRequest createRequest(String requestId)
	{
		// Every status request skips project variables and asks for system variables by name. All
		// names from AppUtil are included except those SystemVariables.isHttpVar accepts, so the
		// array is empty if every name is an HTTP variable.
		RunningStatusRequest request = new RunningStatusRequest(requestId);
		request.setReturnProjectVariables(false);
		request.setStreamReturnType(2);
		request.setReturnSystemVariables(true);
		NameDef[] vars = AppUtil.getSystemVariables();
		List list = new ArrayList();
		for (int i = 0; i < vars.length; i++)
		{
			String name = vars[i].getName();
			if (!SystemVariables.isHttpVar(name))
				list.add(name);
		}
		String[] names = new String[list.size()];
		list.toArray(names);
		request.setReturnSystemVariableNames(names);		
		return request;
	}
	
	/**
	 * 次に実行されるコンポーネントを特定し、
	 * そのコンポーネントが Mapper2コンポーネントの場合はtrueを返す。
	 * プロジェクトが開かれていなければ読み込む。
	 * @return
	 */
	private boolean isDumpMapping() throws IOException, ParseException
	{
		if (_runningStatus == null)
			return false;
		RunningStatus rs = _runningStatus;
		if (rs.getProjectId() != null)
		{
			Project project = getProject(rs.getProjectId().getName());
			if (project == null)
				return false;
			Flow flow = project.getFlow(rs.getFlowName());
			
			String nextName = rs.getNextComponentName();
			if (nextName != null)
			{
				// Drops everything from the last '#', so a name like "Map1#2" is looked up as
				// "Map1"; a name without '#' is used whole.
				int idx = nextName.lastIndexOf('#');
				if (idx != -1)
					nextName = nextName.substring(0, idx);
			}
			Component next = nextName == null ? null
						  : (Component)flow.getObject(nextName);
			if (next == null)
				return false;
			
			// Only the object name "Mapper2" enables the dump; a missing project or component
			// gives false.
			return "Mapper2".equals(next.getObjectName());
		}
		return false;
	}
	
	/**
	 * Uses the active project if there is one. Otherwise it loads the project from its file,
	 * locking the file unless the home is read-only; if the lock fails, a hint is shown and the
	 * project opens read-only. Load errors are shown in a dialog and rethrown, and doStep handles
	 * them by starting a monitor.
	 */
	private Project getProject(String projectName)
			throws IOException, ParseException
	{
		ProjectManager pm = getHomeNode().getProjectManager();
		Project project = pm.getActiveProject(projectName);
		if (project == null)
		{
			try
			{
				String filepath = pm.getProjectFilePath(projectName);
				if (filepath == null)
					return null;
				boolean bEditable = !getHomeNode().isReadOnly();
				if (bEditable)
				{
					bEditable = getHomeNode().lockFile(filepath);
					if (!bEditable)
					{
						Application.getInstance()
								   .getHintManager()
								   .showHint("fileLockFailed");
					}
				}
				project = pm.loadProject(filepath);
				pm.addProject(project);
				if (!bEditable)
					project.getContext().setReadOnly(true);
			}
			catch (IOException ex)
			{
				MessageDialog.showError(ex);
				throw ex;
			}
			catch (ParseException ex)
			{
				MessageDialog.showError(ex);
				throw ex;
			}
		}
		return project;
	}
	
	/**
	 * 一定時間ごとにRequestIdの状態をポーリングするスレッド
	 * 
	 */
	private class MonitorThread
		extends Thread
	{
		private long _interval;
		public MonitorThread(int seconds)
		{
			// Seconds converted to milliseconds for Thread.sleep; 2 becomes 2000.
			_interval = seconds * 1000;
		}
		public void run()
		{
			// Exits early when stop has cleared the executer or request id. _status is updated
			// later on the Swing thread by Setter, so the loop ends through its own returns rather
			// than this check.
			while (getStatus() != STATE_SUSPEND)
			{
				String requestId = _requestId;
	            FlowExecuter executer = _executer;
	            if (executer == null || requestId == null)
	            	return;
	            try
	            {
		            	RunningStatusRequest request = createRequest(requestId);
		            	RunningStatus status = executer.showRequest(request,
		            															1);
		            	// Rechecked after the blocking call, so a poll that started before stop or
		            	// a new run cannot overwrite the newer state.
		            	if (_executer != executer || !requestId.equals(_requestId))
		            		return;
		            	// Adopts the request id reported by the engine, so later calls use it.
		            	if (status != null && status.getRequestId() != null)
		            		_requestId = status.getRequestId();
	            			// A null status ends monitoring: the executer is dropped and Setter(0)
	            			// sets STATE_NONE.
	            			if (status == null)
	            			{
	            				_executer = null;
                            	SwingUtilities.invokeLater(new Setter(0, null));
                            	return;
	            			}
	            			else if (status.status() == 4)
	            			{
	            				// Engine status 4 maps to Setter(1), which is STATE_RUNNING, and
	            				// polling continues.
	            				SwingUtilities.invokeLater(new Setter(1, status));	            				
	            			}
	            			else if (status.status() == 2)
	            			{
	            				// Engine status 2 maps to Setter(2), which is STATE_SUSPEND, and
	            				// polling stops.
	            				SwingUtilities.invokeLater(new Setter(2, status));
	            				return;
	            			}
	            }
	            catch (FlowClientException e)
	            {
	            	// Do Nothing
	            }
	            // Sleeps between polls, including after a failed query, so errors are retried at
	            // the same interval.
	            try
				{
					Thread.sleep(_interval);
				}
				catch (InterruptedException e)
				{
					// Do Nothing
				}
			}
		}
	}
	
	/**
	 * Applies a state and a running status on the Swing event thread, so listener calls coming
	 * from the monitor run there. The state is set first, then the running status.
	 */
	private class Setter
		implements Runnable
	{
		
		private int status;
		private RunningStatus runningStatus;
		
		public Setter(int status, RunningStatus runningStatus)
		{
			this.status = status;
			this.runningStatus = runningStatus;
		}
		
		public void run()
		{
			setStatus(status);
			setRunningStatus(runningStatus);
		}
		
	};
	
}
