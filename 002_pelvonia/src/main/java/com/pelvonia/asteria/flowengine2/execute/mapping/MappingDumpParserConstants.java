/*
 * Token kind numbers for the mapping-dump parser; tokenImage gives the display text of each kind
 * at the same index, and DEFAULT names the starting lexical state.
 */
package com.pelvonia.asteria.flowengine2.execute.mapping;

public interface MappingDumpParserConstants
{
  int EOF = 0;
  int LBRACE = 5;
  int RBRACE = 6;
  int DOT = 7;
  int DEF_MARK = 8;
  int PART_PREFIX = 9;
  int ISNULL = 10;
  int VALUE_QUOTE = 11;
  int DIGIT = 12;
  int INTEGER = 13;
  int FLOAT = 14;
  int LETTER = 15;
  int SYNONYM = 16;
  int STRING_LITERAL = 17;
  int BASE64_LITERAL = 18;
  int BASE64_PADDING = 19;
  int PREFIX_INPUT = 20;
  int PREFIX_OUTPUT = 21;
  int PREFIX_FUNCTION = 22;
  int PREFIX_SUBITEM = 23;
  int PREFIX_DEFINITION = 24;
  int PREFIX_DEFINITION_END = 25;
  int PREFIX_RECORD = 26;
  int PREFIX_RECORD_END = 27;
  int PREFIX_BASE64 = 28;
  int PREFIX_BASE64_END = 29;

  int DEFAULT = 0;

  /**
   * Entries 1 to 4 (space, tab, CR, LF) and the last entry, a comma at index 30, have no named
   * constant; e.g. tokenImage[LBRACE] is "(" and tokenImage[DEF_MARK] is "$".
   */
  String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\t\"",
    "\"\\r\"",
    "\"\\n\"",
    "\"(\"",
    "\")\"",
    "\".\"",
    "\"$\"",
    "\"#\"",
    "\"null\"",
    "\"\\\"\"",
    "<DIGIT>",
    "<INTEGER>",
    "<FLOAT>",
    "<LETTER>",
    "<SYNONYM>",
    "<STRING_LITERAL>",
    "<BASE64_LITERAL>",
    "<BASE64_PADDING>",
    "<PREFIX_INPUT>",
    "<PREFIX_OUTPUT>",
    "<PREFIX_FUNCTION>",
    "<PREFIX_SUBITEM>",
    "<PREFIX_DEFINITION>",
    "<PREFIX_DEFINITION_END>",
    "<PREFIX_RECORD>",
    "<PREFIX_RECORD_END>",
    "<PREFIX_BASE64>",
    "<PREFIX_BASE64_END>",
    "\",\"",
  };
}
