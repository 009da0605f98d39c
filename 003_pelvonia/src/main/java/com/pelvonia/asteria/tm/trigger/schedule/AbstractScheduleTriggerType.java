/*
 * Serves as the base for schedule-based trigger types and adds a next-execution column backed by
 * scheduler items. Those items are fetched through the panel's controller. They are cached per
 * schedule id until refresh clears the cache, so repeated renders of the same schedule reuse the
 * cached item.
 */
package com.pelvonia.asteria.tm.trigger.schedule;

import com.pelvonia.asteria.flowengine2.trigger2.ScheduleTrigger;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.jobscheduler.SchedulerItem;
import com.pelvonia.asteria.schedule.LocalTime;
import com.pelvonia.asteria.tm.resource.UI;
import com.pelvonia.asteria.tm.table.ConfigurableColumnInfo;
import com.pelvonia.asteria.tm.trigger.AbstractTriggerPanel;
import com.pelvonia.asteria.tm.trigger.TriggerSettingController;
import com.pelvonia.asteria.tm.trigger.TriggerType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractScheduleTriggerType extends TriggerType {
	/**
	 * Keyed by schedule id. A stored null counts as a miss, so that id is fetched again on the
	 * next lookup.
	 */
	private Map _schedulerItemMap = Collections.synchronizedMap(new HashMap());

	/**
	 * Maps scheduler status codes 0 to 5 to their labels; any other code throws
	 * IllegalStateException.
	 */
	public static String getStatusStr(int status) {
		switch (status) {
		case 0:
			return UI.SCEHDULER_STATUS_NONE;
		case 1:
			return UI.SCEHDULER_STATUS_SCHEDULED;
		case 2:
			return UI.SCEHDULER_STATUS_PAUSED;
		case 3:
			return UI.SCEHDULER_STATUS_VALID;
		case 4:
			return UI.SCEHDULER_STATUS_DONE;
		case 5:
			return UI.SCEHDULER_STATUS_REMOVED;
		default:
			throw new IllegalStateException();
		}
	}

	public AbstractScheduleTriggerType(String type, AbstractTriggerPanel panel) {
		super(type, panel);
		// Shows the next execution time of the trigger's scheduler item, or an empty string when
		// no item can be found.
		registerColumnRenderer(UI.LABEL_NEXT_EXEC, new ConfigurableColumnInfo.ColumnRenderer() {
			public Object getColumn(Object t) {
				ScheduleTrigger st = (ScheduleTrigger) t;
				SchedulerItem si = getSchedulerItem(st);
				if (si == null)
					return "";
				return TriggerType.formatDate(si.getNextExecDatetime());
			}
		}, false);
	}

	public void refresh() {
		_schedulerItemMap.clear();
	}

	/**
	 * On a cache miss, asks the panel's controller and caches whatever it returns. If the panel
	 * has no controller yet, this returns null and caches nothing.
	 */
	protected SchedulerItem getSchedulerItem(Trigger t) {
		ScheduleTrigger st = (ScheduleTrigger) t;
		String id = st.getScheduleId();
		SchedulerItem si = (SchedulerItem) _schedulerItemMap.get(id);
		if (si == null) {
			AbstractTriggerPanel panel = getPanel();
			TriggerSettingController ctrl = panel.getController();
			if (ctrl != null) {
				si = ctrl.getSchedulerItem(id);
				_schedulerItemMap.put(id, si);
			}
		}
		return si;
	}

	/**
	 * A null time yields an empty string. Otherwise the hour, minute and second are passed to the
	 * buffer-based formatTime overload.
	 */
	protected static final String formatTime(LocalTime time) {
		if (time == null)
			return "";
		StringBuffer sb = new StringBuffer();
		formatTime(sb, time.getHour(), time.getMinute(), time.getSecond());
		return sb.toString();
	}

}
