package com.pelvonia.iconv;

/**
 * The converter factory for CP932 (Windows-31J), the Microsoft variant of Shift_JIS.
 */
public class CP932ConverterFactory extends ConverterFactory {
  public CP932ConverterFactory(String strEncoding) {
    super(strEncoding);
  }

  @Override
  protected Converter createInstance() {
    return new SJISConverterEx(_strEncoding);
  }
}
