/*
 * Sends a hand-built request over a raw socket and prints the whole reply twice, first as
 * characters and then as a hex dump. exec opens the socket, has request write the header bytes,
 * reads to end of stream into a ByteBuffer and closes the socket before printing, so nothing is
 * shown until the stream ends.
 */
package com.pelvonia.asteria.net.http.test;

import com.pelvonia.imime.ByteBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.URL;

/**
 * Testing class.
 */
public class Main {
  public static void main(String args[]) {
  }

  private static final byte[] CRLF = { 0x0d, 0x0a };
  private static final byte[] SPACE = { 0x20 };
  private static final byte[] PROTOCOL = { 0x48, 0x54, 0x54, 0x50, 0x2f, 0x31, 0x2e, 0x31 };
  private static final byte[] HOST = { 0x48, 0x6f, 0x73, 0x74, 0x3a, 0x20 };
  private static final byte[] COLON = { 0x3a };
  private static final char[] HEXADECIMAL = {
      '0', '1', '2', '3', '4', '5', '6', '7',
      '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

  /**
   * Writes method, path and PROTOCOL as the first line, then HOST and the URL's host, with ':port'
   * added unless the port is 80, and ends with an empty line; flush sends it all before the caller
   * reads.
   */
  private static void request(OutputStream os, String method, URL url) throws IOException {
    os.write(method.getBytes());
    os.write(SPACE);
    os.write(url.getPath().getBytes());
    os.write(SPACE);
    os.write(PROTOCOL);
    os.write(CRLF);
    os.write(HOST);
    os.write(url.getHost().getBytes());
    if (url.getPort()!=80) {
      os.write(COLON);
      os.write(Integer.toString(url.getPort()).getBytes());
    }
    os.write(CRLF);
    os.write(CRLF);
    os.flush();
  }

  public static void exec(String method, URL url) {
    try {
      // getPort gives -1 when the URL names no port, so the scheme's default port is used for the
      // connection.
      Socket _s = new Socket(url.getHost(), url.getPort()==-1 ? url.getDefaultPort() : url.getPort());
      OutputStream os = _s.getOutputStream();
      request(os, method, url);
      request(os, method, new URI("http://localhost:30000/index.html").toURL());

      InputStream is = _s.getInputStream();
      ByteBuffer buffer = new ByteBuffer(1024);
      byte[] tmpbuff = new byte[1024];
      while (true) {
        int readsize = is.read(tmpbuff);
        if (readsize<0) {
          break;
        } else if (readsize==0) {
          // nothing to do.
        } else {
          buffer.append(tmpbuff, 0, readsize);
        }
      }
      _s.close();

      byte[] ba = buffer.toByteArray();
      for (int i=0;i<ba.length;i++) {
        System.out.print((char)ba[i]);
      }
      System.out.println();
      for (int i=0;i<ba.length;i++) {
        // Every 16 bytes start a new row labelled with its row number in four hex digits, e.g.
        // index 35 falls in row 2, printed as 0002.
        if (i%16==0) {
          int line = i / 16;
          System.out.println();
          System.out.print(HEXADECIMAL[(line & 0xf000) >> 12]);
          System.out.print(HEXADECIMAL[(line & 0x0f00) >> 8]);
          System.out.print(HEXADECIMAL[(line & 0x00f0) >> 4]);
          System.out.print(HEXADECIMAL[ line & 0x000f]);
          System.out.print(": ");
        }
        System.out.print(HEXADECIMAL[(ba[i] & 0xf0) >> 4]);
        System.out.print(HEXADECIMAL[ ba[i] & 0x0f]);
        System.out.print(' ');
      }
      
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

}
