/*
 * Binds a server socket to a free port taken from a PortRange, trying ports in rotation from the
 * range's current position. Both creation methods give up after one full lap, when next() returns
 * the starting port again, and rethrow the last bind failure. The range keeps its position between
 * calls, so a later call resumes where the previous one stopped.
 */
package com.elrorio.inet.util;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import javax.net.ServerSocketFactory;

public class ServerSocketUtil {

  public static ServerSocket createServerSocket(PortRange portRange) throws Exception {
    ServerSocket ss = new ServerSocket();
    ss.setReuseAddress(true);
    Exception error;
    // The first port marks the end of the lap, so a range holding one port is tried exactly once.
    int initialPort = portRange.next();
    int port = initialPort;
    while (true) {
      try {
        ss.bind(new InetSocketAddress(port));
        return ss;
      } catch (Exception e) {
        error = e;
      }
      port = portRange.next();
      if (port == initialPort) {
        throw error;
      }
    }
  }

  public static ServerSocket createServerSocket(ServerSocketFactory factory, PortRange portRange) throws Exception {
    Exception error;
    int initialPort = portRange.next();
    int port = initialPort;
    while (true) {
      try {
        ServerSocket ss = factory.createServerSocket(port, 0);
        ss.setReuseAddress(true);
        return ss;
      } catch (Exception e) {
        error = e;
      }
      port = portRange.next();
      if (port == initialPort) {
        throw error;
      }
    }
  }

  private ServerSocketUtil() {
  }

  /**
   * Cyclic counter over start..end inclusive. Each next() returns the current port and wraps to
   * start after end, e.g. 5000..5002 yields 5000, 5001, 5002, 5000.
   */
  public static class PortRange {

    public final int start;
    public final int end;

    private int index;

    public PortRange(int start, int end) {
      this.start = start;
      this.end = end;
      index = this.start;
    }

    public int next() {
      int ret = index++;
      if (index > end) {
        index = start;
      }
      return ret;
    }

    @Override
    public String toString() {
      return "PortRange {" + "start=" + start + ", end=" + end + ", index=" + index + '}';
    }
  }
}
