/*
 * Adapts a fixed input stream and output stream to DataSource, where a null stream marks that
 * direction as unsupported. Each call returns the same stream instance rather than opening a new
 * one.
 */
package com.elrorio.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ComponentSource implements DataSource {

  private final InputStream in;
  private final OutputStream out;

  public ComponentSource(InputStream in, OutputStream out) {
    this.in = in;
    this.out = out;
  }

  @Override
  public boolean writeAllowed() {
    return out != null;
  }

  @Override
  public boolean readAllowed() {
    return in != null;
  }

  @Override
  public InputStream getInputStream() throws IOException {
    // Throws rather than returning null so callers fail with an IOException; readAllowed lets them
    // check first.
    if (in == null) {
      throw new IOException("Unsupported operation.");
    }
    return in;
  }

  @Override
  public OutputStream getOutputStream() throws IOException {
    if (out == null) {
      throw new IOException("Unsupported operation.");
    }
    return out;
  }

  @Override
  public String toString() {
    return "StreamSource {" +
           "in=" + in +
           ", out=" + out +
           '}';
  }

}
