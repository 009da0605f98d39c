/*
 * Node of a binary expression tree: leaves carry a text value tagged with a type code, and inner
 * nodes hold left and right children. getParameters walks the tree to collect variable and record
 * references, and the static helpers split a dotted reference into its prefix and the rest.
 */
package com.pelvonia.asteria.flowbuilder2.condition.layer;

import java.util.ArrayList;
import java.util.List;

public class ExprNode {
  public final static int TYPE_STRING   = 1;
  public final static int TYPE_NUMBER   = 2;
  public final static int TYPE_BOOLEAN  = 3;
  public final static int TYPE_VARIABLE = 4;
  public final static int TYPE_RECORD   = 5;
  public final static int TYPE_OPERATOR = 6;

  protected String value = null;
  protected ExprNode left = null, right = null;
  protected int type = TYPE_STRING;

  public ExprNode( String value, int type ) {
    this( value, type, null, null );
  }

  /**
   * Stores the given operator code in the type field with a null value; only nodes whose type
   * equals TYPE_OPERATOR are descended by appendParameters and printed as branches by toString.
   */
  public ExprNode( int operator, ExprNode aleft, ExprNode aright ) {
    this( null, operator, aleft, aright );
  }

  public ExprNode( String value, int type, ExprNode aleft, ExprNode aright ) {
    this.value = value;
    this.type  = type;
    this.left  = aleft;
    this.right = aright;
  }

  public ExprNode left() {
    return left;
  }

  public ExprNode right() {
    return right;
  }

  public String value() {
    return value; 
  }

  public int getType() {
    return type;
  }

  public List<ExprNode> getParameters() {
    List<ExprNode> list = new ArrayList<>();
    appendParameters( list );
    return list;
  }

  /**
   * Depth-first, left before right, so results follow textual order; a leaf is added only when it
   * is a record or variable with a non-null value, and repeats are kept.
   */
  protected void appendParameters( List<ExprNode> list ) {
    if ( TYPE_OPERATOR == type ) {
      if ( left != null ) {
        left.appendParameters( list );
      }

      if ( right != null ) {
        right.appendParameters( list );
      }
    }
    else if ( type == ExprNode.TYPE_RECORD || type == ExprNode.TYPE_VARIABLE ) {
      if ( value != null ) {
        list.add( this );
      }
    }  
  }

  public String toString( int tabCount ) {
    StringBuilder buf = new StringBuilder();

    // Operator nodes print their depth in brackets and that many tabs, then each child on its own
    // line one level deeper; leaves print as Type=value, e.g. Variable=$local.x.
    if ( type == TYPE_OPERATOR ) {
      buf.append( "[" ).append( tabCount ).append( "]" );

      for ( int i = 0 ; i < tabCount ; i++ ) {
        buf.append( '\t' );  
      }

      if ( left != null ) {
        buf.append( "\nleft{" );
        buf.append( left.toString( tabCount + 1 ) );
        buf.append( "}" );
      }

      if ( right != null ) {
        buf.append( "\nright{" );
        buf.append( right.toString( tabCount + 1 ) );
        buf.append( "}" );
      }
    }
    else {
      buf.append( getNodeTypeString( type ) ).append( "=" ).append( value == null ? "null" : value ); 
    }

    return buf.toString();
  }

  public String toString() {
    return toString( 0 );
  }

  public static String getNodeTypeString( int nodeType ) {
    switch( nodeType ) {
      case ExprNode.TYPE_STRING:
        return "String";
      case ExprNode.TYPE_NUMBER:
        return "Number";
      case ExprNode.TYPE_BOOLEAN:
        return "Boolean";
      case ExprNode.TYPE_VARIABLE:
        return "Variable";
      case ExprNode.TYPE_RECORD:
        return "Record";
      case ExprNode.TYPE_OPERATOR:
        return "Operator";
      default:
        return "UnKnown";
    }
  }

  public static String getPrefix( ExprNode node ) {
    if ( node.value == null ) {
      return null;
    }

    // Record nodes report "$record" whatever their value; otherwise the text before the first dot
    // is used, e.g. "$local.mapper.variable1" gives "$local", and a value with no dot comes back
    // whole.
    if ( node.getType() == ExprNode.TYPE_RECORD ) {
      return "$record";
    }

    int idx = node.value.indexOf( '.' );

    return ( idx == -1 ? node.value : node.value.substring( 0, idx ) );
  }

  public static String getParameterName( ExprNode node ) {
    if ( node.value == null ) {
      return null;
    }

    int idx = node.value.indexOf( '.' );

    // Text after the first dot: "$local.mapper.variable1" gives "mapper.variable1"; unlike
    // getPrefix, record nodes get no special case.
    return ( idx == -1 ? node.value : node.value.substring( idx + 1 ) );
  }
}
