/*
 * Factory whose createInstance builds a new ISO88597Converter with the configured encoding name.
 */
package com.pelvonia.iconv;

public class ISO88597ConverterFactory extends ConverterFactory {
  public ISO88597ConverterFactory(String strEncoding) {
    super(strEncoding);
  }
    
  @Override
  protected Converter createInstance() {
    return new ISO88597Converter(_strEncoding);
  }
}
