/*
 * Removes a scheduled Flow from the engine's scheduler client, using the ID held in the required
 * ScheduleID property. execute asks the client to remove that ID. A false result becomes a
 * message-coded error carrying the ID, and any SchedulerException is wrapped in a
 * ComponentException, so passStream is reached only after a successful removal.
 */
package com.pelvonia.asteria.flowlibrary2.component.schedule;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.schedule.SchedulerException;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;

public class DeleteScheduleComponent extends SimpleComponent {

	/*
	 * DeleteScheduleComponent class :: Component for removing exist schedule
	 * based on Flow Scheduler
	 */

	/*
	 * Error
	 */
	public final String ERR_SCHEDULE_ID_NOT_FOUND = "1";

	/*
	 * Component definition
	 */
	public static final String COMPONENT_NAME = "DeleteSchedule";

	public String getComponentName() {
		return COMPONENT_NAME;
	}

	public String getLicenseStr() {
		return "plan-standard";
	}

	/*
	 * Property definition
	 */
	private StringProperty _scheduleId = new StringProperty("ScheduleID", true, true);

	/*
	 * Construct
	 */
	public DeleteScheduleComponent() {
		// Connector
		getInputConnector().setAcceptType(511);
		getInputConnector().setAcceptLinkCount(1);
		getOutputConnector().setAcceptType(511);
		// Property
		registProperty(this._scheduleId);
	}

	public boolean execute(ExecuteContext context) throws FlowException {
		try {
			FlowEngine.getSchedulerClient();
			String scheduleId = _scheduleId.strValue();

			boolean removed = FlowEngine.getSchedulerClient().remove(this._scheduleId.strValue());

			// A false result from remove is reported as schedule-not-found, with the ID passed as
			// the message argument.
			if (!removed) {
				throw new ComponentExceptionByMessageCode(this, ERR_SCHEDULE_ID_NOT_FOUND, scheduleId);
			}

		} catch (SchedulerException e) {
			// Scheduler failures are rethrown as a ComponentException that wraps the original
			// exception.
			throw new ComponentException(e);
		}
		passStream();

		return true;
	}
}
