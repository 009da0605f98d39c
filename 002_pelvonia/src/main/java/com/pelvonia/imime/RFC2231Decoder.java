/*
 * Collects header parameters whose names follow the RFC 2231 form and rebuilds their values. add
 * passes each name to Info, which splits it into a base name, a segment index and an encoded flag.
 * Unsegmented parameters and segment 0 go to the start list, and later segments go to the second
 * list. decode walks the start list and appends segments 1, 2, ... of the same name until one is
 * missing. It then percent-decodes the joined value when the first segment's name ended in '*'.
 */
package com.pelvonia.imime;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class RFC2231Decoder
{
  /**
   * Entries with index -1 or 0, in the order added; each one yields exactly one result pair.
   */
  private List<Info> _startList = new ArrayList<Info>();
  /**
   * Segments with index 1 or more; search removes each one as it is joined to its segment 0.
   */
  private List<Info> _secondList = new LinkedList<Info>();
  
  private static boolean isDigit(char c) {
    if ('0' <= c && c <= '9')
      return true;
    return false;
  }
  
  /**
   * True when the name ends with '*' or with digits preceded by '*': "title*" and "title*2" pass,
   * "title2" and "2" fail.
   */
  public static boolean isRFC2231Name(String name) {
    if (name == null)
      return false;
    
    int len = name.length();
    if (len == 0)
      return false;
    
    char lastChar = name.charAt(name.length()-1);
    if (lastChar == '*')
      return true;
    
    if (!isDigit(lastChar))
      return false;
    
    for (int i = len - 2; i >= 0; i--) {
      char c = name.charAt(i);
      if (c == '*')
        return true;
      if (!isDigit(c))
        return false;
    }
    
    return false;
  }

  public void add(String name, ByteBuffer value) {
    Info info = new Info(name, value);
    if (info.getIndex() <= 0)
      _startList.add(info);
    else
      _secondList.add(info);
  }
  
  public boolean hasParameter() {
    return _startList.size() > 0;
  }
  
  public List<Pair> decode() throws UnsupportedEncodingException {
    List<Pair> ret = new ArrayList<Pair>();
    for (int i = 0; i < _startList.size(); i++) {
      Pair pair = decode(_startList.get(i));
      ret.add(pair);
    }
    return ret;
  }
  
  private Pair decode(Info info) throws UnsupportedEncodingException {
    String name = info.getName();
    // Only segment 0 gathers continuations. For title*0 with title*1 and title*3 present, title*1
    // is appended and the loop stops at the missing 2, so title*3 is never used. The append
    // changes the first segment's own buffer.
    if (info.getIndex() == 0) {
      int idx = 1;
      Info next = search(name, idx++);
      while (next != null) {
        info.getValue().append(next.getValue());
        next = search(name, idx++);
      }
    }
    
    String value = info.getValue().toString("UTF8");
    // The encoded flag comes from the first segment alone.
    if (info.isEncoded())
      value = decodeValue(value);

    return new Pair(name, value);    
  }
  
  /**
   * Expects charset'language'text, drops the language, turns %XX into the byte XX and reads the
   * bytes in that charset; us-ascii'en'a%41 gives aA. Without two quotes the value is returned as
   * is.
   */
  private String decodeValue(String value) throws UnsupportedEncodingException {
    int idx1 = value.indexOf('\'');
    if (idx1 == -1)
      return value;
    int idx2 = value.indexOf('\'', idx1 + 1);
    if (idx2 == -1)
      return value;
    
    String charset = value.substring(0, idx1);
    value = value.substring(idx2 + 1);
    
    ByteBuffer buf = new ByteBuffer();
    int len = value.length();
    int idx = 0;
    while (idx < len) {
      char c = value.charAt(idx++);
      if (c != '%') {
        buf.append((byte) c);
        continue;
      }
      
      char c1 = idx < len ? value.charAt(idx++) : 0;
      char c2 = idx < len ? value.charAt(idx++) : 0;
      // Only digits and uppercase A-F count as hex digits here.
      if (isValidEncodedChar(c1) && isValidEncodedChar(c2)) {
        int code = getCode(c1);
        code <<= 4;
        code += getCode(c2);
        buf.append((byte) code);
      }
    }
    
    return buf.toString(charset);
  }
  
  private static boolean isValidEncodedChar(char c) {
    return ('0' <= c && c <= '9') || ('A' <= c && c <= 'F');
  }
  
  private static byte getCode(char c) {
    return (byte) ('0' <= c && c <= '9' ? c - '0' : c - 'A' + 10);
  }
  
  /**
   * Removing the match keeps a segment from being joined twice.
   */
  private Info search(String name, int idx) {
    if (_secondList.size() == 0)
      return null;
    
    Iterator<Info> it = _secondList.iterator();
    while (it.hasNext()) {
      Info info = it.next();
      if (!name.equals(info.getName()))
        continue;
      if (idx != info.getIndex())
        continue;
      
      it.remove();
      return info;
    }
    return null;
  }
  
  public static class Info {
    private String _name;
    private ByteBuffer _value;
    private int _index;
    private boolean _bEncoded = false;
    
    /**
     * For title*1* the trailing '*' sets encoded, then the digits after the last '*' give index 1
     * and name title. A name with no '*' before its digits, or with no digits, keeps index -1.
     */
    public Info(String name, ByteBuffer value) {
      _value = value;
      int len = name.length();
      char lastChar = name.charAt(len-1);
      if (lastChar == '*') {
        _bEncoded = true;
        len -= 1;
        name = name.substring(0, len);
        lastChar = name.charAt(len-1);
      }
      
      if (isDigit(lastChar)) {
        int idx = name.lastIndexOf('*');
        if (idx == -1) {
          _index = -1;
          _name = name.substring(0, len);
        } else {
          _name = name.substring(0, idx);
          try {
            // Digits too many for an int fall back to index -1, which puts the entry in the start
            // list.
            _index = Integer.parseInt(name.substring(idx+1, len));
          } catch (NumberFormatException e) {
            _index = -1;
          }
        }
      } else {
        _index = -1;
        _name = name.substring(0, len);
      }
    }
    
    public String getName() {
      return _name;
    }
    
    public ByteBuffer getValue() {
      return _value;
    }
    
    public int getIndex() {
      return _index;
    }
    
    public boolean isEncoded() {
      return _bEncoded;
    }
  }
}
