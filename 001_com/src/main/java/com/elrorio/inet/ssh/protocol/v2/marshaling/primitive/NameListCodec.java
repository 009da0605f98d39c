package com.elrorio.inet.ssh.protocol.v2.marshaling.primitive;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;

/**
 * SSH v2 name-list primitive data codec. Extends SSH string type. Represents a delimited list of names.
 * The names must be printable US-ASCII strings and must be separated by commas (and no spaces).
 * String {@link StringCodec} is derived with either "US-ASCII" or "UTF-8" character sets.
 */
public class NameListCodec {

  private static final String DELIMITER = ",";

  /**
   * The string is decoded first and then split on commas.
   */
  public static List<String> readUsAsciiValue(InputStream in) throws IOException {
    String data = StringCodec.readUsAsciiValue(in);
    return parse(data);
  }

  public static List<String> readUtf8Value(InputStream in) throws IOException {
    String data = StringCodec.readUtf8Value(in);
    return parse(data);
  }

  public static void writeUsAsciiValue(List<String> value, OutputStream out) throws IOException {
    String data = format(value);
    StringCodec.writeUsAsciiValue(data, out);
  }

  public static void writeUtf8Value(List<String> value, OutputStream out) throws IOException {
    String data = format(value);
    StringCodec.writeUtf8Value(data, out);
  }

  public static List<String> parse(String data) {
    List<String> names = new LinkedList<String>();
    // An empty string gives an empty list. Surrounding whitespace is trimmed from each name.
    Scanner scanner = new Scanner(data).useDelimiter(DELIMITER);
    while (scanner.hasNext()) {
      String name = scanner.next().trim();
      names.add(name);
    }
    return names;
  }

  /**
   * Names are joined with commas and no spaces, for example [a, b] becomes "a,b". An empty list
   * becomes "". Commas inside a name are not escaped, so parsing would split that name.
   */
  public static String format(List<String> value) {
    StringBuilder buffer = new StringBuilder();
    int i = 0;
    for (String name : value) {
      if (i++ > 0) buffer.append(DELIMITER);
      buffer.append(name);
    }
    return buffer.toString();
  }

  private NameListCodec() {
  }
}
