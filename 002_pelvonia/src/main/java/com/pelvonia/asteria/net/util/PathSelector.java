/*
 * Tests slash-separated paths against a pattern whose segments may contain '*' and '?' and whose
 * '**' segments stand for any number of segments. The constructor splits the pattern with
 * parsePath and flags each '**' segment. matchPath splits the path the same way and matches fixed
 * segments from the front, then from the back, then finds each run of segments lying between two
 * '**' in the middle. match applies the same front, back and middle steps to the characters of one
 * segment.
 */
package com.pelvonia.asteria.net.util;

import java.util.StringTokenizer;

/**
 * Path selector.
 */
public class PathSelector {
  /**
   * Pattern segments from parsePath, so '/a/b' and 'a//b' both give the two segments a and b.
   */
  private char[][] _pattern = null;
  private boolean[] _pattern_wildwild = null;
  private boolean _ball;

  /**
   * Creates new PathSelector object. It supports ant-style pattern matching.
   *
   * @param  pattern    ant-style pattern matching.
   */
  public PathSelector(String pattern) {
    // These four patterns match any path, so no segments are parsed and matchPath returns true at
    // once.
    if (pattern.equals("**") || pattern.equals("/**") || pattern.equals("**/*") || pattern.equals("/**/*")) {
      _ball = true;
    } else {
      _ball = false;
      _pattern = PathSelector.parsePath(pattern);
      _pattern_wildwild = new boolean[_pattern.length];
      for (int i=0;i<_pattern.length;++i) {
        _pattern_wildwild[i] = ((_pattern[i].length==2) && (_pattern[i][0]=='*') && (_pattern[i][1]=='*'));
      }
    }
  }

  public boolean matchPath(String s) {
    if (_ball) return true;

    char[][] str = PathSelector.parsePath(s);

    int patStartIndex = 0;
    int patEndIndex = _pattern.length-1;
    int strStartIndex = 0;
    int strEndIndex = str.length-1;

    // Consumes leading segments pairwise until the first '**' in the pattern or either side runs
    // out; any mismatch fails the whole path.
    for (;(patStartIndex<=patEndIndex)&&(strStartIndex<=strEndIndex)&&(!_pattern_wildwild[patStartIndex]);++patStartIndex,++strStartIndex) {
      if (!match(_pattern[patStartIndex], str[strStartIndex])) {
        return false;
      }
    }
    if (strStartIndex>strEndIndex) {
      for (int i=patStartIndex;i<=patEndIndex;++i) {
        if (!_pattern_wildwild[i]) {
          return false;
        }
      }
      return true;
    } else if (patStartIndex>patEndIndex) {
      return false;
    }

    // Consumes trailing segments from the end until the last '**' is reached.
    for (;(patStartIndex<=patEndIndex)&&(strStartIndex<=strEndIndex)&&(!_pattern_wildwild[patEndIndex]);--patEndIndex,--strEndIndex) {
      if (!match(_pattern[patEndIndex],str[strEndIndex])) {
        return false;
      }
    }
    if (strStartIndex>strEndIndex) {
      for (int i=patStartIndex;i<=patEndIndex;++i) {
        if (!_pattern_wildwild[i]) {
          return false;
        }
      }
      return true;
    }

    // also stop once every path segment is consumed
    while(patStartIndex!=patEndIndex && strStartIndex<=strEndIndex ) {
      // Finds the next '**' after the current one; the back scan left a '**' at patEndIndex, so
      // one is found.
      int patTmpIndex = -1;
      for (int i=patStartIndex+1;i<=patEndIndex;++i) {
        if (_pattern_wildwild[i]) {
          patTmpIndex = i;
          break;
        }
      }
      // Adjacent '**' segments collapse into one.
      if (patTmpIndex==(patStartIndex+1)) {
        ++patStartIndex;
      } else {
        int patLength = patTmpIndex-patStartIndex-1;
        int strLength = strEndIndex - strStartIndex + 1;
        int foundIndex = -1;
search_loop:
        for (int i=0;i<=(strLength-patLength);++i) {
          for (int j=0;j<patLength;++j) {
            if (!match(_pattern[patStartIndex+j+1], str[strStartIndex+i+j])) {
              continue search_loop;
            }
          }
          foundIndex = strStartIndex+i;
          break;
        }
        if (foundIndex==-1) {
          return false;
        }
        // Resumes at the closing '**', with the path continuing just after the matched run.
        patStartIndex = patTmpIndex;
        strStartIndex = foundIndex+patLength;
      }
    }
    for (int i=patStartIndex;i<=patEndIndex;++i) {
      if (!_pattern_wildwild[i]) {
        return false;
      }
    }
    return true;
  }

  /**
   * Matches one segment, where '*' covers any run of characters, including none, and '?' covers
   * exactly one.
   */
  public static boolean match(char[] pattern,char[] str) {
    int patStartIndex = 0;
    int patEndIndex = pattern.length-1;
    int strStartIndex = 0;
    int strEndIndex = str.length-1;

    int i;
    for (i=0;i<=patEndIndex;++i) {
      if (pattern[i]=='*') {
        break;
      }
    }
    // No '*': lengths must be equal and each character must match or be '?', e.g. 'a?c' matches
    // 'abc' but not 'ab'.
    if (i>patEndIndex) {
      if (patEndIndex!=strEndIndex) {
        return false;
      }
      for (int t=0;t<=patEndIndex;++t) {
        char c = pattern[t];
        if (c!='?' && c!=str[t]) {
          return false;
        }
      }
      return true;
    }

    // A pattern that is only '*' matches any segment.
    if (patEndIndex==0) {
      return true;
    }

    char c = pattern[patStartIndex];
    while (c!='*' && strStartIndex<=strEndIndex) {
      if (c!='?' && c!=str[strStartIndex]) {
        return false;
      }
      c = pattern[++patStartIndex];
      ++strStartIndex;
    }
    // Segment used up: only '*' may remain, e.g. 'ab*' matches 'ab'.
    if (strStartIndex>strEndIndex) {
      for (i=patStartIndex;i<=patEndIndex;++i) {
        if (pattern[i]!='*') {
          return false;
        }
      }
      return true;
    }

    // Characters after the last '*' are checked against the end, e.g. '*.html' compares l, m, t, h
    // and the dot backwards.
    c = pattern[patEndIndex];
    while (c!='*' && strStartIndex<=strEndIndex) {
      if (c!='?' && c!=str[strEndIndex]) {
        return false;
      }
      c = pattern[--patEndIndex];
      --strEndIndex;
    }
    if (strStartIndex>strEndIndex) {
      for (i=patStartIndex;i<=patEndIndex;++i) {
        if (pattern[i]!='*') {
          return false;
        }
      }
      return true;
    }
    // also stop once every character is consumed
    while(patStartIndex!=patEndIndex && strStartIndex<=strEndIndex ) {
      int patTmpIndex = -1;
      for (i=patStartIndex+1;i<=patEndIndex;++i) {
        if (pattern[i]=='*') {
          patTmpIndex = i;
          break;
        }
      }
      if (patTmpIndex==(patStartIndex+1)) {
        ++patStartIndex;
      } else {
        int patLength = patTmpIndex-patStartIndex-1;
        int strLength = strEndIndex - strStartIndex + 1;
        int foundIndex = -1;
search_loop:
        for (i=0;i<=(strLength-patLength);++i) {
          for (int j=0;j<patLength;++j) {
            c = pattern[patStartIndex+j+1];
            if (c!='?' && c!=str[strStartIndex+i+j]) {
              continue search_loop;
            }
          }
          foundIndex = strStartIndex+i;
          break;
        }
        if (foundIndex==-1) {
          return false;
        }
        patStartIndex = patTmpIndex;
        strStartIndex = foundIndex+patLength;
      }
    }
    for (i=patStartIndex;i<=patEndIndex;++i) {
      if (pattern[i]!='*') {
        return false;
      }
    }
    return true;
  }

  /**
   * StringTokenizer drops empty tokens, so leading, trailing or doubled slashes add no segments.
   */
  protected static char[][] parsePath(String s) {
    StringTokenizer tokenizer = new StringTokenizer(s, "/");
    char[][] result = new char[tokenizer.countTokens()][];
    for (int i=0;tokenizer.hasMoreTokens();++i){
      result[i] = tokenizer.nextToken().toCharArray();
    }
    return result;
  }

  // test code
  public static void main(String[] args) {
    test("**");
    test("**/*");
    test("*.html");
    test("a/**");
    test("a/*.html");
    test("a/**/*.html");
    test("a/**/a.html");
    test("**/*.html");
    test("a/b/*.html");
  }
  private static void test(String s) {
    System.out.println(s);
    PathSelector selector = new PathSelector(s);
    test(selector, "a.html");
    test(selector, "a/b.html");
    test(selector, "a/b/a.html");
    test(selector, "a/b/c.html");
    test(selector, "a/b/c/a.html");
    test(selector, "a/b/c/d.html");
    test(selector, "a/b/c/d.bin");
    test(selector, "a/b/c/d/a.html");
    test(selector, "a/b/c/d/e.html");
    test(selector, "a/b/c/d/e.bin");
    test(selector, "**");
    test(selector, "**.*");
    test(selector, "*");
    test(selector, "a/*");
    test(selector, "a/b/*");
  }
  private static void test(PathSelector selector, String path) {
    System.out.println("  "+path+": "+selector.matchPath(path));
  }
}
