/*
 * Binds string values for SYS.XMLTYPE columns as XMLType objects built through the connection, and
 * all other strings as plain or national strings. init() records the XMLTYPE column names, which
 * setString() and setNString() check before binding.
 */
package com.pelvonia.asteria.util.rdb;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import oracle.xdb.XMLType;

class OracleTable3 extends Table
{
  /**
   * Names of SYS.XMLTYPE columns; stays null when the table has none, which the setters test
   * first.
   */
  private Set<String>         _xmlColumns     = null;

  /**
   * コンストラクター。
   * @param con  データベースコネクション。
   * @param tableName  対象テーブル名。
   */
  protected OracleTable3(Connection con, String tableName)
  {
    super(con, tableName);
  }

  protected void init() throws SQLException
  {
    super.init();
    for (int i = 0; i < _colList.size(); i++)
    {
      ColumnInfo info = _colList.get(i);
      if ("SYS.XMLTYPE".equals(info.getTypeName()))
      {
        if (_xmlColumns == null)
          _xmlColumns = new HashSet<String>();
        _xmlColumns.add(info.getName());
      }
    }
  }

  /**
   * 指定された列に文字列を書き込みます。
   * @param name  対象列名。
   * @param x  設定する文字列。
   * @throws IllegalStateException 新規登録、更新が行われていない状態で呼び出された場合。
   * @throws SQLException データベースアクセスエラー。
   */
  public void setString(String name, String x) throws SQLException
  {
    int idx = prepareSet(name, x);
    if (idx < 0)
      return;

    // Lookup is by the exact name passed in, as recorded from the column list.
    if (_xmlColumns != null && _xmlColumns.contains(name))
    {
      XMLType xml = XMLType.createXML(_con, x);
      getStatement().setObject(idx, xml);
    }
    else
    {
      getStatement().setString(idx, x);
    }
  }

  /**
   * 指定された列に文字列を書き込みます。
   * @param name  対象列名。
   * @param x  設定する文字列。
   * @throws IllegalStateException 新規登録、更新が行われていない状態で呼び出された場合。
   * @throws SQLException データベースアクセスエラー。
   */
  public void setNString(String name, String x) throws SQLException
  {
    int idx = prepareSet(name, x);
    if (idx < 0)
      return;

    if (_xmlColumns != null && _xmlColumns.contains(name))
    {
      XMLType xml = XMLType.createXML(_con, x);
      getStatement().setObject(idx, xml);
    }
    else
    {
      try
      {
        // If the driver rejects setNString() with an SQLException, the value is bound again with
        // setString().
        getStatement().setNString(idx, x);
      }
      catch (SQLException e)
      {
        getStatement().setString(idx, x);
      }
    }
  }
}
