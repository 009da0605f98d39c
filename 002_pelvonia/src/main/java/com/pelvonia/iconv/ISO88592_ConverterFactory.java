/*
 * Sets the ISO-8859-2 factory's encoding name to "iso-8859-2".
 */
package com.pelvonia.iconv;

public class ISO88592_ConverterFactory extends ISO88592ConverterFactory {
  public ISO88592_ConverterFactory() {
    super("iso-8859-2");
  }
}
