/*
 * Aggregate functions for grouped columns; toString gives SQL text, so COUNT_DISTINCT prints
 * "COUNT DISTINCT" and COUNT_ASTERISK prints "COUNT(*)".
 */
package com.pelvonia.asteria.sqlbuilder.model;

import com.pelvonia.asteria.util.rdb.ColumnInfo;

public enum Aggregate {
  COUNT, SUM, AVG, MAX, MIN, COUNT_DISTINCT, COUNT_ASTERISK;

  public static final Column COLUMN_ASTERISK = new Column(new ColumnInfo("*"));

  @Override
  public String toString() {
    if (this == COUNT_ASTERISK) {
      return "COUNT(*)";
    }
    return name().replace('_', ' ');
  }
}
