package com.pelvonia.asteria.flowbuilder2.condition.layer;

/**
 * Thrown by {@link LayerConditionParser} when a condition does not follow the condition grammar.
 */
public class ParseException extends Exception {
  private static final long serialVersionUID = 1L;

  public ParseException( String message ) {
    super( message );
  }

  /**
   * @param found    token kind that was read
   * @param image    text of that token
   * @param column   column of the token (1-based)
   * @param expected token kinds that were allowed there
   */
  public ParseException( int found, String image, int column, int... expected ) {
    super( buildMessage( found, image, column, expected ) );
  }

  private static String buildMessage( int found, String image, int column, int[] expected ) {
    StringBuilder buf = new StringBuilder();
    buf.append( "Encountered " );
    buf.append( found == LayerConditionParserConstants.EOF ? LayerConditionParserConstants.tokenImage[0] : "\"" + image + "\"" );
    buf.append( " at column " ).append( column ).append( '.' );
    if ( expected != null && expected.length > 0 ) {
      buf.append( " Was expecting " );
      for ( int i = 0 ; i < expected.length ; i++ ) {
        if ( i > 0 ) {
          buf.append( i == expected.length - 1 ? " or " : ", " );
        }
        buf.append( LayerConditionParserConstants.tokenImage[expected[i]] );
      }
      buf.append( '.' );
    }
    return buf.toString();
  }
}
