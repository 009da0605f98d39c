/*
 * Condition whose SQL is user-written text, optionally tied to one column whose name in the text
 * is rewritten to the context's canonical name.
 */
package com.pelvonia.asteria.sqlbuilder.model;

public class FreeFormatCondition extends AbstractCondition {

  private Column _column = null;
  
  private String _text = "";
  
  public FreeFormatCondition() {
    this(null);
  }

  public FreeFormatCondition(Column col) {
    _column = col;
  }
  
  public Column getRelatedColumn() {
    return _column;
  }

  public void setRelatedColumn(Column col) {
    if (_column != col) {
      _column = col;
      fireEvent();
    }
  }
  
  public String getText() {
    return _text;
  }

  /**
   * Null becomes the empty string, and an event fires only when the text really changes.
   */
  public void setText(String s) {
    if (s == null)
      s = "";
    
    if (!s.equals(_text)) {
      _text = s;
      fireEvent();
    }
  }
  
  public String getString(SQLContext context) {
    if (_text == null)
      return null;

    if (_column == null)
      return _text;
    
    String cname = context.getCanonicalColumnName(_column);

    // replaceAll reads the column name as a regular expression and swaps each match; text "PRICE >
    // 10" on column PRICE, named t1.PRICE by the context, gives "t1.PRICE > 10".
    return _text.replaceAll(_column.getName(), cname);
  }

  public boolean isDepend(Table table) {
    if (_column == null)
      return false;
    
    return _column.getTable() == table;
  }

  public Condition clone(SQLBuilder builder) {
    FreeFormatCondition ret = (FreeFormatCondition)super.clone(builder);

    // Without a column the copy needs nothing from the builder.
    if (_column != null) {
      Table t = _column.getTable();
      Table t2 = builder.getTableById(t.getId());
      if (t2 == null) {
        throw new IllegalStateException();
      }

      Column c2 = t2.getColumn(_column.getName());
      if (c2 == null) {
        throw new IllegalStateException();
      }
      
      ret._column = c2;
    }
    
    return ret;
  }
}
