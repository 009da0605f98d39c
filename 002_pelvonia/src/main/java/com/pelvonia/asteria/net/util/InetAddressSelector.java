package com.pelvonia.asteria.net.util;

import com.pelvonia.asteria.net.NetException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

/**
 *
 * Address selector.
 * You can specify address pattern to match to the IP address.
 *
 */
public class InetAddressSelector {
  /**
   * Pattern bytes are compared with the address bytes ANDed with _mask. Both arrays hold four
   * bytes, so only IPv4 is handled.
   */
  private byte[] _pattern;
  private byte[] _mask;

  /**
   * Indexed by the leftover bit count, 0 to 7, for the one byte that is partly masked.
   */
  private static final byte[] _maskset = { 0, (byte)0x80, (byte)0xc0, (byte)0xe0, (byte)0xf0, (byte)0xf8, (byte)0xfc, (byte)0xfe };

  /**
   * Creates new InetAddressSelector object.
   *
   * @param  pattern  InetAddresses pattern. ex. 192.168.0.*, localhost, 192.168.0.0/16
   */
  public InetAddressSelector(String pattern) throws NetException {
    _pattern = new byte[4];
    _mask = new byte[4];
    try {
      // The pattern is first tried as a host name or literal address. If that lookup fails, it is
      // parsed as a wildcard or CIDR pattern.
      InetAddress address = InetAddress.getByName(pattern);
      parsePattern(address.getHostAddress());
    } catch(UnknownHostException e) {
      parsePattern(pattern);
    }
  }
  /**
   * Creates new InetAddressSelector object.
   *
   * @param  address        InetAddresses
   */
  public InetAddressSelector(java.net.InetAddress address) throws NetException {
    _pattern = new byte[4];
    _mask = new byte[4];
    parsePattern(address.getHostAddress());
  }
  /**
   * Parses an IPv4 pattern with optional '*' parts and CIDR suffix into pattern and mask.
   *
   * @param  pattern  address pattern.
   */
  private void parsePattern(String pattern) throws NetException {
    int index = pattern.indexOf('/');
    int mask = _pattern.length*8;
    if (index>=0) {
      // CIDR
      try {
        mask = Integer.parseInt(pattern.substring(index+1));
        if (mask>(_pattern.length * 8)) {
          throw new NetException();
        }
      } catch(NumberFormatException e) {
        throw new NetException(e);
      }
      pattern = pattern.substring(0, index);
    }
    StringTokenizer tokenizer = new StringTokenizer(pattern, ".");
    if (tokenizer.countTokens()!=_pattern.length) {
      throw new NetException();
    }
    for (int i=0;tokenizer.hasMoreTokens();++i) {
      String s = tokenizer.nextToken();
      if (s.equals("*")) {
        _pattern[i] = 0;
        // A '*' in part i cuts the mask down to the bits before that part; for example, 10.1.*.*
        // gives 16 bits.
        if (mask>i*8) {
          mask = i*8;
        }
      } else {
        try {
          int address = Integer.parseInt(s);
          if (address>255) {
            throw new NetException();
          }
          _pattern[i] = (byte)address;
        } catch(NumberFormatException e) {
          throw new NetException(e);
        }
      }
    }
    // Spreads the bit count over the four bytes. For example, 20 bits gives two 0xff bytes, then
    // _maskset[4], then _maskset[0].
    for (int i=0;i<_mask.length;++i) {
      if (mask>=8) {
        _mask[i] = (byte)0xff;
        mask -= 8;
      } else {
        _mask[i] = _maskset[mask];
        mask = 0;
      }
      _pattern[i] &= _mask[i];
    }
  }

  /**
   *
   * @param  s  IP address for match.
   * @see    InetAddress#getByName(String)
   */
  public boolean match(String s) {
    // Names that cannot be resolved simply do not match.
    try {
      return match(InetAddress.getByName(s));
    } catch(UnknownHostException e) {
      return false;
    }
  }
  /**
   *
   * @param  address  InetAddress object for match.
   * @see    InetAddress
   */
  public boolean match(InetAddress address) {
    byte[] baddress = address.getAddress();
    // An IPv6 address has 16 bytes, so it never matches.
    if (baddress.length!=_pattern.length) {
      return false;
    }
    for (int i=0;i<_pattern.length;++i) {
      if (_pattern[i]!=(byte)(baddress[i] & _mask[i])) {
        return false;
      }
    }
    return true;
  }

}
