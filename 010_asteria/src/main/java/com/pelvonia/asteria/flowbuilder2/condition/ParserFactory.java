/*
 * Single shared factory that builds condition parsers over a Reader, plus a command-line entry
 * that parses one expression and prints the resulting tree.
 */
package com.pelvonia.asteria.flowbuilder2.condition;

import com.pelvonia.asteria.flowbuilder2.condition.layer.ExprNode;
import com.pelvonia.asteria.flowbuilder2.condition.layer.LayerConditionParser;
import com.pelvonia.asteria.flowbuilder2.condition.layer.ParseException;

import java.io.Reader;
import java.io.StringReader;

public class ParserFactory {
  public static final int LAYER_RQL_CONDITION_PARSER = 1;
  private static final ParserFactory factory = new ParserFactory();

  private ParserFactory() {};

  public static ParserFactory getFactory() {
    return factory;
  }

  /**
   * Returns a new LayerConditionParser only for LAYER_RQL_CONDITION_PARSER (1); any other type
   * code yields null, so callers must check the result.
   */
  public Parser getParser( int parserType, Reader reader ) {
    Parser parser = null;
    if ( parserType == LAYER_RQL_CONDITION_PARSER ) {
      parser = new LayerConditionParser( reader );
    }
    return parser;
  }

  public static void main(String[] args) {
    LayerConditionParser parser = null;

    try {
      String parseline = "$local.mapper.variable1";
      // With arguments, they are joined by single spaces into one expression, e.g. args {"a", "=",
      // "b"} give "a = b"; without them the built-in variable path is parsed.
      if ( args.length > 0 ) {
        parseline = "";
        for ( int i = 0 ; i < args.length ; i++ ) {
          if ( i > 0 ) {
            parseline += " ";
          }
          parseline += args[i];
        }
      }

      System.out.println( "ParseLine:" + parseline );
      parser = new LayerConditionParser( new StringReader( parseline ) );

      ExprNode expr = parser.Statement();
      System.out.println( "Expr" + "\n" + expr );
    }
    catch ( ParseException e ) {
      e.printStackTrace();
      System.out.println( "### error : " + e.getMessage() );
    }
  }
}
