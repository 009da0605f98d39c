/*
 * Sets the ISO-8859-4 factory's encoding name to "iso-8859-4".
 */
package com.pelvonia.iconv;

public class ISO88594_ConverterFactory extends ISO88594ConverterFactory {
  public ISO88594_ConverterFactory() {
    super("iso-8859-4");
  }
}
