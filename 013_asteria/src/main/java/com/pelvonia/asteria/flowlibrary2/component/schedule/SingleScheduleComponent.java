/*
 * Schedules a flow to run once at the moment given in the Date property; getScheduleInfo wraps
 * that date in a ScheduleStart with the context's user name. The constructor also turns off
 * checkpoint compilation for this component.
 */
package com.pelvonia.asteria.flowlibrary2.component.schedule;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.property.DateProperty;
import com.pelvonia.asteria.schedule.ScheduleInfo;
import com.pelvonia.asteria.schedule.ScheduleStart;

public class SingleScheduleComponent extends ScheduleComponent
{
	public final static String COMPONENT_NAME = "SingleSchedule";

	public String getComponentName()
	{
		return COMPONENT_NAME;
	}

	// regist property
	private DateProperty      _date = new DateProperty("Date", true, true);

	public SingleScheduleComponent()
	{
		setCheckPointCompile(false);
		this.registProperty(_date);
	}

	public ScheduleInfo getScheduleInfo(ExecuteContext context)
	{
		ScheduleStart start = new ScheduleStart(_date.dateValue());
		return (new ScheduleInfo(getUserName(context), start));
	}
}
