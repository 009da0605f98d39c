/*
 * Adapts a Trigger for tree and table display, looking up its TriggerType once in the constructor
 * and passing icon and column requests to that type.
 */
package com.pelvonia.asteria.flowbuilder2.specs;

import com.pelvonia.asteria.flowengine2.schedule.ScheduleUtil;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.tm.resource.UI;
import com.pelvonia.asteria.tm.trigger.TriggerType;
import com.pelvonia.asteria.tm.trigger.TriggerTypeManager;
import com.pelvonia.asteria.util.uuid.UUID;
import com.pelvonia.swing.tree.NodeIconProvider;

import javax.swing.Icon;

public class TriggerWrapper implements NodeIconProvider
{
	private Trigger _trigger;
	private TriggerType _type;
	private String _id;

	public TriggerWrapper(Trigger t)
	{
		_trigger = t;
		_type = TriggerTypeManager.getTriggerType(t);
		// Checked only when assertions are enabled.
		assert _type != null;
		// A named trigger gets an id made from its type and name joined by "_". An unnamed one
		// gets a fresh UUID, so two wrappers of the same unnamed trigger have different ids.
		if(t.getName() != null)
			_id = t.getType() + "_" + t.getName();
		else
			_id = new UUID().toString("");
	}

	public String getId()
	{
		return _id;
	}
	public Trigger getTrigger()
	{
		return _trigger;
	}
	public TriggerType getTriggerType()
	{
		return _type;
	}

	public String toString()
	{
		return _trigger.toString();
	}

	// NodeIconProvider
	public Icon getLeafIcon()
	{
		// Leaf, closed and open states all show the same small icon of the trigger type.
		return _type.getSmallIcon();
	}
	public Icon getClosedIcon()
	{
		return _type.getSmallIcon();
	}
	public Icon getOpenIcon()
	{
		return _type.getSmallIcon();
	}

	public String getSummary()
	{
		return getColumn(UI.LABEL_SUMMARY);
	}
	/**
	 * Null or empty values become "&nbsp;" so the HTML cell still renders.
	 */
	public String getColumn(String name)
	{
		Object ret = _type.getColumn(_trigger, name);
		return ret == null || ret.toString().length() == 0 ? "&nbsp;" : ret.toString();
	}

	public String getProjectName()
	{
		return _trigger.getTriggerObject().getProjectId().getName();
	}
	public String getFlowName()
	{
		return _trigger.getTriggerObject().getFlowName();
	}
	public String getSessionLifetime()
	{
		// Converts the trigger's session lifetime to text through ScheduleUtil's interval
		// formatting.
		return ScheduleUtil.getIntervalString(_trigger.getSessionLifetime());
	}
}
