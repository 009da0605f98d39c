/*
 * Applies the same accept rules as PatternFilenameFilter: excludes are checked first, and an empty
 * include list accepts everything else. Each glob, however, is turned into a regular expression
 * when it is added, and it must match the whole file name. When a pattern is not case-sensitive,
 * it is built with CASE_INSENSITIVE.
 */
package com.pelvonia.asteria.util.file;

import com.pelvonia.asteria.util.text.PatternFactory;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class RegexpPatternFilenameFilter implements FilenameFilter, FileFilter {
  private static final boolean DEFAULT_CASE_SENSITIVE = (File.separatorChar == '/');

  private ArrayList<Pattern> _includes = new ArrayList<Pattern>();
  private ArrayList<Pattern> _excludes = new ArrayList<Pattern>();

  public RegexpPatternFilenameFilter() {}

  public RegexpPatternFilenameFilter(String patterns) throws PatternSyntaxException {
    // Each token split on ';' or ',' becomes an include.
    StringTokenizer st = new StringTokenizer(patterns, ";,");
    while (st.hasMoreTokens()) {
      addIncludes(st.nextToken());
    }
  }

  public void addIncludes(String pattern) throws PatternSyntaxException {
    addIncludes(pattern, DEFAULT_CASE_SENSITIVE);
  }

  public void addIncludes(String pattern, boolean caseSensitive) throws PatternSyntaxException {
    // The flag is inverted because getPattern takes whether to ignore case.
    _includes.add(getPattern(pattern, !caseSensitive));
  }

  public void addExcludes(String pattern) throws PatternSyntaxException {
    addExcludes(pattern, DEFAULT_CASE_SENSITIVE);
  }

  public void addExcludes(String pattern, boolean caseSensitive) throws PatternSyntaxException {
    _excludes.add(getPattern(pattern, !caseSensitive));
  }

  public boolean accept(File dir, String name)  {
    return accept(name);
  }

  public boolean accept(File pathname) {
    return accept(pathname.getName());
  }

  public boolean accept(String name) {
    for (int i = 0; i < _excludes.size(); i++) {
      Pattern p = _excludes.get(i);
      Matcher m = p.matcher(name);
      // matches() requires the whole name to fit, so "*.txt" rejects "a.txt.bak".
      if (m.matches()) {
        return false;
      }
    }

    if (_includes.size() == 0) {
      return true;
    }

    for (int i = 0; i < _includes.size(); i++) {
      Pattern p = _includes.get(i);
      Matcher m = p.matcher(name);
      if (m.matches()) {
        return true;
      }
    }
    return false;
  }

  private Pattern getPattern(String regexp, boolean isCaseInsensitive) throws PatternSyntaxException {
    int flags = 0;
    if (isCaseInsensitive) {
      flags |= Pattern.CASE_INSENSITIVE;
    }
    return PatternFactory.build(createGlobRegexp(regexp), flags);
  }

  private String createGlobRegexp(String regexp) {
    // Dots are escaped before '*' becomes ".*", because otherwise the dots produced for '*' and
    // '?' would be escaped too. For example, "*.txt" becomes ".*[.]txt". Other regex characters
    // such as brackets or '+' pass through and keep their regex meaning.
    regexp = regexp.replaceAll("\\.","[.]");
    regexp = regexp.replaceAll("\\*",".*");
    regexp = regexp.replaceAll("\\?",".");
    return regexp;
  }
}
