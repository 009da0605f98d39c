/*
 * Token kind numbers for the condition grammar with their printable images; DEFAULT names the
 * lexical state.
 */
package com.pelvonia.asteria.flowbuilder2.condition.layer;

public interface LayerConditionParserConstants {
  int EOF = 0;
  int TRUE = 3;
  int FALSE = 4;
  int OP_EQ = 5;
  int OP_NOT_EQ = 6;
  int OP_LT = 7;
  int OP_LE = 8;
  int OP_GT = 9;
  int OP_GE = 10;
  int OP_CONTAINS = 11;
  int LOGICAL_AND = 12;
  int LOGICAL_OR = 13;
  int LBRACKET = 14;
  int RBRACKET = 15;
  int DOT = 16;
  int WHITESPACE = 17;
  int VAR_MARK = 18;
  int INDEX_ALL = 19;
  int DIGIT = 20;
  int LETTER = 21;
  int INTEGER = 22;
  int FLOAT = 23;
  int STRING_LITERAL = 24;
  int VAR_PREFIX = 25;
  int RECORD_PREFIX = 26;
  int RECORD_VARIABLE = 27;
  int VARIABLE = 28;

  int DEFAULT = 0;

  /**
   * Indexed by kind number, so entry k describes kind k: 29 entries for kinds 0 to 28, with kinds
   * 1 and 2 (space and tab) unnamed. Quoted entries are literal text; angle-bracketed ones name
   * patterns.
   */
  String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\t\"",
    "\"true\"",
    "\"false\"",
    "\"=\"",
    "\"!=\"",
    "\"<\"",
    "\"<=\"",
    "\">\"",
    "\">=\"",
    "\"~=\"",
    "<LOGICAL_AND>",
    "<LOGICAL_OR>",
    "\"[\"",
    "\"]\"",
    "\".\"",
    "<WHITESPACE>",
    "\"$\"",
    "<INDEX_ALL>",
    "<DIGIT>",
    "<LETTER>",
    "<INTEGER>",
    "<FLOAT>",
    "<STRING_LITERAL>",
    "<VAR_PREFIX>",
    "\"record\"",
    "<RECORD_VARIABLE>",
    "<VARIABLE>",
  };
}
