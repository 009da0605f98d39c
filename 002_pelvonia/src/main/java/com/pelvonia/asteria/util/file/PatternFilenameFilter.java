/*
 * Accepts a file name when no exclude pattern matches it and either there are no include patterns
 * or one of them matches, using Ant's path-pattern matching. Each pattern keeps its own case flag,
 * which defaults to true on systems whose separator is '/'. Only the final name is tested, never
 * the directory part.
 */
package com.pelvonia.asteria.util.file;

import com.pelvonia.asteria.util.Pair;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class PatternFilenameFilter implements FilenameFilter, FileFilter {
  private static final boolean DEFAULT_CASE_SENSITIVE = (File.separatorChar == '/');
  private ArrayList<Pair<String, Boolean>> _includes = new ArrayList<Pair<String, Boolean>>();
  private ArrayList<Pair<String, Boolean>> _excludes = new ArrayList<Pair<String, Boolean>>();

  public PatternFilenameFilter() {}

  public PatternFilenameFilter(String patterns) {
    // Tokens split on ';' and ',' all become includes, so "*.java;*.xml" gives two include
    // patterns.
    StringTokenizer st = new StringTokenizer(patterns, ";,");
    while (st.hasMoreTokens()) {
      addIncludes(st.nextToken());
    }
  }

  public void addIncludes(String pattern) {
    addIncludes(pattern, DEFAULT_CASE_SENSITIVE);
  }

  public void addIncludes(String pattern, boolean caseSensitive) {
    _includes.add(new Pair<String, Boolean>(pattern, caseSensitive));
  }

  public void addExcludes(String pattern) {
    addExcludes(pattern, DEFAULT_CASE_SENSITIVE);
  }

  public void addExcludes(String pattern, boolean caseSensitive) {
    _excludes.add(new Pair<String, Boolean>(pattern, caseSensitive));
  }

  public boolean accept(File dir, String name)  {
    return accept(name);
  }

  public boolean accept(File pathname) {
    return accept(pathname.getName());
  }

  public boolean accept(String name) {
    // Excludes are checked first, so a name matching both lists is rejected.
    for (int i = 0; i < _excludes.size(); i++) {
      Pair<String, Boolean> patternInfo = _excludes.get(i);
      if (ScannerUtil.matches(patternInfo.first, name, patternInfo.second)) {
        return false;
      }
    }

    // With no includes, every name that is not excluded is accepted.
    if (_includes.size() == 0) {
      return true;
    }

    for (int i = 0; i < _includes.size(); i++) {
      Pair<String, Boolean> patternInfo = _includes.get(i);
      if (ScannerUtil.matches(patternInfo.first, name, patternInfo.second)) {
        return true;
      }
    }
    return false;
  }

  public static class ScannerUtil extends org.apache.tools.ant.DirectoryScanner {
    /**
     * Subclassing Ant's DirectoryScanner gives access to its protected static matchPath, which
     * this method simply calls.
     */
    public static boolean matches(String pattern, String str, boolean isCaseSensitive) {
      return matchPath(pattern, str, isCaseSensitive);
    }
  }
}
