/*
 * Holds one search request across a RootContext: what to search for, the search options and an
 * optional replacement string. As the search runs it also gathers results. Searchers set the base
 * object and directory they are visiting, build each hit from a template with createResult, and
 * store it with addResult. The caller then reads the collected hits from getResults.
 */
package com.pelvonia.asteria.flowbuilder2.event;

import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.search.SearchResult;
import com.pelvonia.asteria.flowengine2.search.SearchOptionEx;
import com.pelvonia.asteria.repository.search.PatternInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

public class SearchEvent extends EventObject {
	/** プロパティ検索 */
	public static final int SEARCH_PROPERTY            = 1;
	
	/** フロー変数検索 */
	public static final int SEARCH_FLOW_VARIABLES      = 11;
	
	/** 外部変数検索 */
	public static final int SEARCH_EXTERNAL_VARIABLES  = 12;
	
	/** システム変数検索 */
	public static final int SEARCH_SYSTEM_VARIABLES    = 13;
	
	/** 呼出サブフロー検索 */
	public static final int SEARCH_SUBFLOW             = 21;
	
	/** 呼出サブファンクション検索 */
	public static final int SEARCH_SUBFUNCTION         = 22;
	
	private int    _kind;
	private String _str;
	private String _replaceStr = null;
	private SearchOptionEx _option;

	/**
	 * Set by the code walking the search scope and passed along to searchers.
	 */
	private String _baseDir = null;
	
	private BaseObject _object = null;
	/**
	 * Lazily filled by getPatterns and then reused.
	 */
	private PatternInfo[] _patterns = null;
	
	/**
	 * Template result; every hit starts as a clone of it.
	 */
	private SearchResult _resultBase = null;

	/**
	 * Created on the first addResult call, so it is null until there is at least one hit.
	 */
	private List _resultList = null;
	
	public SearchEvent(RootContext root, int kind, String str, SearchOptionEx option, SearchResult base) {
		super(root);
		_kind = kind;
		_str = str;
		_option = option;
		_resultBase = base;
	}

	public RootContext getRootContext() {
		return (RootContext)getSource();
	}
	
	public int getSearchKind() {
		return _kind;
	}
	
	public String getString() {
		return _str;
	}
	
	public SearchOptionEx getSearchOption() {
		return _option;
	}
	
	/**
	 * Computes the patterns from the search string through the options on first use and returns
	 * the same array afterwards.
	 */
	public PatternInfo[] getPatterns() {
		if(_patterns == null) {
			_patterns = _option.getPatterns(_str);
		}
		return _patterns;
	}
	
	public String getReplaceStr() {
		return _replaceStr;
	}
	
	public void setReplaceStr(String s) {
		_replaceStr = s;
	}
	
	/**
	 * Replace mode is simply a non-null replacement string; an empty string still counts as
	 * replace.
	 */
	public boolean isReplace() {
		return (_replaceStr != null);
	}
	
	public SearchResult getResultBase() {
		return _resultBase;
	}
	
	/**
	 * Clones the template and, if a base object is set, writes its name into the first free name
	 * slot. For example, a template with no name1 gets the object name as name1. A template that
	 * already has name1 keeps it and gets the object name as name2. The object type is set in
	 * either case. The assert only runs when assertions are enabled; without them, a null template
	 * fails at the clone call.
	 */
	public SearchResult createResult() {
		assert(_resultBase != null);

		SearchResult ret = (SearchResult)_resultBase.clone();
		if(_object != null) {
			if(ret.getObjectName1() == null) {
				ret.setObjectName1(_object.getName());
			} else {
				ret.setObjectName2(_object.getName());
			}
			ret.setObjectType(_object.getDisplayName());
		}

		return ret;
	}
	
	public String getBaseDirectory() {
		return _baseDir;
	}
	
	public void setBaseDirectory(String s) {
		_baseDir = s;
	}
	
	public BaseObject getBaseObject() {
		return _object;
	}
	
	public void setBaseObject(BaseObject obj) {
		_object = obj;
	}
	
	public void addResult(SearchResult result) {
		if(_resultList == null) {
			_resultList = new ArrayList();
		}
		
		_resultList.add(result);
	}
	
	/**
	 * With no hits, returns the shared immutable empty list instead of null; otherwise it returns
	 * the internal list itself.
	 */
	public List getResults() {
		return (_resultList == null) ? Collections.EMPTY_LIST : _resultList;
	}
}
