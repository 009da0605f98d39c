/*
 * Sets the ISO-8859-7 factory's encoding name to "iso-8859-7".
 */
package com.pelvonia.iconv;

public class ISO88597_ConverterFactory extends ISO88597ConverterFactory {
  public ISO88597_ConverterFactory() {
    super("iso-8859-7");
  }
}
