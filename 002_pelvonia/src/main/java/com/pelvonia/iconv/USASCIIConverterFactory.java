package com.pelvonia.iconv;

/**
 * The converter factory for US-ASCII character encoding
 */
public class USASCIIConverterFactory extends ConverterFactory {
  public USASCIIConverterFactory(String strEncoding) {
    super(strEncoding);
  }
    
  /**
   * Gives a new USASCIIConverter named by the given encoding.
   */
  @Override
  protected Converter createInstance() {
    return new USASCIIConverter(_strEncoding);
  }
}
