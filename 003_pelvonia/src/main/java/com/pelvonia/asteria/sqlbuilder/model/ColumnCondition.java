/*
 * Base for conditions that compare one column to a value with an operator code, rendered as
 * "column op value" where subclasses supply the value text. Operator codes map to SQL with opToStr
 * and back with strToOp, and setOp notifies listeners. clone rebinds the column to the same-named
 * column of the same-id table in the target builder.
 */
package com.pelvonia.asteria.sqlbuilder.model;

public abstract class ColumnCondition extends AbstractCondition {

  public static final int OP_EQUAL         = 1;
  public static final int OP_GREATER       = 2;
  public static final int OP_GREATER_EQUAL = 3;
  public static final int OP_LESS          = 4;
  public static final int OP_LESS_EQUAL    = 5;
  public static final int OP_LIKE          = 6;
  public static final int OP_NOT_EQUAL     = 7;

  /**
   * Throws IllegalStateException for any code outside 1 to 7.
   */
  public static String opToStr(int n) {
    switch (n) {
    case OP_EQUAL:
      return "=";

    case OP_GREATER:
      return ">";

    case OP_GREATER_EQUAL:
      return ">=";

    case OP_LESS:
      return "<";

    case OP_LESS_EQUAL:
      return "<=";

    case OP_LIKE:
      return "LIKE";

    case OP_NOT_EQUAL:
      return "<>";
    }
    
    throw new IllegalStateException();
  }
  
  /**
   * Accepts word forms and SQL symbols; any other string, including null, yields OP_EQUAL.
   */
  public static int strToOp(String s) {
    if ("equal".equals(s)) {
      return OP_EQUAL;
    } else if ("greater".equals(s)) {
      return OP_GREATER;
    } else if ("greater equal".equals(s)) {
      return OP_GREATER_EQUAL;
    } else if ("less".equals(s)) {
      return OP_LESS;
    } else if ("less equal".equals(s)) {
      return OP_LESS_EQUAL;
    } else if ("like".equals(s)) {
      return OP_LIKE;
    } else if ("=".equals(s)) {
      return OP_EQUAL;
    } else if (">".equals(s)) {
      return OP_GREATER;
    } else if (">=".equals(s)) {
      return OP_GREATER_EQUAL;
    } else if ("<".equals(s)) {
      return OP_LESS;
    } else if ("<=".equals(s)) {
      return OP_LESS_EQUAL;
    } else if ("LIKE".equals(s)) {
      return OP_LIKE;
    } else if ("<>".equals(s)) {
      return OP_NOT_EQUAL;
    } else {
      return OP_EQUAL;
    }
  }
  
  private Column _column;
  
  private int _op = OP_EQUAL;
  
  public ColumnCondition(Column col) {
    _column = col;
  }

  public Column getRelatedColumn() {
    return _column;
  }

  public int getOp() {
    return _op;
  }

  public void setOp(int op) {
    if (_op != op) {
      _op = op;
      fireEvent();
    }
  }

  public String getOpString() {
    return opToStr(_op);
  }

  /**
   * For example, if the context names the column t1.NAME, the op is OP_LIKE and getValue returns
   * 'a%', the result is "t1.NAME LIKE 'a%'".
   */
  public String getString(SQLContext context) {
    StringBuffer buf = new StringBuffer();

    buf.append(context.getCanonicalColumnName(_column));
    buf.append(" ").append(getOpString()).append(" ");
    buf.append(this.getValue());

    return buf.toString();
  }

  public abstract String getValue();
  
  /**
   * True only when the column belongs to that exact Table instance.
   */
  public boolean isDepend(Table table) {
    return _column.getTable() == table;
  }

  public Condition clone(SQLBuilder builder) {
    ColumnCondition ret = (ColumnCondition)super.clone(builder);

    Table t = _column.getTable();
    // The builder must already hold a table with this id and a column with this name; either one
    // missing throws IllegalStateException.
    Table t2 = builder.getTableById(t.getId());
    if (t2 == null) {
      throw new IllegalStateException();
    }
    
    Column c2 = t2.getColumn(_column.getName());
    if (c2 == null) {
      throw new IllegalStateException();
    }
    
    ret._column = c2;
    
    return ret;
  }
}
