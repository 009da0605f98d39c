/*
 * Factory whose createInstance builds a new ISO88598Converter with the configured encoding name.
 */
package com.pelvonia.iconv;

public class ISO88598ConverterFactory extends ConverterFactory {
  public ISO88598ConverterFactory(String strEncoding) {
    super(strEncoding);
  }
    
  @Override
  protected Converter createInstance() {
    return new ISO88598Converter(_strEncoding);
  }
}
