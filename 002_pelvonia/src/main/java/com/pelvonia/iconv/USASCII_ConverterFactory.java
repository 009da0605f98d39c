/*
 * Sets the US-ASCII factory's encoding name to "us-ascii".
 */
package com.pelvonia.iconv;

public class USASCII_ConverterFactory extends USASCIIConverterFactory {
  public USASCII_ConverterFactory() {
    super("us-ascii");
  }
}
