/*
 * Searches for uses of one variable of an external-variables set and posts the hits to the
 * designer's search result pane. The constructor stores the set and the variable. actionPerformed
 * builds a SearchEngine on the current context and runs the search once. It then registers a
 * SearchAgain whose getResult repeats the same search with the same stored set and variable, so
 * the pane can run it again later.
 */
package com.pelvonia.asteria.flowbuilder2.menu.search;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.search.SearchAgain;
import com.pelvonia.asteria.flowbuilder2.search.SearchEngine;
import com.pelvonia.asteria.flowbuilder2.search.SearchResultPane;
import com.pelvonia.asteria.flowbuilder2.variable.Variable;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * 外部変数の検索アクション
 */
public class SearchExternalVariablesAction extends AbstractAction
{
	// 検索対象の ExternalVariables
	private ExternalVariables _externalVariables;
	// 検索対象の変数
	private Variable _variable;

	/**
	 * SearchExternalVariablesAction コンストラクタです。
	 * @param   externalVariables    検索対象の ExternalVariables
	 * @param   variable             検索対象の変数
	 */
	public SearchExternalVariablesAction(ExternalVariables externalVariables, Variable variable)
	{
		_externalVariables = externalVariables;
		_variable = variable;

        char mne = 'F'; //findのF
        this.putValue(Action.NAME, UI.POPUPMENU_SEARCH_VARIABLES + "(" + mne + ")");
        this.putValue(Action.MNEMONIC_KEY, new Integer(mne));

        // The action is disabled when no variable is given, because the search and the title both
        // need it.
        this.setEnabled(_variable != null);
	}

	/**
	 * アクションイベントの処理を行います。
	 *
	 * @param event アクションイベント
	 */
	public void actionPerformed(ActionEvent event)
	{
		DesignerApp app = (DesignerApp)Application.getInstance();
		Context c = app.getCurrentContext();
		SearchEngine engine = new SearchEngine(c);
		try
		{
			// An IOException from the first search skips the result pane and is shown as an error
			// instead.
			List ret = engine.searchExternalVariables(_externalVariables, _variable);
		    SearchResultPane pane = app.getSearchResultPane();
			String title = this.getTitle(ret);
			// getEngine returns the engine passed in here, so a re-run searches with the same
			// context.
			SearchAgain sa = new SearchAgain(engine)
			{
				public List getResult() throws IOException
				{
					return(getEngine().searchExternalVariables(_externalVariables, _variable));
				}
			};
			// Results are filed under the root context of the context that was current when the
			// action ran.
			pane.addSearchResult(c.getRootContext(), title, ret, true, sa);
		}
		catch(IOException ex)
		{
			MessageDialog.showError(ex);
		}
	}

	/**
	 * The title joins the set and variable names, e.g. set "ev1" and variable "host" give
	 * "<label>: ev1.host"; the list is not used.
	 */
	private String getTitle(List list)
	{
		StringBuffer buf = new StringBuffer();
		buf.append(UI.LABEL_EXTERNAL_VARIABLES).append(": ")
			.append(_externalVariables.getName())
			.append(".")
			.append(_variable.getName());
		return(buf.toString());
	}

}
