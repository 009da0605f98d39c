/*
 * Hand-written recursive-descent parser with one token of lookahead. scan turns the buffered text
 * into tokens, peek and next hold the single lookahead, and orExpr, andExpr and compare nest so
 * that "and" binds tighter than "or" and each comparison takes at most one operator. The reader is
 * drained into text on the first Statement call. After that, text, pos and peeked are shared state
 * that only moves forward and is never reset. Errors throw ParseException with the token found,
 * its 1-based column and the kinds expected.
 */
package com.pelvonia.asteria.flowbuilder2.condition.layer;

import com.pelvonia.asteria.flowbuilder2.condition.Parser;
import com.pelvonia.asteria.flowbuilder2.condition.ParserFactory;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads a layer condition into a tree of {@link ExprNode}s.
 * <pre>
 * Statement  := OrExpr EOF
 * OrExpr     := AndExpr ( ("||" | "or") AndExpr )*
 * AndExpr    := Compare ( ("&amp;&amp;" | "and") Compare )*
 * Compare    := Operand [ ("=" | "!=" | "&lt;" | "&lt;=" | "&gt;" | "&gt;=" | "~=") Operand ]
 * Operand    := "true" | "false" | INTEGER | FLOAT | STRING_LITERAL | VARIABLE | Record
 * VARIABLE   := "$" Name ( "." Name )*            e.g. $local.mapper.variable1
 * Record     := "$record" [ "[" (INTEGER | "*") "]" ] [ "." Name ( "." Name )* ]
 * </pre>
 * Operators become TYPE_OPERATOR nodes whose value is the operator's text, with the operands as
 * left and right. A record operand becomes a {@link RecordExprNode} (index -1 for "*" or no index)
 * whose value is "record" followed by the field path, e.g. "$record[0].name" gives "record.name".
 * String literals are double-quoted, with backslash escaping the next character; the node holds
 * the text without quotes.
 */
public class LayerConditionParser implements Parser, LayerConditionParserConstants {
  private final Reader reader;
  /**
   * Null until Statement has read the whole reader.
   */
  private String text = null;
  /**
   * Index in text of the next character to scan.
   */
  private int pos = 0;
  /**
   * The lookahead token; null when none has been scanned yet.
   */
  private Token peeked = null;

  /**
   * image is the raw text, quotes and escapes included; value is set only for string literals;
   * column is 1-based.
   */
  private static class Token {
    int kind;
    String image;
    String value;
    int column;
  }

  public LayerConditionParser( Reader reader ) {
    this.reader = reader;
  }

  public String getParserName() {
    return "LayerConditionParser";
  }

  public int getParserType() {
    return ParserFactory.LAYER_RQL_CONDITION_PARSER;
  }

  /**
   * Parses the whole input as one condition.
   */
  public ExprNode Statement() throws ParseException {
    // The reader is read only once; a later call parses on from pos.
    if ( text == null ) {
      StringBuilder buf = new StringBuilder();
      char[] cbuf = new char[1024];
      try {
        for ( int n ; ( n = reader.read( cbuf ) ) != -1 ; ) {
          buf.append( cbuf, 0, n );
        }
      }
      catch ( IOException e ) {
        // An IOException becomes a ParseException holding its toString text.
        throw new ParseException( e.toString() );
      }
      text = buf.toString();
    }
    ExprNode expr = orExpr();
    // Any token left after a full expression is an error; for "a = 1 b", the token "b" is
    // reported, with and, or or EOF expected.
    Token t = next();
    if ( t.kind != EOF ) {
      throw new ParseException( t.kind, t.image, t.column, LOGICAL_AND, LOGICAL_OR, EOF );
    }
    return expr;
  }

  private ExprNode orExpr() throws ParseException {
    ExprNode left = andExpr();
    // Builds left-associatively: "a or b or c" gives (a or b) or c.
    while ( peek().kind == LOGICAL_OR ) {
      Token op = next();
      // The node keeps the operator as written, so "||", "or" and "OR" give different values.
      left = new ExprNode( op.image, ExprNode.TYPE_OPERATOR, left, andExpr() );
    }
    return left;
  }

  private ExprNode andExpr() throws ParseException {
    ExprNode left = compare();
    while ( peek().kind == LOGICAL_AND ) {
      Token op = next();
      left = new ExprNode( op.image, ExprNode.TYPE_OPERATOR, left, compare() );
    }
    return left;
  }

  private ExprNode compare() throws ParseException {
    ExprNode left = operand();
    int kind = peek().kind;
    // Any kind numerically from OP_EQ to OP_CONTAINS counts as a comparison. Only one is taken, so
    // in "a = b = c" the second "=" is left over and the EOF check rejects it.
    if ( kind >= OP_EQ && kind <= OP_CONTAINS ) {
      Token op = next();
      return new ExprNode( op.image, ExprNode.TYPE_OPERATOR, left, operand() );
    }
    return left;
  }

  private ExprNode operand() throws ParseException {
    Token t = next();
    switch ( t.kind ) {
      case TRUE:
      case FALSE:
        return new ExprNode( t.image, ExprNode.TYPE_BOOLEAN );
      case INTEGER:
      case FLOAT:
        return new ExprNode( t.image, ExprNode.TYPE_NUMBER );
      case STRING_LITERAL:
        // Uses value, the unescaped text without quotes.
        return new ExprNode( t.value, ExprNode.TYPE_STRING );
      case VARIABLE:
        // Bare names like "foo" also scan as VARIABLE, but without "$" they fall through to the
        // error below. A lone "$" (VAR_MARK) ends there too.
        if ( t.image.startsWith( "$" ) ) {
          return new ExprNode( t.image, ExprNode.TYPE_VARIABLE );
        }
        break;
      case RECORD_PREFIX:
        return record();
    }
    throw new ParseException( t.kind, t.image, t.column, TRUE, FALSE, INTEGER, FLOAT, STRING_LITERAL, VARIABLE, RECORD_PREFIX );
  }

  private ExprNode record() throws ParseException {
    RecordExprNode node = new RecordExprNode();
    // With no brackets, the node keeps RecordExprNode's default index.
    if ( peek().kind == LBRACKET ) {
      next();
      Token t = next();
      if ( t.kind == INTEGER ) {
        // The scanner accepts "-3" here; a number too large for an int throws
        // NumberFormatException rather than ParseException.
        node.setIndex( Integer.parseInt( t.image ) );
      }
      else if ( t.kind != INDEX_ALL ) {
        throw new ParseException( t.kind, t.image, t.column, INTEGER, INDEX_ALL );
      }
      expect( RBRACKET );
    }
    if ( peek().kind == DOT ) {
      next();
      Token t = next();
      // The scanner has already joined a dotted path into one token, so "$record.a.b" yields "a.b"
      // here. Names scanned as true, false, and or or have other kinds and are rejected.
      if ( t.kind != VARIABLE || t.image.startsWith( "$" ) ) {
        throw new ParseException( t.kind, t.image, t.column, VARIABLE );
      }
      // Appends "." and the path to the node's value.
      node.value = node.value + "." + t.image;
    }
    return node;
  }

  private Token expect( int kind ) throws ParseException {
    Token t = next();
    if ( t.kind != kind ) {
      throw new ParseException( t.kind, t.image, t.column, kind );
    }
    return t;
  }

  /**
   * Scans lazily, so at most one token is ever read ahead.
   */
  private Token peek() throws ParseException {
    if ( peeked == null ) {
      peeked = scan();
    }
    return peeked;
  }

  private Token next() throws ParseException {
    Token t = peek();
    peeked = null;
    return t;
  }

  // ---------------------------------------------------------------
  // tokens
  // ---------------------------------------------------------------

  private Token scan() throws ParseException {
    while ( pos < text.length() && Character.isWhitespace( text.charAt( pos ) ) ) {
      pos++;
    }
    Token t = new Token();
    // Column is 1-based and points at the token's first character, after any whitespace.
    t.column = pos + 1;
    int start = pos;
    // At the end of text, EOF is returned again on every call.
    if ( pos >= text.length() ) {
      t.kind = EOF;
      t.image = "";
      return t;
    }
    char c = text.charAt( pos );
    // At the last character, c2 is 0, which is neither a name character nor a digit.
    char c2 = pos + 1 < text.length() ? text.charAt( pos + 1 ) : 0;
    if ( c == '$' ) {
      pos++;
      // A "$" not followed by a name character gives VAR_MARK, which no rule accepts.
      if ( !isNameChar( c2 ) ) {
        t.kind = VAR_MARK;
      }
      else {
        String name = name();
        // Only the exact name "record" is a record prefix, so "$records" is a variable. The path
        // is not read here; record() reads it.
        if ( name.equals( "record" ) ) {
          t.kind = RECORD_PREFIX;
        }
        else {
          // The dotted path joins the token, so "$local.mapper.variable1" is one VARIABLE.
          path();
          t.kind = VARIABLE;
        }
      }
    }
    else if ( Character.isDigit( c ) || ( c == '-' && Character.isDigit( c2 ) ) ) {
      pos++;
      digits();
      t.kind = INTEGER;
      // FLOAT needs a digit after the dot, so "1." scans as INTEGER "1" followed by DOT.
      if ( pos + 1 < text.length() && text.charAt( pos ) == '.' && Character.isDigit( text.charAt( pos + 1 ) ) ) {
        pos++;
        digits();
        t.kind = FLOAT;
      }
    }
    else if ( c == '"' ) {
      StringBuilder buf = new StringBuilder();
      pos++;
      while ( true ) {
        if ( pos >= text.length() ) {
          throw new ParseException( "Unterminated string literal at column " + t.column + "." );
        }
        char ch = text.charAt( pos++ );
        if ( ch == '"' ) {
          break;
        }
        // A backslash takes the next character literally, so \" gives " and \n gives n. A
        // backslash at the very end is kept, and the loop then reports the string as unterminated.
        if ( ch == '\\' && pos < text.length() ) {
          ch = text.charAt( pos++ );
        }
        buf.append( ch );
      }
      t.kind = STRING_LITERAL;
      t.value = buf.toString();
    }
    else if ( isNameChar( c ) ) {
      String name = name();
      // true and false are case-sensitive, while and and or ignore case. "TRUE" therefore scans as
      // a bare VARIABLE that operand rejects.
      if ( name.equals( "true" ) ) {
        t.kind = TRUE;
      }
      else if ( name.equals( "false" ) ) {
        t.kind = FALSE;
      }
      else if ( name.equalsIgnoreCase( "and" ) ) {
        t.kind = LOGICAL_AND;
      }
      else if ( name.equalsIgnoreCase( "or" ) ) {
        t.kind = LOGICAL_OR;
      }
      else {
        path();
        t.kind = VARIABLE;
      }
    }
    else {
      // Two-character operators are tried first, so "<=" is not read as "<" then "="; at the last
      // character the substring has one character.
      String two = text.substring( pos, Math.min( pos + 2, text.length() ) );
      t.kind = -1;
      switch ( two ) {
        case "!=": t.kind = OP_NOT_EQ; break;
        case "<=": t.kind = OP_LE; break;
        case ">=": t.kind = OP_GE; break;
        case "~=": t.kind = OP_CONTAINS; break;
        case "&&": t.kind = LOGICAL_AND; break;
        case "||": t.kind = LOGICAL_OR; break;
      }
      if ( t.kind != -1 ) {
        pos += 2;
      }
      else {
        pos++;
        switch ( c ) {
          case '=': t.kind = OP_EQ; break;
          case '<': t.kind = OP_LT; break;
          case '>': t.kind = OP_GT; break;
          case '[': t.kind = LBRACKET; break;
          case ']': t.kind = RBRACKET; break;
          case '.': t.kind = DOT; break;
          case '*': t.kind = INDEX_ALL; break;
          default:
            // For example a lone "!", a single "&", or "-" not followed by a digit.
            throw new ParseException( "Lexical error at column " + t.column + ". Encountered: \"" + c + "\"." );
        }
      }
    }
    t.image = text.substring( start, pos );
    return t;
  }

  private static boolean isNameChar( char c ) {
    return Character.isLetterOrDigit( c ) || c == '_';
  }

  private String name() {
    int start = pos;
    while ( pos < text.length() && isNameChar( text.charAt( pos ) ) ) {
      pos++;
    }
    return text.substring( start, pos );
  }

  /**
   * Reads the rest of a dotted name: ( "." Name )*.
   */
  private void path() {
    // A dot is consumed only when a name character follows it, so in "$a." the trailing dot is
    // scanned later as DOT.
    while ( pos + 1 < text.length() && text.charAt( pos ) == '.' && isNameChar( text.charAt( pos + 1 ) ) ) {
      pos++;
      name();
    }
  }

  private void digits() {
    while ( pos < text.length() && Character.isDigit( text.charAt( pos ) ) ) {
      pos++;
    }
  }
}
