package com.pelvonia.asteria.flowlibrary2.component.schedule;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.schedule.ScheduleInfo;
import com.pelvonia.asteria.schedule.ScheduleLifetime;
import com.pelvonia.asteria.schedule.ScheduleRepeat;
import com.pelvonia.asteria.schedule.ScheduleStart;

/**
 * Fixed-interval schedule. Example: Interval 5, Count 3 and ExecuteImmediately false give start 5,
 * a repeat every 5 and a lifetime of 3.
 */
public class IntervalScheduleComponent extends ScheduleComponent {

	/*
	 * IntervalScheduleComponent class :: Component for schedueling fixed time
	 * intervals based on Flow Scheduler
	 */

	/*
	 * Component definition
	 */
	public static final String COMPONENT_NAME = "IntervalSchedule";

	public String getComponentName() {
		return COMPONENT_NAME;
	}

	/*
	 * Property definition
	 */
	private IntegerProperty _interval = new IntegerProperty("Interval", true, true, 5L);
	private IntegerProperty _count = new IntegerProperty("Count", true, true, 0L);
	private BooleanProperty _execImmediately = new BooleanProperty("ExecuteImmediately", false, true, false);

	/*
	 * Construct
	 */
	public IntervalScheduleComponent() {
		// Compile option
		setCheckPointCompile(false);
		// Property
		registProperty(this._interval);
		registProperty(this._count);
		registProperty(this._execImmediately);
	}

	/*
	 * getScheduleInfo :: Interface to create ScheduleInfo object, using
	 * component's property values
	 */
	public ScheduleInfo getScheduleInfo(ExecuteContext context) {
		ScheduleStart start = null;
		ScheduleRepeat repeat = null;
		ScheduleLifetime end = null;

		// set ScheduleStart
		if (_execImmediately.booleanValue() == true) {
			// ExecuteImmediately starts at offset 0. Otherwise the first run waits one full
			// interval.
			start = new ScheduleStart(0);
		} else {
			start = new ScheduleStart(_interval.intValue());
		}

		// set ScheduleLifetime
		if (_count.intValue() > 0) {
			// Only a positive Count sets a lifetime. A Count of 0 or below leaves end null, and
			// ScheduleInfo receives it as null.
			end = new ScheduleLifetime(_count.longValue());
		}

		// set ScheduleRepeat
		repeat = new ScheduleRepeat(_interval.intValue());

		// return ScheduleInfo object with user name which invoked the Flow
		return new ScheduleInfo(getUserName(context), start, repeat, end);
	}
}
