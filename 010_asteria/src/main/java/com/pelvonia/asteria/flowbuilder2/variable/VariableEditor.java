/*
 * A field editor for variable definitions. Once given a search view, it searches by the selected
 * variable's name whenever the selection settles.
 */
package com.pelvonia.asteria.flowbuilder2.variable;

import com.pelvonia.asteria.flowbuilder2.stream.field.AbstractFieldEditor;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * 변수정의 탭에 대한 필드 에디터
 */
public class VariableEditor extends AbstractFieldEditor implements SearchViewTarget
{
	private boolean _bFlow;

	public VariableEditor(boolean bFlow)
	{
		super();
		_bFlow = bFlow;
	}

	public void setSearchView(final VariableSearchView view)
	{
		// Every call adds another listener, and adjusting events are skipped so a drag searches
		// once.
		getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				if(e.getValueIsAdjusting()) return;
				doSearch(view);
			}
		});
	}

	public void doSearch(VariableSearchView view)
	{
		int row = getSelectedRow();
		if(row == -1)
			return;
		// Column 0 of the model must hold the Variable itself, and any other object is ignored.
		Object o = getModel().getValueAt(row, 0);
		if(! (o instanceof Variable))
			return;
		Variable variable = (Variable) o;
		// Passes the fixed code 11; SystemVariablesView passes 13.
		view.search(11, variable.getName());
	}
}
