/*
 * Sets the ISO-8859-9 factory's encoding name to "iso-8859-9".
 */
package com.pelvonia.iconv;

public class ISO88599_ConverterFactory extends ISO88599ConverterFactory {
  public ISO88599_ConverterFactory() {
    super("iso-8859-9");
  }
}
