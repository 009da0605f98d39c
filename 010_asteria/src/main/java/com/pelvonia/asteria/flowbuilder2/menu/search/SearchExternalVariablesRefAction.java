/*
 * Finds where an external-variables file is referenced and lists the hits in the search result
 * pane. actionPerformed cuts the stored path down to its last segment and runs a property search
 * for that file name, limited to the ExternalVariables target type. It then filters the raw hits
 * through getMatchedList so that only references resolving to this exact path remain. The same
 * search and filter are captured in a SearchAgain so they can be run again.
 */
package com.pelvonia.asteria.flowbuilder2.menu.search;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.search.SearchAgain;
import com.pelvonia.asteria.flowbuilder2.search.SearchEngine;
import com.pelvonia.asteria.flowbuilder2.search.SearchResult;
import com.pelvonia.asteria.flowbuilder2.search.SearchResultPane;
import com.pelvonia.asteria.flowengine2.search.SearchOptionEx;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * 外部変数の参照検索アクション
 */
public class SearchExternalVariablesRefAction extends AbstractAction
{
	// 検索対象の ExternalVariables ファイルパス
	private String _filepath;

	/**
	 * SearchExternalVariablesRefAction コンストラクタです。
	 * @param   filepath    検索対象の ExternalVariables ファイルパス
	 */
	public SearchExternalVariablesRefAction(String filepath)
	{
		_filepath = filepath;

        char mne = 'F'; //findのF
        this.putValue(Action.NAME, UI.POPUPMENU_SEARCH_VARIABLES + "(" + mne + ")");
        this.putValue(Action.MNEMONIC_KEY, new Integer(mne));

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
		// hn is null when the root context is not a HomeNode, and isMatch then accepts every hit.
		final HomeNode hn = c.getRootContext() instanceof HomeNode ? (HomeNode)c.getRootContext() : null;
		SearchEngine engine = new SearchEngine(c);
		try
		{
			final String filename;
			String name = _filepath;
			// Example: "dir/vars.xml" becomes "vars.xml"; a path with no slash is used as it is.
			int idx = name.lastIndexOf('/');
			if(idx != -1)
				name = name.substring(idx + 1);
			filename = name;

			// Description text and power search are turned off, and only the ExternalVariables
			// target type is searched.
			final SearchOptionEx option = new SearchOptionEx(2);
			option.setSearchDescription(false);
			option.setPowerSearch(false);
			option.setSearchTarget(1);
			option.addTargetType("ExternalVariables");

		    final int range = 3;
		    List list = engine.searchProperty(filename, range, option);
		    // The search matches by bare file name, so hits for same-named files elsewhere are
		    // removed here.
		    List ret = getMatchedList(hn, list);

		    SearchResultPane pane = app.getSearchResultPane();
			String title = this.getTitle(ret);
			SearchAgain sa = new SearchAgain(engine)
			{
				public List getResult() throws IOException
				{
				    List list = getEngine().searchProperty(filename, range, option);
				    return(getMatchedList(hn, list));
				}
			};
			pane.addSearchResult(c.getRootContext(), title, ret, true, sa);
		}
		catch(IOException ex)
		{
			MessageDialog.showError(ex);
		}
	}

	private List getMatchedList(HomeNode hn, List list) throws IOException
	{
	    List ret = new ArrayList(list.size());
	    for(int i = 0; i < list.size(); i++)
	    {
	        SearchResult result = (SearchResult)list.get(i);
	        if(isMatch(hn, result))
	            ret.add(result);
	    }
	    return(ret);
	}

	/**
	 * A hit's value is resolved against the directory of its project's file. It matches when that
	 * resolved path equals _filepath, or when the value itself equals _filepath and no file exists
	 * at the resolved path.
	 */
	private boolean isMatch(HomeNode hn, SearchResult result) throws IOException
	{
	    if(hn == null)
	        return(true);

	    String projectPath = hn.getProjectManager().getProjectFilePath(result.getProjectName());
	    // A hit whose project has no known file path is dropped.
	    if(projectPath == null)
	        return(false);

	    int idx = projectPath.lastIndexOf('/');
	    // With no slash in the project path there is no directory to resolve against, so the value
	    // is compared directly.
	    if(idx == -1)
	        return(_filepath.equals(result.getValue()));

	    String projectDir = projectPath.substring(0, idx);
	    // Example: project file "p/a.prj" and value "vars.xml" give "p/vars.xml", which matches at
	    // once when _filepath is "p/vars.xml".
	    String fullPath =  projectDir + '/' + result.getValue();

	    String value = result.getValue();
	    if(_filepath.equals(fullPath))
	        return(true);

	    if(!_filepath.equals(value))
	        return(false);

	    // A value equal to _filepath as written still fails if a file of that name exists beside
	    // the project, since the project-relative file wins.
	    return(!hn.getFileManager().exists(fullPath));
	}

	private String getTitle(List list)
	{
		// The title shows the full stored path, not the trimmed file name.
		StringBuffer buf = new StringBuffer();
		buf.append(UI.LABEL_EXTERNAL_VARIABLES).append(": ")
            .append(_filepath);
		return(buf.toString());
	}

}
