package com.pelvonia.iconv;

/**
 * The converter factory for shift jis coded multi-byte characters
 */
public class ShiftJISConverterFactory extends ConverterFactory {
  public ShiftJISConverterFactory(String strEncoding) {
    super(strEncoding);
  }
    
  /**
   * Gives a new converter per call, because each one holds a pending lead byte.
   */
  @Override
  protected Converter createInstance() {
    return new ShiftJISConverter(_strEncoding);
  }
}
