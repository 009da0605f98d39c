/*
 * Drives one remote debug run at a time through a FlowExecuter taken from the home node. It tracks
 * the run with a state (none, running, suspended, queued, waiting) and the last RunningStatus, and
 * reports each change of either to DebuggerListeners. execute posts a request carrying every
 * breakpoint set so far and starts a MonitorThread, which polls the server every two seconds until
 * the run is suspended or gone, handing each result to the event thread through Setter. While
 * suspended, resume, the step calls and getAllStream act on the current request id, and
 * breakpoints changed during a run are sent to it straight away.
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

public class Debugger {

    /**
     * Timeout value passed to the executer calls; a step into a mapper with dumping uses
     * TIMEOUT*60, that is 180.
     */
    private static final int TIMEOUT = 3;
    /**
     * Step kinds, which doStep also stores on the returned RunningStatus through setStepNumber.
     */
    public static final int STEP_IN = 1;
    public static final int STEP_OUT = 2;
    public static final int STEP_OVER = 3;

    /**
     * Only STATE_NONE allows execute, and only STATE_SUSPEND allows resume, the step calls and
     * getAllStream; the others throw IllegalStateException.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_SUSPEND = 2;
    public static final int STATE_QUEUE = 3;
    public static final int STATE_WAIT = 4;

    private HomeNode _home;
    /**
     * Maps each Component to its BreakPoint, so setting or clearing the same component replaces
     * its single entry.
     */
    private Map _map = new HashMap();

    private int _status = STATE_NONE;
    /**
     * Id of the active request as returned by the executer; the monitor may replace it with the id
     * the server reports.
     */
    private String _requestId = null;

    private FlowExecuter _executer = null;

private EventListenerList _listenerList = new EventListenerList();

    public Debugger(HomeNode home) {
        _home = home;
    }

    public HomeNode getHomeNode() {return _home;}


    public synchronized int getStatus() {return _status;}
    /**
     * Listeners are told only on a real change, so setting the same state twice fires nothing. The
     * method is synchronized, so listeners run while this debugger's lock is held.
     */
    private synchronized void setStatus(int state) {
        if(_status != state) {
            int old = _status;
            _status = state;

// fire
DebuggerListener[] listeners = _listenerList.getListeners(DebuggerListener.class);
if( listeners==null || listeners.length==0 ) return;
// One event, carrying only the source, is shared by all listeners, so they read the new values
// back through getStatus and getRunningStatus.
DebuggerEvent e = new DebuggerEvent(this);
for(int i=0; i<listeners.length; i++) {
   listeners[i].debuggerStateChanged(e);
}
        }
    }

    private RunningStatus _runningStatus = null;
    public synchronized RunningStatus getRunningStatus() {return _runningStatus;}
    private synchronized void setRunningStatus(RunningStatus runningStatus) {
        // Fires when the status goes from null to non-null, or from a value to an unequal one or
        // to null; going from null to null fires nothing.
        if((_runningStatus==null && runningStatus != null) ||
           (_runningStatus != null && !_runningStatus.equals(runningStatus) ) )
        {
            _runningStatus = runningStatus;

// fire
DebuggerListener[] listeners = _listenerList.getListeners(DebuggerListener.class);
if( listeners==null || listeners.length==0 ) return;
DebuggerEvent e = new DebuggerEvent(this);
for(int i=0; i<listeners.length; i++) {
   listeners[i].runningStateChanged(e);
}
        }
    }



    /**
    * イベントリスナーを登録します。
    * @param	l DebuggerListener
    */
    public void addDebuggerListener(DebuggerListener l) {
        _listenerList.add(DebuggerListener.class, l);
    }
    /**
    * イベントリスナーを解除します。
    * @param	l DebuggerListener
    */
    public void removeDebuggerListener(DebuggerListener l) {
        _listenerList.remove(DebuggerListener.class, l);
    }


    public String getRequestId() {
        return _requestId;
    }

    public void setBreakPoint(Flow f,Component c,boolean bBreak) {
        // A new BreakPoint is built on both paths, and the clear path passes it to
        // removeBreakInfo.
        BreakPoint bp = new BreakPoint(
                _home.getUserName(),f.getOwnerProject().getName(),f.getName(),c.getName());
        if(bBreak) {
            _map.put(c,bp);
        }
        else {
            _map.remove(c);
        }

        // The fields are copied to locals because stop and the monitor thread may set them to null
        // at any moment.
        String requestId = _requestId;
        FlowExecuter executer = _executer;
        // With no active run the map change alone is enough, because execute sends the whole map
        // with the next request.
        if( requestId!=null && executer!=null ) {
            try {
                if(bBreak)
                    executer.setBreakInfo(requestId, bp);
                else
                    executer.removeBreakInfo(requestId, bp);
            }
            catch( FlowClientException e) {
            }
        }
    }
    public boolean existsBreakPoint(Component c) {
        return _map.containsKey(c);
    }




    public void execute(FlowRequest request, boolean bSuspend, boolean bReserve) {
        if(getStatus()!=STATE_NONE) throw new IllegalStateException();

        request.setExecuteMode(5);

        // The executer is fetched for each run and kept until the run ends or stop is called.
        _executer = _home.getFlowExecuter();


        Iterator it = _map.values().iterator();
        while(it.hasNext()) {
            BreakPoint bp = (BreakPoint)it.next();
            request.addBreakInfo(bp);
        }

        // A reserved run is posted with postDebugRequest and starts as STATE_WAIT. Otherwise the
        // run is queued with post, which also receives the suspend-on-start flag. If posting
        // fails, the state returns to NONE and no monitor is started.
        if(bReserve) {
            setStatus(STATE_WAIT);

            try {
                _requestId = _executer.postDebugRequest(request);
            }
            catch( FlowClientException e) {
                setStatus(STATE_NONE);
                return;
            }
        }
        else {
            setStatus(STATE_QUEUE);

            try {
                _requestId = _executer.post(request,bSuspend);
            }
            catch( FlowClientException e) {
                setStatus(STATE_NONE);
                return;
            }
        }
        // 監視スレッド起動
        MonitorThread t = new MonitorThread(2);
        // Polls every 2 seconds until the run is suspended or finished.
        t.start();
    }


    public void stop() {
        // stop works in any state; the finally block resets the state and fields even if killFlow
        // fails.
        String requestId = _requestId;
        FlowExecuter executer = _executer;
        if( requestId==null || executer==null ) return;
        try {
            executer.killFlow(requestId,TIMEOUT);
        }
        catch( FlowClientException e) {
        }
        finally {
            setStatus(STATE_NONE);
            // Cleared directly, so listeners get a state event but no running-status event for
            // this reset.
            _runningStatus = null;
            _executer = null;
            _requestId = null;
        }
    }

    public void resume() {
        if(getStatus()!=STATE_SUSPEND) throw new IllegalStateException();

        final RunningStatusRequest request = createRequest( _requestId );

        // RUNNING must be set before the monitor starts, or its loop would stop at once on
        // STATE_SUSPEND. The resume call runs on its own thread because it may block for up to
        // TIMEOUT. The monitor starts once the resume call has returned.
        setStatus(STATE_RUNNING);

        Thread t = new Thread() {
            public void run() {
                try {
                    _executer.resume(request,TIMEOUT);
                }
                catch( FlowClientException e) {
                }
                // 監視スレッド起動(中断になるまで)
                MonitorThread mt = new MonitorThread(2);
                mt.start();
            }
        };
        t.start();

    }

    /**
     * suspend does not change the state itself; the monitor that is already running sees server
     * status 2 and moves to STATE_SUSPEND.
     */
    public void suspend() {
        FlowExecuter executer = _executer;
        String requestId = _requestId;

        if( executer==null || requestId==null ) return;

        RunningStatusRequest request = createRequest( requestId );
        try {
            executer.suspend(request,TIMEOUT);
        }
        catch( FlowClientException e) {
        }
        // ステータス変化は監視スレッドに任せる
    }


    /** ステップイン **/
    public void step() {
        doStep(STEP_IN);
    }
    /** ステップアウト **/
    public void stepOut() {
        doStep(STEP_OUT);
    }
    /** ステップオーバー **/
    public void stepOver() {
        doStep(STEP_OVER);
    }

    /**
     * Blocks the calling thread until the executer returns. A non-null result means the flow
     * stopped again, so the state goes back to SUSPEND; null means the run ended. If the call
     * fails, the state is already RUNNING and a new monitor takes over tracking.
     */
    private void doStep(int kind) {
        if(getStatus()!=STATE_SUSPEND) throw new IllegalStateException();

        RunningStatusRequest request = createRequest( _requestId );

        RunningStatus ret = null;
        try {
            // Set before the call, so listeners see the run as running while the step is in
            // flight.
            setStatus(STATE_RUNNING);

            switch(kind) {
            case STEP_IN:
                // When the next component is a Mapper2, the step also asks for a mapping dump
                // capped at MappingDumpPane's byte limit, and it waits sixty times longer.
                if(isDumpMapping()) {
                    request.setDumpMapping(true);
                    request.setDumpByteSize( MappingDumpPane.getLimitByteSize() );
                    ret = _executer.step(request,TIMEOUT*60);
                } else{
                    ret = _executer.step(request,TIMEOUT);
                }
                break;
            case STEP_OUT:
                ret = _executer.stepOut(request,TIMEOUT);
                break;
            case STEP_OVER:
                ret = _executer.stepOver(request,TIMEOUT);
                break;
            }

            if(ret!=null)
                ret.setStepNumber(kind);
            // Stored before the state change, so listeners reacting to STATE_SUSPEND already see
            // the new status.
            setRunningStatus(ret);

            if( ret!=null ) {
                setStatus(Debugger.STATE_SUSPEND);
            }
            else {
                setStatus(Debugger.STATE_NONE);
            }
        }
        catch( FlowClientException e) {
            // 監視スレッド起動
            MonitorThread mt = new MonitorThread(2);
            // After a failure the step's outcome is unknown, so the monitor polls the server until
            // the run suspends or ends.
            mt.start();
        }
        catch( ParseException e) {
            // 監視スレッド起動
            MonitorThread mt = new MonitorThread(2);
            mt.start();
        }
        catch( IOException e) {
            // 監視スレッド起動
            MonitorThread mt = new MonitorThread(2);
            mt.start();
        }


    }


    /**
     * Fetches the suspended run's status with stream return type 1 instead of the 2 set by
     * createRequest, stores it as the current running status and returns its stream. It returns
     * null when the run is over or the call fails.
     */
    public StreamDataObject getAllStream() {
        if(getStatus()!=STATE_SUSPEND) throw new IllegalStateException();

        RunningStatusRequest request = createRequest( _requestId );
        request.setStreamReturnType( 1 );

        try {
            RunningStatus ret = _executer.showRequest(request,TIMEOUT);
            setRunningStatus(ret);

            return ret==null?null:ret.getStream();

        }
        catch( FlowClientException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the status query used by every poll and command: no project variables, stream return
     * type 2, and the system variables from AppUtil except the HTTP ones.
     */
    private RunningStatusRequest createRequest(String requestId) {
        RunningStatusRequest request = new RunningStatusRequest( requestId );
        request.setReturnProjectVariables( false );

        request.setStreamReturnType( 2 );
        request.setReturnSystemVariables(true);
        NameDef[] vars = AppUtil.getSystemVariables();
        List list = new ArrayList();
        for(int i=0; i<vars.length; i++) {
            String name = vars[i].getName();
            // HTTPシステム変数は対象外
            if( !SystemVariables.isHttpVar(name) ) {
                 list.add(name);
            }
        }
        String[] names = new String[list.size()];
        list.toArray(names);
        request.setReturnSystemVariableNames( names );

        return request;
    }


    /**
     * Decides from the last running status whether the next component is a Mapper2. Before the
     * lookup, any suffix from the last '#' is cut off, so "Map1#2" becomes "Map1". A missing
     * status, project id, project or component gives false.
     */
    private boolean isDumpMapping() throws IOException, ParseException {
        if(_runningStatus==null) return false;

        RunningStatus rs = _runningStatus;
        if( rs.getProjectId() != null ) {
            String projectName = rs.getProjectId().getName();
            // This call may load the project from disk as a side effect.
            Project project = getProject(projectName);
            if( project==null) return false;

            Flow flow = project.getFlow( rs.getFlowName() );
            String nextName = rs.getNextComponentName();
            if( nextName!=null ) {
                int idx = nextName.lastIndexOf('#');
                if(idx!=-1) {
                    nextName = nextName.substring(0,idx);
                }
            }
            Component next = nextName==null ? null : (Component)flow.getObject( nextName );
            if( next != null ) {
                return "Mapper2".equals( next.getObjectName() );
            }
        }

        return false;
    }

    /**
     * Returns the open project, or else loads it from its file and registers it. When the home is
     * writable, the file is locked first; if the lock fails, a hint is shown and the project opens
     * read-only. IO and parse errors are shown to the user and then rethrown.
     */
    private Project getProject(String projectName) throws IOException, ParseException {
        ProjectManager pm = getHomeNode().getProjectManager();
        Project project = pm.getActiveProject( projectName );
        if(project==null) {
            try {
                String filepath = pm.getProjectFilePath( projectName );
                if( filepath==null ) return null;

                // プロジェクトをロードします。
                boolean bEditable = ! getHomeNode().isReadOnly();
                if( bEditable ) {
                    bEditable = getHomeNode().lockFile(filepath);
                    if( !bEditable )
                        Application.getInstance().getHintManager().showHint("fileLockFailed");
                }
                project = pm.loadProject(filepath);
                pm.addProject(project);
                if( !bEditable ) {
                    project.getContext().setReadOnly(true);
                }

            }
            catch( IOException ex ) {
                MessageDialog.showError(ex);
                throw ex;
            }
            catch( com.pelvonia.asteria.flowbuilder2.parser.ParseException ex ) {
                MessageDialog.showError(ex);
                throw ex;
            }
        }
        return project;
    }



    /**
     * Polls at a fixed interval until the state is SUSPEND, the run ends, or a stop or newer run
     * has replaced the request it was started for.
     */
    private class MonitorThread extends Thread {
       private long _interval;
       public MonitorThread(int seconds) {
           // Converts seconds to milliseconds, so 2 becomes 2000.
           _interval = seconds*1000;
       }
       /**
        * The state is checked before each poll, so a monitor started while already suspended exits
        * without polling.
        */
       public void run() {
           // 中断状態まで監視続行
           while( getStatus() != Debugger.STATE_SUSPEND ) {
               String requestId = _requestId;
               FlowExecuter executer = _executer;
               if( executer==null || requestId == null ) return;

               try {
                   RunningStatusRequest request = createRequest(requestId);
                   RunningStatus status = executer.showRequest(request,1);
                   // A stop or a newer run changed the fields during the call, so this result is
                   // stale and the thread quits.
                   if( _executer != executer || !requestId.equals(_requestId) ) return;
                   if( status != null && status.getRequestId()!=null ) {
                       // The server may report a different id for the request, and later calls use
                       // that id.
                       _requestId = status.getRequestId();
                   }
                   // 完了状態の場合
                   if( status == null ) {
                       // A null status means the request is gone. Clearing _executer here also
                       // makes queued Setters for any other state do nothing.
                       _executer = null;
                       SwingUtilities.invokeLater( new Setter(Debugger.STATE_NONE, null) );
                       return;
                   }
                   // 待機中の場合
                   if( status.status() == 4 ) {
                       // Server status 4 becomes STATE_WAIT and polling continues; other codes
                       // apart from 2 leave the state unchanged.
                       SwingUtilities.invokeLater( new Setter(Debugger.STATE_WAIT, status) );
                   }
                   else
                   // 中断状態ならメインスレッドに仕事を任せる
                   if( status.status() == 2 ) {
                       // Server status 2 becomes STATE_SUSPEND and ends this thread, since a
                       // suspended run is driven by the UI calls.
                       SwingUtilities.invokeLater( new Setter(Debugger.STATE_SUSPEND, status) );
                       return;
                   }
               }
               catch( FlowClientException e) {
               }
               // A failed poll is skipped and tried again after the interval.
               try { Thread.sleep(_interval); } catch(InterruptedException e) {}
           }
       }
    }

    /**
     * Applies a state and running status on the Swing event thread, so listeners are notified
     * there.
     */
    private class Setter implements Runnable {

        private int state;
        private RunningStatus runningStatus;

        public Setter(int state, RunningStatus runningStatus) {
            this.state = state;
            this.runningStatus = runningStatus;
        }

        public void run() {
            // Drops updates that arrive after stop or completion has cleared the executer, except
            // the final NONE.
            if( _executer==null && state!=Debugger.STATE_NONE ) return;
            setStatus(state);
            setRunningStatus( runningStatus );
        }
    }

}
