/*
 * Factory whose createInstance builds a new ISO88599Converter with the configured encoding name.
 */
package com.pelvonia.iconv;

public class ISO88599ConverterFactory extends ConverterFactory {
  public ISO88599ConverterFactory(String strEncoding) {
    super(strEncoding);
  }
    
  @Override
  protected Converter createInstance() {
    return new ISO88599Converter(_strEncoding);
  }
}
