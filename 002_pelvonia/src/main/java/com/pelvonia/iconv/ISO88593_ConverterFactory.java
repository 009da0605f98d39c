/*
 * Sets the ISO-8859-3 factory's encoding name to "iso-8859-3".
 */
package com.pelvonia.iconv;

public class ISO88593_ConverterFactory extends ISO88593ConverterFactory {
  public ISO88593_ConverterFactory() {
    super("iso-8859-3");
  }
}
