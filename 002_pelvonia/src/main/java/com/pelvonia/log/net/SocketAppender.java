/*
 * Writes events as Java serialized objects through one ObjectOutputStream kept across calls.
 * activateOptions resolves the host and makes the first connection; until it succeeds, append
 * drops every event because address is null. A failed connect or write clears the stream and sets
 * nextConnectTime. A later append then retries on the caller's thread.
 */
package com.pelvonia.log.net;

import com.pelvonia.log.AppenderSkeleton;
import com.pelvonia.log.spi.ErrorHandler;
import com.pelvonia.log.spi.LoggingEvent;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Sends each event, serialized, to a log server at RemoteHost:Port (default port 29898). When
 * the connection is lost, events are dropped and a new connection is tried at the next event once
 * ReconnectionDelay milliseconds (default 30000) have passed; 0 never retries.
 */
public class SocketAppender extends AppenderSkeleton {

  public static final int DEFAULT_PORT = 29898;

  public static final int DEFAULT_RECONNECTION_DELAY = 30000;

  /** The stream is reset after this many events so it does not keep every sent object. */
  private static final int RESET_FREQUENCY = 1;

  private String remoteHost;

  private InetAddress address;

  private int port = DEFAULT_PORT;

  private int reconnectionDelay = DEFAULT_RECONNECTION_DELAY;

  private ObjectOutputStream oos;

  private long nextConnectTime = 0;

  private int counter = 0;

  public SocketAppender() {
  }

  public void activateOptions() {
    if (remoteHost == null) {
      errorHandler.error("No remote host is set for SocketAppender named \"" + name + "\".");
      return;
    }
    try {
      address = InetAddress.getByName(remoteHost);
    } catch (Exception e) {
      errorHandler.error("Could not find address of [" + remoteHost + "].", e, ErrorHandler.ADDRESS_PARSE_FAILURE);
      return;
    }
    connect();
  }

  private void connect() {
    // Any earlier stream is closed before a new socket is opened.
    cleanUp();
    try {
      Socket socket = new Socket(address, port);
      oos = new ObjectOutputStream(socket.getOutputStream());
    } catch (IOException e) {
      oos = null;
      // For example, a failure at time T with the default delay allows the next attempt only from
      // T+30000.
      nextConnectTime = System.currentTimeMillis() + reconnectionDelay;
      errorHandler.error("Could not connect to remote log server at [" + remoteHost + ":" + port + "].", e,
          ErrorHandler.GENERIC_FAILURE);
    }
  }

  /**
   * The closed flag makes a second close do nothing.
   */
  public synchronized void close() {
    if (closed) {
      return;
    }
    closed = true;
    cleanUp();
  }

  private void cleanUp() {
    if (oos != null) {
      try {
        oos.close();
      } catch (IOException e) {
        // The connection is being dropped anyway.
      }
      oos = null;
    }
  }

  protected void append(LoggingEvent event) {
    if (event == null || address == null) {
      return;
    }
    if (oos == null) {
      // A delay of 0 or less turns reconnection off. Events arriving during the wait are dropped,
      // not buffered.
      if (reconnectionDelay <= 0 || System.currentTimeMillis() < nextConnectTime) {
        return;
      }
      connect();
      if (oos == null) {
        return;
      }
    }
    try {
      oos.writeObject(event);
      oos.flush();
      // With RESET_FREQUENCY 1, counter reaches 1 on every write. The stream is therefore reset
      // after each event, which clears its table of objects already written.
      if (++counter >= RESET_FREQUENCY) {
        counter = 0;
        oos.reset();
      }
    } catch (IOException e) {
      // Dropping the stream makes the next append go through the reconnect path above.
      cleanUp();
      nextConnectTime = System.currentTimeMillis() + reconnectionDelay;
      errorHandler.error("Lost connection to remote log server at [" + remoteHost + ":" + port + "].", e,
          ErrorHandler.WRITE_FAILURE);
    }
  }

  public boolean requiresLayout() {
    return false;
  }

  public void setRemoteHost(String host) {
    remoteHost = host;
  }

  public String getRemoteHost() {
    return remoteHost;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public int getPort() {
    return port;
  }

  public void setReconnectionDelay(int delay) {
    this.reconnectionDelay = delay;
  }

  public int getReconnectionDelay() {
    return reconnectionDelay;
  }
}
