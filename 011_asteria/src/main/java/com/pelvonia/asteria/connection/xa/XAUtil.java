/*
 * Static helpers that convert XA flags, prepare status codes and XAException error codes between
 * names and values. They also render an Xid as text and decide from a resource's class name
 * whether forget is reported as supported. Unmatched values come back as XA_UNKNOWN(n) rather than
 * as an error.
 */
package com.pelvonia.asteria.connection.xa;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class XAUtil {
  
  /**
   * Names must match exactly, including case. Any other name gives 0, the same value as TMNOFLAGS,
   * so callers cannot tell the two apart; a null name throws NullPointerException.
   */
  public static int strToFlag(String name) {
    if (name.equals("TMENDRSCAN")) {
      return XAResource.TMENDRSCAN;
    } else if (name.equals("TMFAIL")) {
      return XAResource.TMFAIL;
    } else if (name.equals("TMJOIN")) {
      return XAResource.TMJOIN;
    } else if (name.equals("TMNOFLAGS")) {
      return XAResource.TMNOFLAGS;
    } else if (name.equals("TMONEPHASE")) {
      return XAResource.TMONEPHASE;
    } else if (name.equals("TMRESUME")) {
      return XAResource.TMRESUME;
    } else if (name.equals("TMSTARTRSCAN")) {
      return XAResource.TMSTARTRSCAN;
    } else if (name.equals("TMSUCCESS")) {
      return XAResource.TMSUCCESS;
    } else if (name.equals("TMSUSPEND")) {
      return XAResource.TMSUSPEND;
    } else {
      return 0;
    }
  }
  
  /**
   * Compares errorCode with each constant in turn and returns the first match. XA_RBBASE and
   * XA_RBROLLBACK share the value 100, so code 100 is reported as XA_RBBASE. A code with no match,
   * such as 42, gives XA_UNKNOWN(42).
   */
  public static String getErrorCodeStr(XAException e) {
    if (e.errorCode == XAException.XA_HEURCOM) {
      return "XA_HEURCOM";
    } else if (e.errorCode == XAException.XA_HEURHAZ) {
      return "XA_HEURHAZ";
    } else if (e.errorCode == XAException.XA_HEURMIX) {
      return "XA_HEURMIX";
    } else if (e.errorCode == XAException.XA_HEURRB) {
      return "XA_HEURRB";
    } else if (e.errorCode == XAException.XA_NOMIGRATE) {
      return "XA_NOMIGRATE";
    } else if (e.errorCode == XAException.XA_RBBASE) {
      return "XA_RBBASE";
    } else if (e.errorCode == XAException.XA_RBCOMMFAIL) {
      return "XA_RBCOMMFAIL";
    } else if (e.errorCode == XAException.XA_RBDEADLOCK) {
      return "XA_RBDEADLOCK";
    } else if (e.errorCode == XAException.XA_RBEND) {
      return "XA_RBEND";
    } else if (e.errorCode == XAException.XA_RBINTEGRITY) {
      return "XA_RBINTEGRITY";
    } else if (e.errorCode == XAException.XA_RBOTHER) {
      return "XA_RBOTHER";
    } else if (e.errorCode == XAException.XA_RBPROTO) {
      return "XA_RBPROTO";
    } else if (e.errorCode == XAException.XA_RBROLLBACK) {
      return "XA_RBROLLBACK";
    } else if (e.errorCode == XAException.XA_RBTIMEOUT) {
      return "XA_RBTIMEOUT";
    } else if (e.errorCode == XAException.XA_RBTRANSIENT) {
      return "XA_RBTRANSIENT";
    } else if (e.errorCode == XAException.XA_RDONLY) {
      return "XA_RDONLY";
    } else if (e.errorCode == XAException.XA_RETRY) {
      return "XA_RETRY";
    } else if (e.errorCode == XAException.XAER_ASYNC) {
      return "XAER_ASYNC";
    } else if (e.errorCode == XAException.XAER_DUPID) {
      return "XAER_DUPID";
    } else if (e.errorCode == XAException.XAER_INVAL) {
      return "XAER_INVAL";
    } else if (e.errorCode == XAException.XAER_NOTA) {
      return "XAER_NOTA";
    } else if (e.errorCode == XAException.XAER_OUTSIDE) {
      return "XAER_OUTSIDE";
    } else if (e.errorCode == XAException.XAER_PROTO) {
      return "XAER_PROTO";
    } else if (e.errorCode == XAException.XAER_RMERR) {
      return "XAER_RMERR";
    } else if (e.errorCode == XAException.XAER_RMFAIL) {
      return "XAER_RMFAIL";
    } else {
      return "XA_UNKNOWN(" + e.errorCode + ")";
    }
  }
  
  /**
   * Matches single flag values only. A combination such as TMSUCCESS|TMONEPHASE equals no case and
   * falls to XA_UNKNOWN with its decimal value, while 0 gives TMNOFLAGS.
   */
  public static String getFlagStr(int flag) {
    switch (flag) {
    case XAResource.TMJOIN:
      return "TMJOIN";
    case XAResource.TMONEPHASE:
      return "TMONEPHASE";
    case XAResource.TMRESUME:
      return "TMRESUME";
    case XAResource.TMSUCCESS:
      return "TMSUCCESS";
    case XAResource.TMSUSPEND:
      return "TMSUSPEND";
    case XAResource.TMNOFLAGS:
      return "TMNOFLAGS";
    case XAResource.TMFAIL:
      return "TMFAIL";
    case XAResource.TMENDRSCAN:
      return "TMENDRSCAN";
    case XAResource.TMSTARTRSCAN:
      return "TMSTARTRSCAN";
    default:
      return "XA_UNKNOWN(" + flag + ")";
    }
  }
  
  /**
   * Only the two prepare results are named: 0 gives XA_OK, 3 gives XA_RDONLY, and 5 gives
   * XA_UNKNOWN(5).
   */
  public static String getStatusStr(int status) {
    switch (status) {
    case XAResource.XA_OK:
      return "XA_OK";
    case XAResource.XA_RDONLY:
      return "XA_RDONLY";
    default:
      return "XA_UNKNOWN(" + status + ")";
    }
  }
  
  /**
   * Produces formatId:globalId:branch. For example, format 1 with global id bytes "tx1" and branch
   * bytes {0x0a} gives 1:tx1:+a.
   */
  public static String toString(Xid xid) {
    
    StringBuilder buf = new StringBuilder();
    
    buf.append(xid.getFormatId()).append(':');
    appendBuffer(xid.getGlobalTransactionId(), buf);
    buf.append(':');
    appendBuffer(xid.getBranchQualifier(), buf);
    
    return buf.toString();
    
  }
  
  private static void appendBuffer(byte[] data, StringBuilder buf) {
    for (int i = 0; i < data.length; i++) {
      byte b = data[i];
      // Printable ASCII bytes (32 to 126) are copied as characters. Any other byte becomes '+'
      // followed by Integer.toHexString of the sign-extended value, so 10 gives +a and -1 gives
      // +ffffffff.
      if (b >= 32 && b < 127) {
        buf.append((char) b);
      } else {
        buf.append('+').append(Integer.toHexString(b));
      }
    }
  }
  
  /**
   * Returns false when the resource's class name contains postgres, oracle or mysql as a
   * case-sensitive substring, and true for every other class.
   */
  public static boolean isForgetSupported(XAResource xres) {
    String clazz = xres.getClass().getName();
    
    if (clazz.contains("postgres")) {
      return false;
    }
    
    if (clazz.contains("oracle")) {
      return false;
    }
    
    if (clazz.contains("mysql")) {
      return false;
    }
    
    return true;
  }
  
}
