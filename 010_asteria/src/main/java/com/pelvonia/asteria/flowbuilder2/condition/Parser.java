/*
 * Contract for condition parsers: a display name and a numeric type code.
 */
package com.pelvonia.asteria.flowbuilder2.condition;

public interface Parser {
  public String getParserName();
  public int    getParserType();
}
