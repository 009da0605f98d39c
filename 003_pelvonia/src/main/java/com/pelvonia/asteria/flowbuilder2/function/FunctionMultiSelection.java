/*
 * Shows several selected functions as one property-editable object with the single category
 * "Object", backed by a MultiplePropertyHolder over the list. Every element must be a
 * PropertyEditable, and the selection is read-only if it or any element is read-only.
 */
package com.pelvonia.asteria.flowbuilder2.function;

import com.pelvonia.gui.property.MultiplePropertyHolder;
import com.pelvonia.gui.property.PropertyHolder;
import com.pelvonia.gui.property.inspector.AbstractPropertyEditable;
import com.pelvonia.gui.property.inspector.PropertyEditable;

import java.util.List;

public class FunctionMultiSelection extends AbstractPropertyEditable
{
	private List _list;
	private PropertyHolder _holder;

	public FunctionMultiSelection(List list)
	{
		_list = list;
		_holder = new MultiplePropertyHolder(list, "Object");
	}

	public String getName() { return "Function MultiSelection"; }

	public boolean isReadOnly()
	{
		if (super.isReadOnly()) return true;
		// An empty list counts as writable unless the inherited check already says read-only.
		for (int i = 0, len = _list.size(); i < len; i++)
		{
			PropertyEditable pe = (PropertyEditable)_list.get(i);
			if (pe.isReadOnly()) return true;
		}
		return false;
	}

	public String[] getCategoryNames()
	{
		String[] ret = { "Object" };
		return ret;
	}

	public PropertyHolder getPropertyHolder(String name)
	{
		// The same holder is returned for any category name.
		return _holder;
	}

	public String getDisplayCategoryName(String name)
	{
		return "";
	}
}
