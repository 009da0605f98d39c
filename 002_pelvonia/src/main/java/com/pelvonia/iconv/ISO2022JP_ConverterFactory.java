/*
 * Sets the ISO-2022-JP factory's encoding name to "iso-2022-jp".
 */
package com.pelvonia.iconv;

public class ISO2022JP_ConverterFactory extends ISO2022JPConverterFactory {
  public ISO2022JP_ConverterFactory() {
    super("iso-2022-jp");
  }
}
