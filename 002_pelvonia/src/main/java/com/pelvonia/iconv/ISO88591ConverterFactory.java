package com.pelvonia.iconv;

/**
 * The converter factory for ISO-8859-1 character encoding
 */
public class ISO88591ConverterFactory extends ConverterFactory {
  public ISO88591ConverterFactory(String strEncoding) {
    super(strEncoding);
  }
    
  /**
   * Gives a new ISO88591Converter named by the given encoding.
   */
  @Override
  protected Converter createInstance() {
    return new ISO88591Converter(_strEncoding);
  }
}
