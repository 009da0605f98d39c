/*
 * Reuses the CP932 converter factory under the encoding name "shift_jis".
 */
package com.pelvonia.iconv;

public class SHIFT_JIS_ConverterFactory extends CP932ConverterFactory {

  public SHIFT_JIS_ConverterFactory() {
    super("shift_jis");
  }
    
}
