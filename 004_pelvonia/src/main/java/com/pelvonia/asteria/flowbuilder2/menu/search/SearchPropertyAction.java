/*
 * Provides the menu action that opens the property search dialog and sends its hits to the search
 * result pane. Its enabled state is recomputed by calcEnabled whenever the application switches
 * context, the tree selection changes, or a home node connects or disconnects. When run, it
 * rechecks the current context and shows the shared SearchDialog. It then runs
 * SearchEngine.searchProperty with the panel's string, range and option. The result list is
 * registered together with a SearchAgain that can repeat the same query and a ReplaceInfo for
 * later replacement.
 */
package com.pelvonia.asteria.flowbuilder2.menu.search;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.context.ContextUtil;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationEvent;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationListener;
import com.pelvonia.asteria.flowbuilder2.event.HomeNodeEvent;
import com.pelvonia.asteria.flowbuilder2.event.HomeNodeListener;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.search.ReplaceInfo;
import com.pelvonia.asteria.flowbuilder2.search.SearchAgain;
import com.pelvonia.asteria.flowbuilder2.search.SearchDialog;
import com.pelvonia.asteria.flowbuilder2.search.SearchEngine;
import com.pelvonia.asteria.flowbuilder2.search.SearchPanel;
import com.pelvonia.asteria.flowbuilder2.search.SearchResultPane;
import com.pelvonia.asteria.flowbuilder2.tree.TreeUtil;
import com.pelvonia.asteria.flowengine2.search.SearchOptionEx;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.util.UIUtil;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * 「プロパティを検索」アクション.
 */
public class SearchPropertyAction extends AbstractAction
		implements ApplicationListener, TreeSelectionListener, HomeNodeListener {
	/**
	 * コンストラクタ.
	 */
	public SearchPropertyAction() {
		// The mnemonic letter is also appended to the display name, so the menu text ends in
		// "(F)".
		int mnemonic = 'F';
		putValue(Action.NAME, UI.POPUPMENU_SEARCH_PROPERTY + "(" + (char)mnemonic + ")");
		putValue(Action.MNEMONIC_KEY, new Integer(mnemonic));
		putValue(Action.SMALL_ICON, IconConstants.getImageIcon("find.png"));

		// Starts disabled until one of the listener callbacks supplies a context to evaluate.
		setEnabled(false);
	}

	/**
	 * 有効かを算出する.
	 * @param context コンテキスト
	 * @return 検索対象のコンテキストがある場合はtrue
	 */
	private boolean calcEnabled(Context context) {
		// Checks from narrowest to widest: first a project context around the given context, then
		// a function library context, then whether the root context holds a project manager or a
		// function library manager. Any one of them is enough. The context must not be null, since
		// the last step calls getRootContext on it.
		boolean enabled = (ContextUtil.getProjectContext(context) != null);
		if (!enabled) {
			enabled = (ContextUtil.getFunctionLibContext(context) != null);
		}
		if (!enabled) {
			RootContext rc = context.getRootContext();
			enabled = (rc.getProjectManager() != null) || (rc.getFunctionLibManager() != null);
		}
		return enabled;
	}

	@Override
	public void stateChanged(ApplicationEvent e) {
	}

	@Override
	public void switchContext(ApplicationEvent e) {
		// The event's new value is the context being switched to.
		setEnabled(calcEnabled((Context)e.getNewValue()));
	}

	@Override
	public void valueChanged(TreeSelectionEvent e) {
		// Events without a path, and nodes that resolve to no root context, leave the enabled
		// state unchanged.
		if (e.getPath() == null) {
			return;
		}
		Object node = e.getPath().getLastPathComponent();
		RootContext rc = TreeUtil.getRootContext(node);
		if (rc != null) {
			setEnabled(calcEnabled(rc));
		}
	}

	@Override
	public void connected(HomeNodeEvent e) {
		setEnabled(calcEnabled(e.getHomeNode()));
	}

	@Override
	public void disconnected(HomeNodeEvent e) {
		setEnabled(calcEnabled(e.getHomeNode()));
	}

	@Override
	public void refreshed(HomeNodeEvent e) {
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		DesignerApp app = (DesignerApp)Application.getInstance();
		Context context = app.getCurrentContext();
		// Rechecks against the current context, because the action may be triggered while its
		// enabled flag was computed for another context.
		if (!calcEnabled(context)) {
			return;
		}

		SearchDialog dlg = SearchDialog.getInstance();
		// The dialog is a shared instance, so it is reinitialised with the current context before
		// each show.
		dlg.init(context);

        UIUtil.showWindowFitOntoScreen(dlg);
		// Cancelling the dialog ends the action without searching.
		if (!dlg.isOK()) {
			return;
		}

		final SearchPanel panel = dlg.getSearchPanel();
		final SearchEngine engine = new SearchEngine(context);
		try {
			final String searchString = panel.getSearchString();
			final int range = panel.getSearchRange();
			final SearchOptionEx option = panel.getSearchOption();
			List results = engine.searchProperty(searchString, range, option);

			SearchResultPane pane = app.getSearchResultPane();
			String title = getTitle(panel.getSearchString(), results);
			// The anonymous SearchAgain captures the final search string, range and option, so a
			// repeated search runs the original query even after the panel is edited again.
			SearchAgain searchAgain = new SearchAgain(engine) {
				@Override
				public List getResult() throws IOException {
					return getEngine().searchProperty(searchString, range, option);
				}
			};
			pane.addSearchResult(context.getRootContext(), title, results, false, searchAgain, new ReplaceInfo(searchString, option));
		} catch (IOException ex) {
			// A failed search is reported in an error dialog, and nothing is added to the result
			// pane.
			MessageDialog.showError(ex);
		}
	}

	/**
	 * Builds the result tab title as the search-string label, a colon and the searched text.
	 */
	private String getTitle(String prop, List list) {
		StringBuffer buf = new StringBuffer();
		buf.append(UI.SEARCH_STRING).append(": ").append(prop);
		return buf.toString();
	}
}
