/*
 * Expression leaf for a record reference with an optional index, where -1 means every record is
 * selected.
 */
package com.pelvonia.asteria.flowbuilder2.condition.layer;

public class RecordExprNode extends ExprNode {
  private int index = -1;

  public RecordExprNode() {
    this( -1 );
  }

  public RecordExprNode( int index ) {
    super( "record", ExprNode.TYPE_RECORD );
    this.index = index;
  }

  public void setIndex( int idx ) {
    this.index = idx;
  }

  public int getIndex() {
    return this.index;
  }

  public boolean isAllSelected() {
    return this.index == -1;
  }

  /**
   * Ignores the depth and prints only the index, e.g. "[*]" for -1 and "[3]" for 3.
   */
  public String toString( int tabCount ) {
    StringBuilder buf = new StringBuilder();
    buf.append( "[" );
    buf.append( this.isAllSelected() ? "*" : "" + this.index );
    buf.append( "]" );

    return buf.toString();
  }
}
