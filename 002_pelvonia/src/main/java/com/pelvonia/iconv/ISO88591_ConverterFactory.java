/*
 * Sets the ISO-8859-1 factory's encoding name to "iso-8859-1".
 */
package com.pelvonia.iconv;

public class ISO88591_ConverterFactory extends ISO88591ConverterFactory {
  public ISO88591_ConverterFactory() {
    super("iso-8859-1");
  }
}
