/*
 * Sets the ISO-8859-8 factory's encoding name to "iso-8859-8".
 */
package com.pelvonia.iconv;

public class ISO88598_ConverterFactory extends ISO88598ConverterFactory {
  public ISO88598_ConverterFactory() {
    super("iso-8859-8");
  }
}
