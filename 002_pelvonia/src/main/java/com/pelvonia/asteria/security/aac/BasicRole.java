/*
 * Matches dot-separated role names against this role's name, which acts as a pattern. hasRole
 * splits both into segments. A "**" segment matches any number of segments, including none, and
 * every other segment is compared by match, where '*' matches any run of characters and '?'
 * exactly one. Both matchers work the same way: they anchor the fixed parts before the first
 * wildcard and after the last, then place each fixed block between wildcards at its leftmost fit.
 * Equality and hash use only the name.
 */
package com.pelvonia.asteria.security.aac;

import java.io.Serializable;
import java.security.BasicPermission;
import java.util.StringTokenizer;

public class BasicRole extends BasicPermission implements IRole, Cloneable, Serializable
{
	private static final long serialVersionUID = 8436831373559691926L;
	private String _name;
	
	public BasicRole(String name) {
		super(name);
		_name = name;
	}
	@Override
	public String getRolename() {
		return _name;
	}
	@Override
	public boolean hasRole(Role role) {
		return hasRole(role.getRolename());
	}
	@Override
	public boolean hasRole(String role) {
		// These two catch-all patterns match any role at once, even one with no segments.
		if(_name.equals("**") || _name.equals("**.*")) {
			return true;
		}
		
		final char[][] pattern = parseRole(_name);
		final char[][] str = parseRole(role);
		
		int patStartIndex = 0;
		int patEndIndex = pattern.length - 1;
		int strStartIndex = 0;
		int strEndIndex = str.length - 1;
		
		// match leading segments up to the first "**" segment
		while((patStartIndex <= patEndIndex && strStartIndex <= strEndIndex) &&
			  (pattern[patStartIndex].length != 2 || pattern[patStartIndex][0] != '*' || pattern[patStartIndex][1] != '*')) {
			if(!match(pattern[patStartIndex], str[strStartIndex])) {
				return false;
			}
			
			++patStartIndex;
			++strStartIndex;
		}
		
		// Role segments are used up, so the pattern's remaining segments must all be "**", each of
		// which can match nothing.
		if(strStartIndex > strEndIndex) {
			for(int i = patStartIndex; i <= patEndIndex; i++) {
				if(pattern[i].length != 2 || pattern[i][0] != '*' || pattern[i][1] != '*') {
					return false;
				}
			}
			
			return true;
		}
		
		// The pattern is used up while role segments remain, so there is no match.
		if(patStartIndex > patEndIndex) {
			return false;
		}
		
		// match trailing segments back to the last "**" segment
		while((patStartIndex <= patEndIndex && strStartIndex <= strEndIndex) &&
			  (pattern[patEndIndex].length != 2 || pattern[patEndIndex][0] != '*' || pattern[patEndIndex][1] != '*')) {
			if(!match(pattern[patEndIndex], str[strEndIndex])) {
				return false;
			}
			
			--patEndIndex;
			--strEndIndex;
		}
		
		if(strStartIndex > strEndIndex) {
			for(int i = patStartIndex; i <= patEndIndex; i++) {
				if(pattern[i].length != 2 || pattern[i][0] != '*' || pattern[i][1] != '*') {
					return false;
				}
			}
			
			return true;
		}
		
		// Both pattern ends are now "**" segments, so the search always finds a next "**". For
		// example, "a.**.c.**.e" against "a.b.c.d.e" leaves the block "c", found at role index 2;
		// after that the pattern is only "**" and the role matches.
		while(patStartIndex != patEndIndex &&
			  strStartIndex <= strEndIndex) {
			int patTmpIndex = -1;
			
			for(int i = patStartIndex + 1; i <= patEndIndex; i++) {
				if(pattern[i].length == 2 && pattern[i][0] == '*' && pattern[i][1] == '*') {
					patTmpIndex = i;
					break;
				}
			}
			
			// Adjacent "**" segments collapse into one.
			if(patTmpIndex == patStartIndex + 1) {
				++patStartIndex;
				continue;
			}
			
			final int patLength = (patTmpIndex - patStartIndex - 1);
			final int strLength = (strEndIndex - strStartIndex + 1);
			int foundIndex = -1;
			
			// Takes the leftmost fit of the block. The next "**" can absorb whatever follows, so
			// an earlier fit never loses a match.
			for(int i = 0; i <= strLength - patLength; i++) {
				boolean found = true;
				
				for(int j = 0; j < patLength; j++) {
					if(!match(pattern[patStartIndex + j + 1], str[strStartIndex + i + j])) {
						found = false;
						break;
					}
				}
				
				if(found) {
					foundIndex = strStartIndex + i;
					break;
				}
			}
			
			if(foundIndex == -1) {
				return false;
			}
			
			patStartIndex = patTmpIndex;
			strStartIndex = foundIndex + patLength;
		}
		
		// Any pattern segment left over must be "**". This fails when the role ran out before
		// every block was placed.
		for(int i = patStartIndex; i <= patEndIndex; i++) {
			if(pattern[i].length != 2 || pattern[i][0] != '*' || pattern[i][1] != '*') {
				return false;
			}
		}
		
		return true;
	}
	/**
	 * Same algorithm as hasRole but on characters. For example, "ab*cd" against "abxxcd" anchors
	 * "ab" and "cd", and the leftover "xx" falls to the '*'.
	 */
	private static boolean match(char[] pattern, char[] str) {
		int patStartIndex = 0;
		int patEndIndex = pattern.length - 1;
		int strStartIndex = 0;
		int strEndIndex = str.length - 1;
		char c;
		
		int i;
		// look for the first '*' in the pattern
		for(i = 0; i <= patEndIndex && pattern[i] != '*'; i++) {
			// NOP
		}
		// With no '*' in the pattern, lengths must be equal and each character must match, with
		// '?' matching any one character.
		if(i > patEndIndex) {
			// exact match
			if(patEndIndex != strEndIndex) {
				return false;
			}
			for(i = 0; i <= patEndIndex; i++) {
				c = pattern[i];
				if(c != '?' && c != str[i]) {
					return false;
				}
			}
			
			return true;
		}
		
		// '*' match
		if(patEndIndex == 0) {
			return true;
		}
		
		// This cannot run past the pattern's end, because a '*' is known to lie ahead.
		while((c = pattern[patStartIndex]) != '*' && strStartIndex <= strEndIndex) {
			if(c != '?' && c != str[strStartIndex]) {
				return false;
			}
			
			++patStartIndex;
			++strStartIndex;
		}
		
		if(strStartIndex > strEndIndex) {
			for(i = patStartIndex; i <= patEndIndex; i++) {
				if(pattern[i] != '*') {
					return false;
				}
			}
			
			return true;
		}
		
		while((c = pattern[patEndIndex]) != '*' && strStartIndex <= strEndIndex) {
			if(c != '?' && c != str[strEndIndex]) {
				return false;
			}
			
			--patEndIndex;
			--strEndIndex;
		}
		
		if(strStartIndex > strEndIndex) {
			for(i = patStartIndex; i <= patEndIndex; i++) {
				if(pattern[i] != '*') {
					return false;
				}
			}
			
			return true;
		}
		
		while(patStartIndex != patEndIndex &&
			  strStartIndex <= strEndIndex) {
			int patTmpIndex = -1;
			
			for(i = patStartIndex + 1; i <= patEndIndex; i++) {
				if(pattern[i] == '*') {
					patTmpIndex = i;
					break;
				}
			}
			
			if(patTmpIndex == patStartIndex + 1) {
				++patStartIndex;
				continue;
			}
			
			final int patLength = (patTmpIndex - patStartIndex - 1);
			final int strLength = (strEndIndex - strStartIndex + 1);
			int foundIndex = -1;
			
			for(i = 0; i <= strLength - patLength; i++) {
				boolean found = true;
				
				for(int j = 0; j < patLength; j++) {
					c = pattern[patStartIndex + j + 1];
					if(c != '?' && c != str[strStartIndex + i + j]) {
						found = false;
						break;
					}
				}
				
				if(found) {
					foundIndex = strStartIndex + i;
					break;
				}
			}
			
			if(foundIndex == -1) {
				return false;
			}
			
			patStartIndex = patTmpIndex;
			strStartIndex = foundIndex + patLength;
		}
		
		for(i = patStartIndex; i <= patEndIndex; i++) {
			if(pattern[i] != '*') {
				return false;
			}
		}
		
		return true;
	}
	/**
	 * StringTokenizer skips empty tokens, so "a..b" gives segments a and b and leading or trailing
	 * dots are dropped; every segment is non-empty.
	 */
	private static char[][] parseRole(String s) {
		final StringTokenizer tokenizer = new StringTokenizer(s, ".");
		final char[][] result = new char[tokenizer.countTokens()][];
		
		int i = 0;
		while(tokenizer.hasMoreTokens()) {
			result[i] = tokenizer.nextToken().toCharArray();
			++i;
		}
		
		return result;
	}
	
	@Override
	public String toString() {
		return new StringBuilder(64).append("BasicRole{name=\"")
									 .append(_name)
									 .append("\"}")
									 .toString();
	}
	@Override
	public Object clone() {
		try {
			final BasicRole basicrole = (BasicRole)super.clone();
			basicrole._name = _name;
			
			return basicrole;
		}
		catch(CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}
	/**
	 * Two roles are equal when their names are equal, which agrees with hashCode; what the
	 * patterns match is not considered.
	 */
	@Override
	public boolean equals(Object o) {
		return (o instanceof BasicRole && ((BasicRole)o)._name.equals(_name));
	}
	@Override
	public int hashCode() {
		return _name.hashCode();
	}
}
