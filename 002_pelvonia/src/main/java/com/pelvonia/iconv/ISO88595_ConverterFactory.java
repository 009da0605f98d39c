/*
 * Sets the ISO-8859-5 factory's encoding name to "iso-8859-5".
 */
package com.pelvonia.iconv;

public class ISO88595_ConverterFactory extends ISO88595ConverterFactory {
  public ISO88595_ConverterFactory() {
    super("iso-8859-5");
  }
}
