package com.pelvonia.iconv;

/**
 * The converter factory for UTF-8 character encoding
 */
public class UTF8ConverterFactory extends ConverterFactory {
  public UTF8ConverterFactory(String strEncoding) {
    super(strEncoding);
  }
    
  /**
   * Gives a new UTF8Converter named by the given encoding.
   */
  @Override
  protected Converter createInstance() {
    return new UTF8Converter(_strEncoding);
  }
}
