/*
 * Sets the UTF-8 factory's encoding name to "utf-8".
 */
package com.pelvonia.iconv;

public class UTF8_ConverterFactory extends UTF8ConverterFactory {
  public UTF8_ConverterFactory() {
    super("utf-8");
  }
}
