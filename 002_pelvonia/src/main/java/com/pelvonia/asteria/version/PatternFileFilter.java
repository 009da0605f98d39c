/*
 * Filters file names with wildcard patterns turned into regular expressions. A name is accepted
 * when it fully matches the include expression and does not fully match the exclude expression, if
 * there is one. A null or empty include accepts every name, and a null or empty exclude rejects
 * none.
 */
package com.pelvonia.asteria.version;

import java.io.File;
import java.io.FilenameFilter;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PatternFileFilter implements FilenameFilter
{
	
	private Pattern _include;
	
	private Pattern _exclude;
	
	public PatternFileFilter(String incPattern, String excPattern)
	{
		String pattern = createRegexPattern(incPattern);
		_include = Pattern.compile(0 == pattern.length() ? ".*" : pattern);
		
		pattern = createRegexPattern(excPattern);
		_exclude = 0 == pattern.length() ? null : Pattern.compile(pattern);
	}
	
	public boolean accept(File dir, String name)
	{
		Matcher m = _include.matcher(name);
		if ( !m.matches() )
		{
			return false;
		}
		
		if ( null == _exclude )
		{
			return true;
		}
		
		m = _exclude.matcher(name);
		return !m.matches();
	}
	
	private String createRegexPattern(String pattern)
	{
		if ( null == pattern )
		{
			return "";
		}
		
		StringBuffer buffer = new StringBuffer();
		// Tokens are split on commas and spaces and joined with |, and only . and * are
		// translated, so characters such as ? or + keep their regex meaning. For example "*.jar
		// *.zip" becomes .*\.jar|.*\.zip.
		StringTokenizer stk = new StringTokenizer(pattern, ", ");
		String token = null;
		
		while ( stk.hasMoreTokens() )
		{
			token = stk.nextToken();
			if ( null == token || 0 == token.length() )
			{
				continue;
			}
			
			char ch = '\0';
			String replacement = null;
			for ( int i = 0; i < token.length(); i++ )
			{
				ch = token.charAt(i);
				if ( '.' == ch )
				{
					replacement = "\\.";
				}
				else if ( '*' == ch )
				{
					replacement = ".*";
				}
				else
				{
					replacement = null;
				}
				if ( null != replacement )
				{
					buffer.append(replacement);
				}
				else
				{
					buffer.append(ch);
				}
			}
			
			if ( stk.hasMoreTokens() )
			{
				buffer.append('|');
			}
		}
		
		return buffer.toString();
	}
}
