/*
 * Splits a string on whitespace into tokens and appends each token to the caller's list, after any
 * entries it already holds.
 */
package com.pelvonia.ipex.util;

import java.util.ArrayList;

public class GlobalFunctions
{
  /**
   * Always returns true. For example, "  a bc " adds "a" and "bc", while an empty or
   * all-whitespace string adds nothing; whitespace is judged by Character.isWhitespace.
   */
  public static boolean expandWhitespaceSeparatedList(String strList,
                                                      ArrayList<String> vec)
  {
    int iBegin = 0;
    while(iBegin < strList.length() && Character.isWhitespace(strList.charAt(iBegin))) ++iBegin;
    if(iBegin >= strList.length())
    {
      return true;
    }
    int iEnd = iBegin;
    while(iEnd < strList.length() && !Character.isWhitespace(strList.charAt(iEnd))) ++iEnd;
    while(true)
    {
      vec.add(strList.substring(iBegin, iEnd));
      if(iEnd >= strList.length())
      {
        break;
      }
      else
      {
        // Each pass skips the gap after the previous token, so trailing whitespace ends the loop
        // without adding an empty token.
        iBegin = iEnd;
        while(iBegin < strList.length() && Character.isWhitespace(strList.charAt(iBegin))) ++iBegin;
        if(iBegin >= strList.length())
        {
          break;
        }
        iEnd = iBegin;
        while(iEnd < strList.length() && !Character.isWhitespace(strList.charAt(iEnd))) ++iEnd;
      }
    }
    return true;
  }
}
