/*
 * Column condition whose value is a fixed literal, wrapped in single quotes unless quoting is off;
 * a null literal is stored as empty.
 */
package com.pelvonia.asteria.sqlbuilder.model;

public class LiteralCondition extends ColumnCondition {

  private String _literal = "";
  private boolean _bQuote = true;

  public LiteralCondition(Column col) {
    super(col);
  }

  /**
   * For example, literal 42 gives '42' by default and 42 after setQuote(false).
   */
  public String getValue() {
    String ret = _literal;
    
    if (_bQuote) {
      ret = "'" + ret + "'";
    }
    
    return ret;
  }

  public String getLiteral() {
    return _literal;
  }

  public void setLiteral(String s) {
    if (s == null)
      s = "";
    
    if (!s.equals(_literal)) {
      _literal = s;
      fireEvent();
    }
  }

  public boolean isQuote() {
    return _bQuote;
  }

  public void setQuote(boolean b) {
    if (_bQuote != b) {
      _bQuote = b;
      fireEvent();
    }
  }
}
