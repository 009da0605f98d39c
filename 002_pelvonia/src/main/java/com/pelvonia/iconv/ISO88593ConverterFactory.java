/*
 * Factory whose createInstance builds a new ISO88593Converter with the configured encoding name.
 */
package com.pelvonia.iconv;

public class ISO88593ConverterFactory extends ConverterFactory {
  public ISO88593ConverterFactory(String strEncoding) {
    super(strEncoding);
  }
    
  @Override
  protected Converter createInstance() {
    return new ISO88593Converter(_strEncoding);
  }
}
