/*
 * Factory building SJISConverterEx, which maps backslash, tilde, U+2014 and U+FF3C to fixed bytes.
 */
package com.pelvonia.iconv;

public class SJISConverterFactoryEx extends ConverterFactory {
  public SJISConverterFactoryEx(String strEncoding) {
    super(strEncoding);
  }
    
  @Override
  protected Converter createInstance() {
    return new SJISConverterEx(_strEncoding);
  }
}
