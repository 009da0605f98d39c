/*
 * Runs one flow instance by walking its component graph from the start component, or from a
 * checkpoint component on a rerun, until an end component, a cancel or an unhandled error finishes
 * it. execute wraps doExecute with setup, logging and final termination, while doExecute drives
 * the loop and relies on the shared ExecuteList to pick each next component. Failures go through
 * exception, which finds a handler flow or built-in handler by the exception's state. end or abort
 * then settle the transaction, end and terminate every executed component and, for checkpoint
 * flows, record the run status. An instance can run only once.
 */
package com.pelvonia.asteria.flowengine2.execute;

import com.pelvonia.asteria.connection.Connection;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.flowengine2.checkpoint.CheckPointComponent;
import com.pelvonia.asteria.flowengine2.checkpoint.CheckPointStartComponent;
import com.pelvonia.asteria.flowengine2.checkpoint.data.CheckPointData;
import com.pelvonia.asteria.flowengine2.execute.handler.ExceptionHandler;
import com.pelvonia.asteria.flowengine2.execute.handler.ExceptionHandlerManager;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.flow.ComponentExit;
import com.pelvonia.asteria.flowengine2.flow.Flow;
import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.parallel.LoopParallelComponent;
import com.pelvonia.asteria.flowlibrary2.DeveloperException;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.control.BranchEndComponent;
import com.pelvonia.asteria.flowlibrary2.component.control.BreakComponent;
import com.pelvonia.asteria.flowlibrary2.component.control.EndComponent;
import com.pelvonia.asteria.flowlibrary2.component.control.EndResponseComponent;
import com.pelvonia.asteria.flowlibrary2.component.control.ExceptionFlowComponent;
import com.pelvonia.asteria.flowlibrary2.component.control.InlineSubFlowAbortException;
import com.pelvonia.asteria.flowlibrary2.component.control.StartComponent;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.flowlibrary2.property.PropertyType;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataNULL;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamType;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.FbLogFileDeleter;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.StreamDataStrategyFB;
import com.pelvonia.asteria.value.Mapable;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class FlowExecuter {
    /**
     * Project name that, in an exception property, selects a built-in ExceptionHandler instead of
     * a flow looked up in a project.
     */
    private static final String HANDLER_PROJECT_NAME = "@$@system@$@";

    /**
     * Set by the first execute call; a second call on the same instance throws
     * IllegalStateException, so each run needs a new executer.
     */
    private boolean _bExecute = false;
    protected Flow _flow;
    /**
     * Shared by doExecute, exception, end and abort: it records executed components in order for
     * endFlow and term, and holds the loop, wait, parallel and end stacks that choose the next
     * component.
     */
    protected ExecuteList _execList = null;
	/**
	 * Counts every pass of the doExecute loop, so a component revisited through a loop is counted
	 * again.
	 */
	private long _executedComponentCount = 0;

    /**
     * Placeholder exception flow component for built-in handlers: it is built with no flow, and
     * exception runs its handler directly instead of executing it through the context.
     */
    static protected class DummyExceptionFlowComponent extends ExceptionFlowComponent {
        private ExceptionHandler _handler = null;
       
        public DummyExceptionFlowComponent(String componentName, String handlerName) {
            super(null, componentName);
            // The handler is resolved once, by name, when the placeholder is created;
            // getExceptionFlow only creates one after isSupported accepted the name.
            _handler = ExceptionHandlerManager.getInstance().getHandler(handlerName);
        }

        public ExceptionHandler getHandler() {
            return _handler;
        }
    }

    public FlowExecuter(Flow flow) {
        _flow = flow;
        _execList = new ExecuteList(flow);
    }

    protected void startMessage(ExecuteContext context) {
        // On a rerun the checkpoint status being resumed is logged with the start message;
        // otherwise an empty string is passed.
        context.info(1, _flow.getFullName(), (context.isReRunContext() ? context.getCheckPointStatus() : ""));
    }

    protected void endMessage(ExecuteContext context, String time) {
        context.info(2, _flow.getFullName(), time);
    }

    protected boolean isFirst(Component c) {
        return _execList.isFirst(c);
    }

    protected boolean isCheckPointFlow() {
        return _flow.isCheckPointFlow();
    }

    protected Component getFirstExecuteComponent() {
        return _flow.getStartComponent();
    }

    /**
     * Hands the caller's stream and parameters to the flow's start component. Transaction mode is
     * only ever switched on here, never off, so a context already in transaction mode keeps it
     * even if the start component does not ask for one.
     */
    protected void setupStartComponent(ExecuteContext context,
            StreamDataObject stream, Mapable param) {
        StartComponent start = _flow.getStartComponent();
        start.setInitialStream(stream);

        if (!context.isTransaction() && start.isTransaction()) {
            context.setTransaction(true);
        }
        start.setArgument(param);
    }

    /**
     * Empty hook, called once just before context.init when the context is not yet initialized;
     * subclasses may override it to set up variables on the context.
     */
    protected void setupExternalVariables(ExecuteContext context) {
    }

    /**
     * Errors from doExecute are logged and converted into an aborted result by abort. The finally
     * block terminates the request, logs the elapsed time and stores the finish time in the flow
     * metrics, whatever the outcome.
     */
    public ExecuteResult execute(ExecuteContext context,
            StreamDataObject stream, Mapable param) {

        if (_bExecute)
            throw new IllegalStateException();
        _bExecute = true;

        long startTime = System.currentTimeMillis();
        context.setStartTime(startTime);

        ExecuteResult ret = null;
        try {
            setupStartComponent(context, stream, param);

            // Only an uninitialized context is bound to this flow and initialized; an already
            // initialized one keeps its existing setup.
            if (!context.isInitialized()) {
                context.setFlow(_flow);
                setupExternalVariables(context);
                context.init();
            }

            // Reruns also apply this flow's external variable and log settings to the context.
            if (context.isReRunContext()) {
            	context.flowExternalVariablesSetting(_flow);
            	context.flowLogSetting(_flow);
            }


            startMessage(context);
            try {
                ret = doExecute(context);

            } catch (RerunExecuteException e) {
                context.error(e.getCode(), e.getStatus());
                ret = abort(context, e);
            } catch (ExecuteException e) {
                context.error(e.getMessage());
                ret = abort(context, e);
            } catch (Exception e) {
                // Only runtime exceptions get a printed stack trace; checked exceptions are
                // reported through context.error, both by message and as the exception itself.
                if(e instanceof RuntimeException) {
                    e.printStackTrace();
                }
                context.error(e.getMessage());
                context.error(e);
                ret = abort(context, e);

            } catch (Throwable e) {
                // Errors and other non-Exception throwables are wrapped in an ExecuteException
                // because abort takes an Exception.
                e.printStackTrace();
                context.error(e);
                ret = abort(context, new ExecuteException(e));
            }
            return ret;
        } finally {
            termRequest(context, ret);
            long finishedAt = System.currentTimeMillis();
            // Elapsed milliseconds as a string; a run started at 1000 and finished at 1250 gives
            // "250", logged by endMessage and, with debug on, by message 901.
            String totalExecuteTime = Long.toString(finishedAt-startTime);
            endMessage(context, totalExecuteTime);
            context.getFlowMetrics().setFinishedAt(finishedAt);
            if (context.isDebugEnabled()) {
                context.debug(901, totalExecuteTime);
            }
        }
    }

    /**
     * Chooses the mode for context.term: 1 for a successful run in transaction mode whose result
     * keeps the connection, 2 for any other status 0 result, and 3 when there is no result or its
     * status is not 0, as after abort with status 1.
     */
    protected void termRequest(ExecuteContext context, ExecuteResult ret) {
        int mode = 3;
        if (ret!=null&&ret.status() == 0) {
            if (context.isTransaction() && ret.isKeepConnection()) {
                mode = 1;
            } else {
                mode = 2;
            }
        }

        try {
            context.term(mode);
        } catch (Throwable e) {
            context.error(e);
            ret.addException(new ExecuteException(e));
        }
    }

    /**
     * Hook; when it returns false, a rerun starts at getFirstExecuteComponent instead of at the
     * checkpoint component.
     */
    protected boolean needToChangeRerunFirstComponent() {
        return true;
    }
    
    protected long getExecutedComponentCount() {
    	return _executedComponentCount;
    }

    /**
     * Main loop: each pass runs component c, records it in the execute list, commits when not in
     * transaction mode, then follows the exit chosen by c's state to the next component. The loop
     * is left only by returning a result from end or exception, or by throwing. The finally block
     * deletes the collected file-based stream logs except the result's stream.
     */
    private ExecuteResult doExecute(ExecuteContext context)
            throws ExecuteException {

        // Earlier component whose stream is cleared once the next component finishes with ret
        // true; set only when a component's exit has a single link.
        Component clearStreamTarget = null;
        Component c = null;
        // True when c is re-entered from the loop stack rather than reached through a link; passed
        // to execute and executeLoop, and reset after each normal step.
        boolean isLoopBack = false;
        ExecuteResult result = null;

        // A rerun resumes at the checkpoint component matching the stored checkpoint status; each
        // automatic retry first raises the retry count, which term later compares with the
        // maximum.
        if (context.isReRunContext() && needToChangeRerunFirstComponent()) {
            if(context.isAutoRetry()){
                context.setRetryCount(context.getRetryCount()+1);
            }
            c = _flow.getCheckPointComponent(context.getCheckPointStatus());
            // An unknown checkpoint status cannot be resumed, so the rerun fails with error 2185
            // and execute aborts it.
            if (c == null)
                throw new RerunExecuteException(2185, context
                        .getCheckPointStatus());

            // The saved work stream is fed back in: a checkpoint start component gets it as its
            // initial stream, with StreamDataNULL when none was saved, and any other checkpoint
            // component gets it as its checkpoint stream.
            if (c instanceof CheckPointStartComponent) {
                if (context.getWorkInfo().getStream() == null) {
                    ((StartComponent) c).setInitialStream(StreamDataNULL.INSTANCE);
                } else {
                    ((StartComponent) c).setInitialStream(context.getWorkInfo().getStream());
                }
            }else{
                ((CheckPointComponent) c).setCheckPointStream(context.getWorkInfo().getStream());
            }
            ((CheckPointComponent) c).setSkipStore();
        } else {
            c = getFirstExecuteComponent();
        }

        // Set when the next pass must resume a loop through executeLoop instead of a plain
        // execute.
        boolean bLoop = false;
        // Collects components whose file-based stream logs are deleted in the finally block.
        FbLogFileDeleter fbFileDeleter = new FbLogFileDeleter();
        try {
            while (true){
                if (c == null)
                    throw new IllegalStateException();

                incrementExecutedComponentCount();
                // Suspension and cancellation are checked before every component, so a cancel
                // takes effect at the next step.
                suspendIfExecuteContextIsSuspended(context, c);

                if(context.isCanceled()) {
                    // Cancelling before any component is current first initializes the context
                    // with c, only logging an init failure, before throwing.
                    if (context.getCurrentComponent() == null) {
                        // Initializing is needed
                        try {
                            context.init(c);
                        } catch (FlowException e) {
                            context.error(e);
                        }
                    }
                    throw new CancelExecuteException(context.getCurrentComponent());
                }

                boolean bExecute = false, ret = false;
                String state = null;

                try {
                    // Preparation and context and list initialization happen only on a component's
                    // first visit; macros and the exception string are reset on every visit.
                    boolean bFirst = isFirst(c);

                    if (bFirst)
                        c.prepare(context);

                    c.resetMacro();

                    if (bFirst) {
                        context.init(c);
                        _execList.init(c);
                    }
                    c.clearExceptionString();
                    // A checkpoint component reached inside a loop is developer error 2181.
                    if (c instanceof CheckPointComponent && _execList.inLoop()) {
                        throw new DeveloperException(2181);
                    }

                    if (bLoop) {
                        bLoop = false;
                        // executeLoop codes: 0 lets the loop component continue with ret true, 1
                        // means it needs another pass (ret false, so it is pushed back on the loop
                        // stack below), and 2 means the loop is finished; any other value is
                        // developer error 4005.
                        int loopRet = context.executeLoop(c, isLoopBack);
                        switch (loopRet) {
                        case 0:
                            ret = true;
                            break;
                        case 1:
                            ret = false;
                            break;
                        case 2:
                            // A finished inner loop hands control back to the enclosing loop on
                            // the stack; otherwise the run ends at the recorded end component, or
                            // a loop parallel component recorded there continues as a normal step
                            // with ret true.
                            if (_execList.inLoop()) {
                                c = _execList.popLoop();
                                bLoop = true;
                                isLoopBack = true;
                                continue;
                            }
                            Component endComponent = _execList.getEndComponent();
                            if (endComponent instanceof EndComponent) {
                                result = end(context, (EndComponent) endComponent);
                                return result;
                            }else{
                            	if (endComponent instanceof LoopParallelComponent) {
                            		c = (LoopParallelComponent)endComponent;
                            		ret = true;
                            	}else{
                            		throw new DeveloperException(
                    						4005,
                    						endComponent.toString());
                            	}
                            }
                            break;
                        default:
                            throw new DeveloperException(
                                    4005,
                                    Integer.toString(loopRet));
                        }
                    } else {
                        // As with loop code 1, ret false from execute means c has further
                        // iterations and is pushed on the loop stack.
                        ret = context.execute(c, isLoopBack);
                    }
                    state = c.getState();

                    _execList.add(c);

                    if (!ret) {
                        // The second argument tells pushLoop whether a loop parallel component
                        // lies ahead of c along default exits.
                        _execList.pushLoop(c, existParallelSubFlowComponent(c));
                    }
                    bExecute = true;

                } catch (RequestEndException e) {
                    // Ending the request early still commits first when not in transaction mode; a
                    // failing commit aborts instead of ending.
                    if (!context.isTransaction()) {
						try {
							context.commitTransaction();
						} catch (FlowException e2) {
							result = abort(context, e2);
							return result;
						}
                    }
                    EndComponent ec = e.getEndComponent(); 
                    result = end(context, ec);
                    return result;
                } catch (RequestKilledException e) {
                    throw new CancelExecuteException(e.getLastExecuteComponent());
                } catch (FlowException e) {
                    _execList.add(c);
                    ExecuteResult er = exception(context, e, c);
                    // status 5: the exception flow returned to this flow
                    if (er.status() != 5) {
                        result = er;
                        return result;
                    }
                    state = er.getExceptionReturnState();
                }

                // Outside transaction mode each component's work is committed as soon as it
                // succeeds; a commit failure is handled like an exception from the component
                // itself.
                if (bExecute && !context.isTransaction()) {
                    try {
                        context.commitTransaction();
                    } catch (FlowException e) {
                        ExecuteResult er = exception(context, e, c);
                        if (er.status() != 5) {
                            result = er;
                            return result;
                        }
                        state = er.getExceptionReturnState();
                    }
                }

                // The earlier component's stream is cleared only after this step succeeded with
                // ret true; the target is dropped either way.
                if (ret && clearStreamTarget != null) {
                    clearStreamTarget.clearStream();
                }
                clearStreamTarget = null;

                boolean end;
                if(c.isEndComponent()) {
                    end = true;

                    if (end) {
                        EndComponent ec = (EndComponent)c;
                        // A break ends the flow at once, regardless of waiting branches or loops.
                        // A BreakComponent that does not produce the output itself takes the final
                        // stream of the matching EndResponseComponent from the execute list.
                        if(ec.isBreak()) {
                            if(ec instanceof BreakComponent) {
                                BreakComponent bc = (BreakComponent)ec;
                                if(!bc.isOutputByThis()) {
                                    EndComponent endresponse = _execList.getEndComponent(ec);
                                    if(endresponse!=null&&endresponse instanceof EndResponseComponent) {
                                        bc.setOtherFinalStream(endresponse.getFinalStream());
                                    }
                                }
                            }
                            result = end(context, ec);
                            return result;
                        }
                        // A non-break end inside a branch lets the next waiting component run, and
                        // inside a loop returns to the loop head; only when neither is pending
                        // does the flow end, at the end component the execute list picks for ec.
                        if (_execList.inWait()) {
                            _execList.pushEnd(c);
                            c = _execList.popNext();
                            continue;
                        } else if (_execList.inLoop()) {
                            _execList.pushEnd(c);
                            c = _execList.popLoop();
                            bLoop = true;
                            isLoopBack = true;
                            continue;
                        } else {
                            result = end(context, _execList.getEndComponent(ec));
                            return result;
                        }
                    }
                } else if(c.isLoopParallelComponent()) {
                    // A loop parallel component still inside a loop returns to the loop head;
                    // otherwise endLoopParallel finishes it, and a FlowException there is handled
                    // with an empty stream like any component exception.
                    if(_execList.inLoop()) {
                            _execList.pushEnd(c);
                            c = _execList.popLoop();
                            bLoop = true;
                            isLoopBack = true;
                            continue;
                    }
        			try {
        				c.endLoopParallel(context);
                    } catch (RequestKilledException e) {
                        throw new CancelExecuteException(e.getLastExecuteComponent());
        			} catch (FlowException ex) {
                        ex.setStream(new StreamDataNULL());
                        ExecuteResult er = exception(context, ex, c);
                        if (er.status() != 5) {
                            result = er;
                            return result;
                        }
                        state = er.getExceptionReturnState();
        			}
                }

                // The state comes from the component or from a handler's return; a missing exit is
                // developer error 4002 and an unavailable one 4001.
                ComponentExit exit = c.getComponentExit(state);
                if (exit == null){
                    throw new DeveloperException(4002);
                }

                if(!exit.isAvailable()) {
                    throw new DeveloperException(4001);
                }

                // Several links on the exit run as parallel branches
                if (ExecuteHelper.getLinkCount(exit) > 1) {
                    // Only a single-link exit after a successful step makes c the clear target;
                    // with several links its stream is left as is.
                    _execList.pushParallel(exit);
                } else {
                    if (ret)
                        clearStreamTarget = c;
                }

                fbFileDeleter.addForDelete(c, this, context.useFileBasedStreams());

                // After padStreamDataNULL fills the exit, the next component is taken from the
                // first link of its default connector; an exit with no links is error 3004 with
                // c's name.
                ExecuteHelper.padStreamDataNULL(exit);

                if(exit.getDefaultConnector().getLinkCount()==0) {
                    throw new ExecuteException(3004, c.getName());
                } else {
                    c = exit.getDefaultConnector().getLink(0)
                            .getExitConnector().getOwnerComponent();
                }

                // A component still missing input streams, other than a BranchEndComponent, goes
                // on the wait stack and pushWait returns the component to run instead; nothing is
                // cleared across that switch.
                if (!c.getComponentEntrance().isAllStreamSet()
                        && !(c instanceof BranchEndComponent)) {
                    c = _execList.pushWait(c);
                    clearStreamTarget = null;
                }
                isLoopBack = false;
            }
        } finally {
            // The last clear target is handed to the deleter too, but the result's stream is
            // excluded so the caller can still read it.
            if (clearStreamTarget != null) {
                fbFileDeleter.addForDelete(clearStreamTarget, this, context.useFileBasedStreams());
            }

            if (result != null ) {
                fbFileDeleter.excludeFromDelete(result.getStream());
            }
            fbFileDeleter.doDelete();
        }
    }

    private void incrementExecutedComponentCount() {
		_executedComponentCount++;
    }

    /**
     * Walks forward from c's current exit, following the first link of each default exit, and
     * returns true on reaching a loop parallel component before an end component, a null component
     * or a component without a default exit.
     */
    private boolean existParallelSubFlowComponent(Component c) {
	    String state = c.getState();
	    ComponentExit exit = c.getComponentExit(state);
	    if (exit != null) {
	        Component nextComponent;
	        for(nextComponent = exit.getDefaultConnector().getLink(0).getExitConnector().getOwnerComponent();
	            nextComponent != null && !nextComponent.isEndComponent();
	            nextComponent = exit.getDefaultConnector().getLink(0).getExitConnector().getOwnerComponent()) {
        	        if (nextComponent.isLoopParallelComponent()) {
        	            return true;
        	        }
	            exit = nextComponent.getComponentExit("default");
	            if (exit == null) {
	                return false;
	            }
        }
	    }
	    return false;
	}

	// 実行を一時停止すべきか判断
    protected void suspendIfExecuteContextIsSuspended(ExecuteContext context, Component c){
        context.checkSuspend(c);
        if(context.isSuspended()) {
            context.suspend();
        }
    }

    /**
     * Variant used by exception: the failing exception is passed to checkSuspend along with the
     * component.
     */
    protected void suspendIfExecuteContextIsSuspended(ExecuteContext context, FlowException e, Component c){
        context.checkSuspend(e, c);
        if(context.isSuspended()) {
            context.suspend();
        }
    }

    /**
     * Builds a result ending at endComponent. In transaction mode the end component decides
     * whether to commit or roll back; a commit failure becomes abort, while a rollback failure
     * only sets status 1 and still finishes. All executed components are then ended without the
     * abort flag and terminated.
     */
    protected ExecuteResult end(ExecuteContext context, EndComponent endComponent) {
        ExecuteResult er = new ExecuteResult(_flow);
        er.setEndComponent(endComponent);

        // Suspension is checked with no component before the transaction is settled.
        suspendIfExecuteContextIsSuspended(context, null);

        if (context.isTransaction() && endComponent.isCommitTransaction()) {
            try {
                context.commitTransaction();
            } catch (FlowException e) {
                return abort(context, e);
            }
        } else if (context.isTransaction() && endComponent.isRollbackTransaction()) {
             try {
                context.rollbackTransaction();
            } catch (FlowException e) {
                er.setStatus(1);
                er.addException(e);
            }
        }

        List<Component> list = _execList.executeComponents();
        endFlow(context, list, false);
        term(context, er, list);

        return er;
    }

    /**
     * Produces a status 1 result holding e, rolls back, then ends executed components with the
     * abort flag and terminates them. Error 2001 with the flow name is logged except for
     * InlineSubFlowAbortException.
     */
    protected ExecuteResult abort(ExecuteContext context, Exception e) {
        ExecuteResult er = new ExecuteResult(_flow);
        er.setStatus(1);
        er.addException(e);

        List<Component> list = _execList.executeComponents();

        try {
            context.rollbackTransaction();
        } catch (FlowException e2) {
            er.addException(e2);
        }
        endFlow(context, list, true);
        term(context, er, _execList.executeComponents());

        if (!(e instanceof InlineSubFlowAbortException)) {
            context.error(2001, _flow.getFullName());
        }
        return er;
    }

    protected void endFlow(ExecuteContext context, List<Component> list, boolean abort) {
        for (int i = 0; i < list.size(); i++) {
            Component c;
            c = list.get(i);
            context.endFlow(c, abort);
        }
    }

    /**
     * Terminates the result, then, unless it keeps the connection, each connection of the context,
     * then each executed component. Stream or connection failures are logged as 2004 and added to
     * the result, setting status 1 only when it was still 0.
     */
    private void term(ExecuteContext context, ExecuteResult er, List<Component> list) {
        try {
            er.term();
        } catch (StreamException e) {
            e.setComponent(context.getCurrentComponent());
            context.error(2004, e);
            context.debugInfo(e);
            if (er.status() == 0) {
                er.setStatus(1);
            }
            er.addException(e);
        }
        if (!er.isKeepConnection()) {
            Iterator<ConnectionTransaction> it = context.connections();
            while (it.hasNext()) {
                Connection con = it.next().getConnection();
                try {
                    context.term(con);
                } catch (FlowException e) {
                    e.setComponent(context.getCurrentComponent());
                    context.error(2004, e);
                    context.debugInfo(e);
                    if (er.status() == 0) {
                        er.setStatus(1);
                    }
                    er.addException(e);
                }
            }
        }

        for (int i = 0; i < list.size(); i++) {
            Component c;
            c = list.get(i);
            context.term(c);
        }

		// The date is the work's checkpoint start, or the run's start time when none is stored,
		// and needNextRetryUpdate is set for automatic retries or when no start was stored. Status
		// is success with no exceptions, else error, or waiting while retries remain: with a
		// maximum of 3, count 1 gives waiting with the configured interval, while count 3 stays
		// error and logs 2188 on an automatic retry rerun.
		if (isCheckPointFlow()) {
			try {
				Date date = context.getWorkInfo().getCheckPointStart();
				boolean needNextRetryUpdate = false;
				if(context.isAutoRetry() || date == null) {
					needNextRetryUpdate = true;
				}

				if(date == null){
					date = new Date(context.getStartTime());
				}
				String status = er.getExceptionCount() == 0 ? "success" : "error";
				boolean isRetry = context.isReRunContext();
				int retryCount = context.getRetryCount();
				// -1 means no next retry is scheduled.
				int nextRetryInterval = -1;
				if(status == "error"){
					int maxRetryCount = context.getMaxRetryCount();
					int retryInterval = context.getRetryInterval();
					if(retryCount >= maxRetryCount){
						if(isRetry && context.isAutoRetry()) {
							context.error(2188, context.getWorkInfo().getRequestId());
						}
					}else{
						nextRetryInterval = retryInterval;
						status = "waiting";
					}
				}
				if(status.equals("success")){
				    // On success with the file-based stream strategy, the result stream's
				    // checkpoint file is written with a null argument.
				    if(er.getStream().getStrategy() instanceof StreamDataStrategyFB){
				        er.getStream().writeCheckpointFile(null);
				    }
				}
				context.getCheckPointManager().updateStatus(CheckPointData.formatDate(date), context.getWorkInfo().getRequestId(), status, isRetry, retryCount, nextRetryInterval, needNextRetryUpdate);

			} catch (ConnectionException e) {
                // Failures while updating the status are only logged as 2182 and leave the result
                // unchanged.
                context.error(2182, e);
			} catch (SQLException e) {
                context.error(2182, e);
			} catch (IOException e) {
                context.error(2182, e);
			} catch (StreamException e) {
                context.error(2182, e);
			}
		}
    }

    /**
     * Handles a FlowException raised at c: records it on c and the context, rolls back outside
     * transaction mode, looks up a handler and runs it. Returns status 5 when the handler returns
     * to this flow with a state; otherwise the flow ends or aborts, and doExecute continues only
     * on status 5.
     */
    protected ExecuteResult exception(ExecuteContext context,
            FlowException e, Component c) throws ExecuteException {

        // The component the exception already named is kept before the exception is re-pointed at
        // c; if it was an EndComponent, its transaction setting is copied onto the handler's end
        // component.
        Component endComp = (e.getComponent()!=null?e.getComponent():null);
        e.setComponent(c);
        c.setExceptionParam(e);
        c.setLastException(e);
        context.setException(e);

        // A rollback failure here is ignored.
        if (!context.isTransaction()) {
            try {
                context.rollbackTransaction();
            } catch (FlowException e1) {

            }
        }

        ExecuteResult er = null;
        ExceptionFlowComponent efc = getExceptionFlow(c, e, context);

        // Without a handler the error is logged here, except for InlineSubFlowAbortException, and
        // the flow aborts after the suspend and cancel checks.
        if (efc==null&&!(e instanceof InlineSubFlowAbortException)) {
            context.error(e.getMessage());
            context.debugInfo(e);
            context.debug(81);
        }

        suspendIfExecuteContextIsSuspended(context, e, c);

		if(context.isCanceled()) {
			throw new CancelExecuteException(context.getCurrentComponent());
		}

        if (efc == null) {
            return abort(context, e);
        }

        if (efc instanceof DummyExceptionFlowComponent) {
            ExceptionHandler handler = ((DummyExceptionFlowComponent)efc).getHandler();
            try {
                er = new ExecuteResult(_flow);
                EndComponent endComponent = handler.execute(context, e, c);

                if (endComp!=null&&endComp instanceof EndComponent) {
                    endComponent.setTransactionProperty(
							((EndComponent)endComp).getTransactionPropertyValue());
                }
                er.setEndComponent(endComponent);
            } catch (FlowException e2) {
                e2.setComponent(c);
                context.error(e2.getMessage());
                return abort(context, e2);
            }
        } else {
            try {
                // The handler flow reads the exception's stream, or c's default input stream when
                // the exception carries none.
                StreamDataObject is = e.getStream();
                if (is == null) {
                    is = c.getComponentEntrance().getDefaultConnector().getStream(true, false);
                }
                efc.setInputStream(is);

                context.execute(efc, false);

                _execList.add(efc);

                er = efc.getExecuteResult();
                if (!context.isTransaction())
                    context.commitTransaction();
            } catch (FlowException e2) {
                e2.setComponent(c);
                context.error(e2.getMessage());
                return abort(context, e2);
            }
        }

        // An exception return routes the handler's stream into c's exit for the returned state,
        // which must exist (3007) and accept the stream type (3006), and sets the return value as
        // c's exception string.
        if (er.isExceptionReturn()) {
            er.setStatus(5);
            ComponentExit exit = c.getComponentExit(er.getExceptionReturnState());
            if (exit == null) {
                throw new ExecuteException(3007
                        , efc.getFlow().getFullName(), er.getExceptionReturnState());
            }
            if (!exit.getDefaultConnector().isAccept(er.getStream().getType())){
                throw new ExecuteException(3006,
                        efc.getFlow().getFullName(),
                        StreamType.toString(er.getStream().getType()));
            }

            exit.getDefaultConnector().setStream(er.getStream());
            c.setExceptionString(er.getReturnValue());
        }

        EndComponent ec;
        // Status 0 ends the flow at the handler's end component; 5 goes back to doExecute; any
        // other status is an IllegalStateException.
        switch (er.status()) {
        case 0:
            ec = er.getEndComponent();
            return end(context, ec);
        case 5:
            return er;
        }
        throw new IllegalStateException();
    }

    /**
     * Lookup order: first an exception property whose state equals the exception's state, in
     * property order, then the property with state 0 (the last one if several), then the flow-wide
     * property under the name #FlowDefault. Component properties marked null are skipped, and null
     * means no handler.
     */
    protected ExceptionFlowComponent getExceptionFlow(Component c,
            FlowException e, ExecuteContext context) throws ExecuteException {

        ExceptionProperty defaultProp = null;
        for (int i = 0; i < c.getPropertyCount(); ++i) {
            Property prop = c.getProperty(i);
            if (prop.getType() == PropertyType.EXCEPTION) {
                ExceptionProperty exProp = (ExceptionProperty) prop;
                if (exProp.getState() == 0) {
                    defaultProp = exProp;
                }
                if (exProp.getState() == e.getState()&&!exProp.isNull()) {
                    ExceptionFlowComponent efc = getExceptionFlow(exProp, context, c.getName());
                    if (efc != null)
                        return efc;
                }
            }
        }

        if (defaultProp!=null && !defaultProp.isNull()) {
            ExceptionFlowComponent efc = getExceptionFlow(defaultProp, context, c.getName());
            if(efc != null)
                return efc;
        }

        if (_flow.getExceptionProperty() != null) {
            ExceptionFlowComponent efc = getExceptionFlow(_flow.getExceptionProperty(), context, "#FlowDefault");
            if(efc != null)
                return efc;
        }
        return null;
    }

    /**
     * Resolves one property to a component and caches it on the property so later exceptions reuse
     * it; a cached component that canExecute is re-initialized in the execute list.
     */
    private ExceptionFlowComponent getExceptionFlow(ExceptionProperty exProp,
            ExecuteContext context, String name) throws ExecuteException {

        if (exProp.getExceptionFlowComponent() != null) {
            ExceptionFlowComponent exc = exProp.getExceptionFlowComponent();
            if (exc.canExecute()) {
                _execList.initExceptionFlowComponent(exc);
            }
            return exc;
        }

        String userName = _flow.getOwnerProject().getOwnerName();
        String projectName = exProp.getProjectName();
        // Without a project name the flow's own project is used; the owner name always comes from
        // the flow's project.
        if (projectName == null) {
            projectName = _flow.getOwnerProject().getName();
        }
        String flowName = exProp.getFlowName();

        // A supported built-in handler name under the system project yields a
        // DummyExceptionFlowComponent; an unsupported name falls through to the normal project
        // lookup.
        if (HANDLER_PROJECT_NAME.equals(projectName)) {
            ExceptionHandlerManager ehm = ExceptionHandlerManager.getInstance();
            if (ehm.isSupported(flowName)) {
                DummyExceptionFlowComponent dummy =
                    new DummyExceptionFlowComponent(name, flowName);
                dummy.setOwnerFlow(_flow);
                exProp.setExceptionFlowComponent(dummy);
                return dummy;
            }
        }

        ProjectId id = new ProjectId(userName, projectName);
        Project project = context.getProject(id);
        if (project != null) {
            Flow flow = project.getFlow(flowName);
            if (flow != null) {
                // Calling a flow already running in this context is error 2005.
                if (context.isRecursiveFlowCall(flow))
                    throw new ExecuteException(2005, flow.getFullName());

                ExceptionFlowComponent efc = new ExceptionFlowComponent(flow, name);
                efc.setOwnerFlow(_flow);
                exProp.setExceptionFlowComponent(efc);

                // A new component is initialized in the context and the execute list before use;
                // an init failure becomes an IllegalStateException.
                try {
                    context.init(efc);
                    _execList.init(efc);
                } catch (FlowException e2) {
                    throw new IllegalStateException();
                }
                return efc;
            }
        }
        // An unresolvable project or flow logs warning 1002 and returns null, so the caller tries
        // its next fallback.
        context.warn(1002, userName, projectName, flowName);

        return null;
    }
}
