/*
 * Holds the search settings and turns a query string into the PatternInfo array the engine
 * evaluates. Case sensitivity and dot-all become Pattern flags. With regexp off, metacharacters
 * are escaped first. With logical operators on, the query is split into patterns joined by and/or;
 * otherwise it becomes one OR pattern.
 */
package com.pelvonia.asteria.repository.search;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * Search Option
 */
public class SearchOption implements Serializable {
	private List<String> _exList = null;
	private boolean _bRegexp = true;
	private boolean _bLogicalOp = false;
	private boolean _bCaseSensitive = true;
	private boolean _bDotAll = false;
	private String _encoding = null;
	
	public SearchOption() {
	}
	
	/**
	 * Copies into a fresh exclude list, so later addExcludeFilePattern calls on the copy leave the
	 * source untouched.
	 */
	public SearchOption(SearchOption option) {
		if(option._exList != null) {
			this._exList = new ArrayList<String>(option._exList);
		}
		this._bRegexp = option._bRegexp;
		this._bLogicalOp = option._bLogicalOp;
		this._bCaseSensitive = option._bCaseSensitive;
		this._bDotAll = option._bDotAll;
		this._encoding = option._encoding;
	}

	/**
	 * add exclude file pattern
	 * @param filepattern
	 */
	public void addExcludeFilePattern(String filepattern) {
		if(this._exList == null) {
			this._exList = new ArrayList<String>();
		}
		this._exList.add(filepattern);
	}

	/**
	 * get exclude file patterns
	 * @return
	 */
	public String[] getExcludeFilePatterns() {
		// Never returns null: it gives an empty array when nothing was added, and a new array on
		// each call.
		if(this._exList == null) {
			return new String[0];
		}else {
			String[] ret = new String[this._exList.size()];
			return this._exList.toArray(ret);
		}
	}

	/**
	 * is use regexp
	 * @return
	 */
	public boolean isUseRegexp() {
		return this._bRegexp;
	}

	/**
	 * set use regexp
	 * @param b
	 */
	public void setUseRegexp(boolean b) {
		this._bRegexp = b;
	}

	/**
	 * is use logical op
	 * @return
	 */
	public boolean isUseLogicalOp() {
		return this._bLogicalOp;
	}

	/**
	 * set use logical op
	 * @param b
	 */
	public void setUseLogicalOp(boolean b) {
		this._bLogicalOp = b;
	}

	/**
	 * is case sensitive
	 * @return
	 */
	public boolean isCaseSensitive() {
		return this._bCaseSensitive;
	}

	/**
	 * set case sensitive
	 * @param b
	 */
	public void setCaseSensitive(boolean b) {
		this._bCaseSensitive = b;
	}

	/**
	 * is dot all
	 * @return
	 */
	public boolean isDotAll() {
		return this._bDotAll;
	}

	/**
	 * set dot all
	 * @param b
	 */
	public void setDotAll(boolean b) {
		this._bDotAll = b;
	}
	
	/**
	 * get encoding
	 * @return
	 */
	public String getEncoding() {
		return this._encoding;
	}
	
	/**
	 * set encoding
	 * @param enc
	 */
	public void setEncoding(String enc) {
		this._encoding = enc;
	}

	/**
	 * get patterns
	 * @param str
	 * @return
	 */
	public PatternInfo[] getPatterns(String str) {
		List<PatternInfo> list = new ArrayList<PatternInfo>();
		
		int option = 0;
		// UNICODE_CASE extends case folding beyond ASCII letters; without it only ASCII is folded.
		if(!this._bCaseSensitive) {
			option |= Pattern.CASE_INSENSITIVE;
			option |= Pattern.UNICODE_CASE;
		}
		if(this._bDotAll) {
			option |= Pattern.DOTALL;
		}
		
		// escape
		if(!this._bRegexp) {
			StringBuilder buf = new StringBuilder(str.length());
			for(int i = 0 ; i < str.length() ; i++) {
				char c = str.charAt(i);
				if(c == '\\' || c == '[' || c == ']' || c == '{' || c == '}' || c == '(' || c == ')' || c == '.' || c == '?' || c == '+' || c == '*' || c == '^' || c == '$' || c == '|') {
					buf.append('\\');
				}
				buf.append(c);
			}
			str = buf.toString();
		}

		if(this._bLogicalOp) {
			// Spaces split tokens and empty tokens are dropped. Words between operators are
			// rejoined with \s, so "foo  bar" matches foo, exactly one whitespace character, then
			// bar.
			StringTokenizer st = new StringTokenizer(str , " ");
			StringBuilder buf = new StringBuilder();
			// The first pattern is always OP_OR, which replaces isMatch's initial false with its
			// own match.
			int op = PatternInfo.OP_OR;
			while(st.hasMoreTokens()) {
				String s = st.nextToken();
				if(s.equalsIgnoreCase("and") || s.equalsIgnoreCase("or")) {
					// Each operator closes the pattern built so far. A leading operator, or two in
					// a row, compiles an empty pattern, which matches every line.
					Pattern p = Pattern.compile(buf.toString() , option);
					list.add(new PatternInfo(p , op));
					op = s.equalsIgnoreCase("and") ? PatternInfo.OP_AND : PatternInfo.OP_OR; 
					buf.setLength(0);
				}else {
					if(buf.length() > 0) {
						buf.append("\\s");
					}
					buf.append(s);
				}
			}
			// A trailing operator leaves buf empty and adds nothing, so "a or" yields only a.
			if(buf.length() > 0) {
				Pattern p = Pattern.compile(buf.toString() , option);
				list.add(new PatternInfo(p, op));
			}
			
		}else {
			// Pattern.compile throws the unchecked PatternSyntaxException for an invalid
			// expression, and it reaches the caller.
			list.add(new PatternInfo(Pattern.compile(str , option) , PatternInfo.OP_OR));
		}
		
		PatternInfo[] ret = new PatternInfo[list.size()];
		return list.toArray(ret);
	}

	static final long serialVersionUID = -5664315756070475831L;
}
