/*
 * Holds a search string and its search option, and builds the regex from that option. isEnabled is
 * true only when the option yields exactly one pattern.
 */
package com.pelvonia.asteria.flowbuilder2.search;

import com.pelvonia.asteria.flowengine2.search.SearchOptionEx;
import com.pelvonia.asteria.repository.search.PatternInfo;

import java.util.regex.Pattern;

public class ReplaceInfo {
	
	private String _searchStr;
	private SearchOptionEx _option;
	private Pattern _pattern;

	/**
	 * ReplaceInfo／コンストラクタ
	 */
	public ReplaceInfo(String str, SearchOptionEx option) {
		_searchStr = str;
		_option = option;
		
		// 検索パターンを作成
		PatternInfo[] patterns = option.getPatterns(str);
		// No patterns, or more than one, leave the pattern null, so replacing is disabled.
		if (patterns != null && patterns.length == 1) {
			_pattern = patterns[0].getPattern();
		}
	}
	
	public String getSearchString() {
		return _searchStr;
	}
	
	public SearchOptionEx getOption() {
		return _option;
	}
	
	public Pattern getPattern() {
		return _pattern;
	}
	
	public boolean isEnabled() {
		return _pattern != null;
	}
}
