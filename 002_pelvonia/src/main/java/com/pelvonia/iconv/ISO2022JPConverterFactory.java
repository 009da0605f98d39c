/*
 * Factory whose createInstance builds a new ISO-2022-JP converter with the configured encoding
 * name.
 */
package com.pelvonia.iconv;

public class ISO2022JPConverterFactory extends ConverterFactory {
  public ISO2022JPConverterFactory(String strEncoding) {
    super(strEncoding);
  }
    
  @Override
  protected Converter createInstance() {
    return new ISO2022JPConverter(_strEncoding);
  }
}
