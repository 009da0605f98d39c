/*
 * Pairs two columns; the tables are read from the columns on each call, so they follow a later
 * setTable.
 */
package com.pelvonia.asteria.sqlbuilder.model;

public class LinkInfo {
  private Column _col1;
  private Column _col2;
  
  public LinkInfo(Column col1, Column col2) {
    _col1 = col1;
    _col2 = col2;
  }
  
  public Column getColumn1() {
    return _col1;
  }
  
  public Column getColumn2() {
    return _col2;
  }

  public Table getTable1() {
    return _col1.getTable();
  }

  public Table getTable2() {
    return _col2.getTable();
  }
}
