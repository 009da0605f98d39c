/*
 * Factory whose createInstance builds a new ISO88594Converter with the configured encoding name.
 */
package com.pelvonia.iconv;

public class ISO88594ConverterFactory extends ConverterFactory {
  public ISO88594ConverterFactory(String strEncoding) {
    super(strEncoding);
  }
    
  @Override
  protected Converter createInstance() {
    return new ISO88594Converter(_strEncoding);
  }
}
