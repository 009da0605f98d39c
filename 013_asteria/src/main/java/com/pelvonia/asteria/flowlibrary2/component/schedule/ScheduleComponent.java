/*
 * Registers a chosen sub-Flow with the scheduler and leaves when and how often it runs to
 * subclasses. execute resolves the project and Flow names and gets the timing from the subclass's
 * getScheduleInfo. It then builds a FlowRequest from the project owner's name, the input stream,
 * the default session lifetime, the execution mode, and any arguments or session. Both go to post
 * in ScheduleComponentBase; the returned ID is written into the ScheduleID property before
 * passStream is called.
 */
package com.pelvonia.asteria.flowlibrary2.component.schedule;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.aac.AACUtil;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.interfaces.FlowRequest;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;
import com.pelvonia.asteria.flowlibrary2.property.SimpleCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.property.SubFlowProperty;
import com.pelvonia.asteria.schedule.ScheduleInfo;
import com.pelvonia.asteria.value.VariableList;

public abstract class ScheduleComponent extends ScheduleComponentBase {

	/*
	 * Error
	 */
	private static final String ERROR_POST = "1";
	/**
	 * ERROR_FLOW is raised when no Flow name is set; ERROR_POST is raised when registering with
	 * the scheduler fails.
	 */
	private static final String ERROR_FLOW = "2";

	/*
	 * Execution mode type
	 */
	private static final String PROP_MODE_INHERIT = "inherit";
	private static final String PROP_MODE_NORMAL = "normal";
	private static final String PROP_MODE_DEBUG = "debug";
	private static final String PROP_MODE_PROFILE = "profile";
	private static final String PROP_MODE_HIGH = "high";

	/*
	 * Property definition
	 */
	private SubFlowProperty _flow = new SubFlowProperty("Flow", true, true);
	private SimpleCategoryProperty _argument = new SimpleCategoryProperty("Argument");
	private BooleanProperty _keepSession = new BooleanProperty("KeepSession", false, false, false);
	/**
	 * execute overwrites ScheduleID with the ID returned by the scheduler.
	 */
	private StringProperty _scheduleId = new StringProperty("ScheduleID", false, true);
	/**
	 * ExecMode defaults to normal; inherit reuses the mode of the run that executes this
	 * component.
	 */
	private EnumProperty _execMode = new EnumProperty("ExecMode", false, false, PROP_MODE_NORMAL);

	/*
	 * Construct
	 */
	public ScheduleComponent() {
		// Connector
		getInputConnector().setAcceptType(511);
		getInputConnector().setAcceptLinkCount(1);
		getOutputConnector().setAcceptType(511);

		// Property
		_execMode.addEnumeration(PROP_MODE_INHERIT);
		_execMode.addEnumeration(PROP_MODE_NORMAL);
		_execMode.addEnumeration(PROP_MODE_DEBUG);
		_execMode.addEnumeration(PROP_MODE_PROFILE);
		_execMode.addEnumeration(PROP_MODE_HIGH);

		registProperty(this._flow);
		registProperty(this._argument);
		// add property
		registProperty(this._keepSession);
		registProperty(this._scheduleId);
		registProperty(this._execMode);
	}

	/*
	 * setCheckPointCompile :: Set whether to check the type.
	 */
	protected void setCheckPointCompile(boolean checkPointCompile) {
		this._flow.setCheckPointCompileCheck(checkPointCompile);
	}

	/*
	 * execute :: called every execution time.
	 * 
	 * In this method, the components set the ScheduleInfo through the schedule
	 * information from the user input, and invoke post() method for
	 * registering Flow to Flow Scheduler.
	 */
	public boolean execute(ExecuteContext context) throws FlowException {
		String userName = getUserName(context);
		String projectName = _flow.getProjectName();
		// With no project on the Flow property, the target Flow is looked up in the current
		// project.
		if (projectName == null) {
			projectName = context.getProjectName();
		}
		String flowName = _flow.getFlowName();
		// A null or empty Flow name stops execution with ERROR_FLOW before any schedule is built.
		if (flowName != null && flowName.length() != 0) {
			ScheduleInfo info = null;
			// set ScheduleInfo
			try {
				info = getScheduleInfo(context);
			} catch (PropertyException e) {
				// Property errors from the subclass, such as the weekly or monthly checks, keep
				// their own error code.
				throw new ComponentExceptionByMessageCode(this, e.getErrorCode());
			}

			try {
				// set FlowRequest
				FlowRequest request = new FlowRequest();

				request.setUserName(userName);
				request.setProjectName(projectName);
				request.setFlowName(flowName);
				request.setStream(getInputConnector().getStream());
				// Scheduled runs get the session manager's default lifetime. For inherit, the mode
				// is copied from the current run; otherwise Trigger.strToMode converts it from the
				// ExecMode text.
				request.setLifetime(FlowEngine.getSessionManager().getDefaultLifeTime());
				// set execute mode
				if (_execMode.strValue().equalsIgnoreCase(PROP_MODE_INHERIT)) {
					// inherit mode
					request.setExecuteMode(context.getWorkInfo().getMode());
				} else {
					// mode changed
					request.setExecuteMode(Trigger.strToMode(_execMode.strValue()));
				}
				if (_argument.size() > 0) {
					// Arguments are set only when the Argument category has entries, and the
					// variable list is cloned before it is attached.
					request.setParams((VariableList) _argument.getVariables().clone());
				}
				if (_keepSession.booleanValue() == true) {
					// KeepSession makes the scheduled run use the current session's ID.
					request.setSessionId(context.getSession().getSessionId());
				}

				// Schedule Flow
				String id = post(context, request, info);

				_scheduleId.setString(id);
			} catch (ComponentException e) {
				// Any ComponentException from post, whether from serializing the request or from
				// the scheduler, is reported as ERROR_POST.
				throw new ComponentExceptionByMessageCode(this, ERROR_POST);
			}

		} else {
			throw new ComponentExceptionByMessageCode(this, ERROR_FLOW);
		}

		passStream();
		return true;
	}

	protected String getUserName(ExecuteContext context) {
		// Schedules are owned by the canonical name of the project owner, not by whoever triggered
		// this run.
		String userName = AACUtil.getCanonicalName(context.getProjectOwner());

		return userName;
	}

	/*
	 * getScheduleInfo :: Interface to create ScheduleInfo object, using
	 * component's property values. This must be an abstract method.
	 */
	protected abstract ScheduleInfo getScheduleInfo(ExecuteContext context) throws FlowException;
}
