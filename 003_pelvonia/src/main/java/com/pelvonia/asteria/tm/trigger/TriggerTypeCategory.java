/*
 * Groups trigger types into a tree: a category is itself a TriggerType whose list holds child
 * types or nested categories, filled by package code through getList. refresh cascades to every
 * child, get searches depth-first and returns the first match in list order, and getSupportedTypes
 * flattens all leaf type keys. It has no panel and no columns, so its display methods return zero
 * or null.
 */
package com.pelvonia.asteria.tm.trigger;

import com.pelvonia.asteria.flowengine2.trigger2.Trigger;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

public class TriggerTypeCategory extends TriggerType
{
	private List _triggerList = new ArrayList();

	TriggerTypeCategory(String type)
	{
		super(type, null);
	}

	public void refresh()
	{
		for (int i = 0; i < _triggerList.size(); i++)
			((TriggerType) _triggerList.get(i)).refresh();
	}

	List getList()
	{
		return _triggerList;
	}

	public TriggerType getTriggerType(int i)
	{
		return (TriggerType) _triggerList.get(i);
	}

	public int getTriggerTypeCount()
	{
		return _triggerList.size();
	}

	/**
	 * Nested categories are searched before later siblings, so a duplicate key deeper in an
	 * earlier category wins.
	 */
	public TriggerType get(String type)
	{
		for (int i = 0; i < _triggerList.size(); i++)
		{
			Object o = _triggerList.get(i);
			if (o instanceof TriggerTypeCategory)
			{
				TriggerTypeCategory category = (TriggerTypeCategory) o;
				TriggerType tt = category.get(type);
				if (tt != null)
					return tt;
			}
			else if (o instanceof TriggerType)
			{
				TriggerType tn = (TriggerType) o;
				if (tn.getType().equals(type))
					return tn;
			}
		}
		return null;
	}

	public String[] getSupportedTypes()
	{
		ArrayList list = new ArrayList();
		for (int i = 0; i < getTriggerTypeCount(); i++)
		{
			Object o = getTriggerType(i);
			if (o instanceof TriggerTypeCategory)
			{
				TriggerTypeCategory category = (TriggerTypeCategory) o;
				String[] temp = category.getSupportedTypes();
				for (int j = 0; j < temp.length; j++)
					list.add(temp[j]);
			}
			else if (o instanceof TriggerType)
			{
				list.add(((TriggerType) o).getType());
			}
		}
		String ret[] = new String[list.size()];
		return (String[]) list.toArray(ret);
	}

	public int getColumnCount()
	{
		return 0;
	}

	public Object getColumn(Trigger t, int col)
	{
		return null;
	}

	public String getColumnTitle(int col)
	{
		return null;
	}

	/**
	 * Overrides the base lookup so a category, which has no summary renderer, returns null instead
	 * of throwing.
	 */
	public String getSummary(Trigger t)
	{
		return null;
	}

	public int getMnemonicKey()
	{
		return 0;
	}

	public Icon getSmallIcon()
	{
		return null;
	}

	public Icon getLargeIcon()
	{
		return null;
	}

	public String getShortDescription()
	{
		return null;
	}

	public String getNamePrefix() {
		return null;
	}

	public String getIconFileName() {
		return null;
	}
}
