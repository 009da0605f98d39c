package com.pelvonia.asteria.net.util;

import com.pelvonia.asteria.net.NetException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

/**
 *
 * InetAddresses selector.
 *
 * @see com.pelvonia.asteria.net.util.InetAddressSelector
 */
public class InetAddressesSelector {
  /**
   * Stays null until a pattern is added. A null or empty list matches nothing.
   */
  private InetAddressSelector[] _selectors;

  /**
   * Creates new InetAddressesSelector object.
   */
  public InetAddressesSelector() {
    _selectors = null;
  }
  /**
   * Creates new InetAddressesSelector object.
   *
   * @param  patterns  comma separated InetAddresses patterns. ex. 192.168.0.*,127.0.1.*
   */
  public InetAddressesSelector(String patterns) throws NetException {
    // Patterns are comma-separated, and an empty string gives an empty list. One bad pattern makes
    // the whole constructor throw.
    StringTokenizer tokenizer = new StringTokenizer(patterns, ",");
    _selectors = new InetAddressSelector[tokenizer.countTokens()];
    int i=0;
    while(tokenizer.hasMoreTokens()) {
      _selectors[i++] = new InetAddressSelector(tokenizer.nextToken());
    }
  }

  /**
   *
   * @param  address        IP address to select.
   * @exception NullPointerException
   */
  public void addPattern(InetAddress address) throws NetException {
    // Goes through the textual address, which InetAddressSelector looks up again as a host name.
    addPattern(address.getHostAddress());
  }
  /**
   *
   * @param  pattern        IP address pattern to select.
   */
  public void addPattern(String pattern) throws NetException {
    if (_selectors==null) {
      _selectors = new InetAddressSelector[1];
      _selectors[0] = new InetAddressSelector(pattern);
    } else {
      // Grows the array by one for each added pattern, copying the existing selectors.
      InetAddressSelector[] selectors = new InetAddressSelector[_selectors.length+1];
      System.arraycopy(_selectors, 0, selectors, 0, _selectors.length);
      selectors[_selectors.length] = new InetAddressSelector(pattern);
      _selectors = selectors;
    }
  }

  /**
   *
   * @param  s  IP address for match.
   * @see    InetAddress#getByName(String)
   */
  public boolean match(String s) {
    try{
      return match(InetAddress.getByName(s));
    } catch (UnknownHostException e){
    }
    return false;
  }
  /**
   *
   * @param  address  InetAddress object for match.
   * @see    InetAddress
   */
  public boolean match(InetAddress address){
    if (_selectors!=null) {
      // Matches as soon as any single selector matches, checking them in order.
      for (int i=0;i<_selectors.length;++i) {
        if (_selectors[i].match(address)) {
          return true;
        }
      }
    }
    return false;
  }

}
