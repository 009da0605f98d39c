package com.pelvonia.iconv;

import java.nio.charset.Charset;

/**
 * Fallback factory for encodings without a table-based converter: conversion is done by the
 * Java platform charset of the same name.
 */
class CommonConverterFactory extends ConverterFactory {
  private final Charset _charset;

  /**
   * @param strEncoding the encoding name
   * @throws IllegalArgumentException if the platform does not know the encoding
   */
  CommonConverterFactory(String strEncoding) {
    super(checked(strEncoding));
    _charset = Charset.forName(strEncoding);
  }

  // Resolves the name before the superclass registers this factory, so an unknown name is never
  // registered.
  private static String checked(String strEncoding) {
    Charset.forName(strEncoding);
    return strEncoding;
  }

  @Override
  protected Converter createInstance() {
    return new CommonConverter(_strEncoding, _charset);
  }
}
