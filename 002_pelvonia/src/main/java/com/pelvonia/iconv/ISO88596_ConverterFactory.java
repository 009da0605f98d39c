/*
 * Sets the ISO-8859-6 factory's encoding name to "iso-8859-6".
 */
package com.pelvonia.iconv;

public class ISO88596_ConverterFactory extends ISO88596ConverterFactory {
  public ISO88596_ConverterFactory() {
    super("iso-8859-6");
  }
}
