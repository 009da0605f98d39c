/*
 * Parses the first command-line argument as a URI, turns it into a URL and passes it to the
 * inherited exec with the GET method, printing the stack trace of any failure.
 */
package com.pelvonia.asteria.net.http.test;

import java.net.URI;
import java.net.URL;

public class Get extends Main {
  public static void main(String[] args) {
    if ((args.length)<1) {
      System.out.println();
      System.exit(1);
    }
    try {
      URL url = new URI(args[0]).toURL();
      exec(url);
    } catch(Exception e) {
      e.printStackTrace();
    }
  }
  public static void exec(URL url) {
    exec("GET", url);
  }
}
