/*
 * Factory whose createInstance builds a new ISO88596Converter with the configured encoding name.
 */
package com.pelvonia.iconv;

public class ISO88596ConverterFactory extends ConverterFactory {
  public ISO88596ConverterFactory(String strEncoding) {
    super(strEncoding);
  }
    
  @Override
  protected Converter createInstance() {
    return new ISO88596Converter(_strEncoding);
  }
}
