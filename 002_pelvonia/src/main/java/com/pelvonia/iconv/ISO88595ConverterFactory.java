/*
 * Factory whose createInstance builds a new ISO88595Converter with the configured encoding name.
 */
package com.pelvonia.iconv;

public class ISO88595ConverterFactory extends ConverterFactory {
  public ISO88595ConverterFactory(String strEncoding) {
    super(strEncoding);
  }
    
  @Override
  protected Converter createInstance() {
    return new ISO88595Converter(_strEncoding);
  }
}
