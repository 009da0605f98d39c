/*
 * Factory whose createInstance builds a new ISO88592Converter with the configured encoding name.
 */
package com.pelvonia.iconv;

public class ISO88592ConverterFactory extends ConverterFactory {
  public ISO88592ConverterFactory(String strEncoding) {
    super(strEncoding);
  }
    
  @Override
  protected Converter createInstance() {
    return new ISO88592Converter(_strEncoding);
  }
}
