/*
 * Stores rows that include BLOB or CLOB columns in two steps: the INSERT or UPDATE writes
 * empty_blob() or empty_clob() into every LOB column, then post() looks those rows up by primary
 * key and streams each held LOB value into its locator. init() flags tables that have LOB columns
 * and requires non-LOB keys for them. The prepare methods build the write statement plus the
 * locator query, and getStatementIndex() maps columns to placeholders that leave LOB columns out.
 * Without LOB columns, or in _state 3, work passes to the base class; values over 2000 in length
 * are bound as streams.
 */
package com.pelvonia.asteria.util.rdb;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import oracle.jdbc.OracleResultSet;

class OracleTable2 extends Table
{
  /**
   * True once init() sees a BLOB or CLOB column; it routes the prepare methods, post() and
   * getStatementIndex() onto the LOB path.
   */
  private boolean             _isSpecial      = false;
  /**
   * Query returning the LOB locators of one row by key; null until a LOB-path statement is
   * prepared, closed by close().
   */
  private PreparedStatement   _selectStmt     = null;

  /**
   * コンストラクター。
   * @param con  データベースコネクション。
   * @param tableName  対象テーブル名。
   */
  protected OracleTable2(Connection con, String tableName)
  {
    super(con, tableName);
  }

  private static boolean isSpecial(ColumnInfo info)
  {
    int type = info.getType();
    return (type == Types.BLOB || type == Types.CLOB);
  }

  protected void init() throws SQLException
  {
    _isSpecial = false;
    super.init();

    int len = _colList.size();
    int keyCnt = 0;

    for (int i = 0; i < len; i++)
    {
      ColumnInfo info = _colList.get(i);
      // Key lookup drives the locator query, so LOB columns cannot be keys and a LOB table must
      // have another key column.
      if (isSpecial(info))
      {
        if (info.isPrimaryKey())
          throw new SQLException("LOB column does not get used to key.");
        _isSpecial = true;
      }
      else if (info.isPrimaryKey())
        keyCnt++;
    }

    if (_isSpecial && keyCnt == 0)
      throw new SQLException("Primary key is required.");
  }

  /**
   * データベースとの接続を切断します。
   * @throws SQLException データベースアクセスエラー。
   */
  public void close() throws SQLException
  {
    if (_selectStmt != null)
    {
      try
      {
        // Failures here are ignored so the base close still happens.
        _selectStmt.close();
      }
      catch (SQLException e)
      {
      }
      _selectStmt = null;
    }
    super.close();
  }

  protected void prepareInsert() throws SQLException
  {
    if (_insertStmt != null)
      return;

    if (!_isSpecial)
    {
      super.prepareInsert();
      return;
    }

    int len = _colList.size();

    StringBuffer buf = new StringBuffer(128);
    buf.append("INSERT INTO ");
    quoteIdentifier(buf, _tableName, false);
    buf.append(" (");

    StringBuffer buf2 = new StringBuffer(128);
    buf2.append("VALUES(");

    for (int i = 0; i < len; i++)
    {
      if (i != 0)
      {
        buf.append(", ");
        buf2.append(", ");
      }

      ColumnInfo info = _colList.get(i);
      quoteIdentifier(buf, info.getName(), true);

      int type = info.getType();
      // Each LOB column starts as an empty locator for post() to fill; for ID, IMG (BLOB) the SQL
      // is INSERT INTO t (ID, IMG) VALUES(?, empty_blob()).
      if (type == Types.BLOB)
        buf2.append("empty_blob()");
      else if (type == Types.CLOB)
        buf2.append("empty_clob()");
      else
        buf2.append("?");
    }

    buf.append(") ").append(buf2.toString()).append(")");

    String sql = buf.toString();
    sqlPrepared(sql);
    _insertStmt = _con.prepareStatement(sql);
    applyQueryTimeout(_insertStmt);

    prepareSelect();
  }

  protected void prepareUpdate() throws SQLException
  {
    if (_updateStmt != null)
      return;

    if (!_isSpecial)
    {
      super.prepareUpdate();
      return;
    }

    StringBuffer buf = new StringBuffer(128);
    buf.append("UPDATE ");
    quoteIdentifier(buf, _tableName, false);
    buf.append(" SET ");

    StringBuffer buf2 = new StringBuffer(128);
    buf2.append(" WHERE ");

    int len = _colList.size();
    int keyCnt = 0;
    int colCnt = 0;

    for (int i = 0; i < len; i++)
    {
      ColumnInfo info = _colList.get(i);

      // Key columns join the WHERE clause; all others, LOBs too, join SET, where LOBs are emptied
      // instead of taking a parameter.
      if (info.isPrimaryKey())
      {
        if (keyCnt != 0)
          buf2.append(" AND ");

        quoteIdentifier(buf2, info.getName(), true);
        buf2.append(" = ?");
        keyCnt++;
      }
      else
      {
        if (colCnt != 0)
          buf.append(", ");

        int type = info.getType();
        if (type == Types.BLOB)
          quoteIdentifier(buf, info.getName(), true).append(" = empty_blob()");
        else if (type == Types.CLOB)
          quoteIdentifier(buf, info.getName(), true).append(" = empty_clob()");
        else
          quoteIdentifier(buf, info.getName(), true).append(" = ?");

        colCnt++;
      }
    }

    // An empty WHERE or SET list would make invalid SQL, so a table needs both a key and a non-key
    // column here.
    if (keyCnt == 0 || colCnt == 0)
      throw new SQLException("Invalid ColumnDefinition");

    buf.append(buf2.toString());

    String sql = buf.toString();
    sqlPrepared(sql);
    _updateStmt = _con.prepareStatement(sql);
    applyQueryTimeout(_updateStmt);

    prepareSelect();
  }

  private void prepareSelect() throws SQLException
  {
    StringBuffer buf = new StringBuffer(128);
    buf.append("SELECT ");

    StringBuffer buf2 = new StringBuffer(128);
    buf2.append(" WHERE ");

    int len = _colList.size();
    boolean bLob = false;
    boolean bKey = false;

    for (int i = 0; i < len; i++)
    {
      ColumnInfo info = _colList.get(i);

      // Selected LOB columns and WHERE keys keep column-list order, which post() uses to match
      // result positions and bind keys.
      if (isSpecial(info))
      {
        if (bLob)
          buf.append(", ");
        quoteIdentifier(buf, info.getName(), true);
        bLob = true;
      }
      else if (info.isPrimaryKey())
      {
        if (bKey)
          buf2.append(" AND ");

        quoteIdentifier(buf2, info.getName(), true);
        buf2.append(" = ?");
        bKey = true;
      }
    }

    buf.append(" FROM ");
    quoteIdentifier(buf, _tableName, false);
    buf.append(buf2.toString());

    _selectStmt = _con.prepareStatement(buf.toString());
    applyQueryTimeout(_selectStmt);
  }

  /**
   * 現在編集中のレコードをデータベースに反映します。
   * @return 影響を受けたレコードの数。
   * @throws IllegalStateException 新規登録、更新が行われていない状態で呼び出された場合。
   * @throws SQLException データベースアクセスエラー。
   */
  public int post() throws SQLException
  {
    // Tables without LOBs and _state 3 use the base post(); state 0 means nothing is pending.
    if (!_isSpecial || _state == 3)
      return super.post();
    else if (_state == 0)
      throw new IllegalStateException();

    try
    {
      PreparedStatement stmt = getStatement();
      // Executing first puts empty locators into the row before they are selected.
      stmt.executeUpdate();

      int len = _colList.size();
      List<ColumnInfo> lobList = new ArrayList<ColumnInfo>(_colList.size());
      int keyCnt = 0;

      for (int i = 0; i < len; i++)
      {
        ColumnInfo info = _colList.get(i);

        if (isSpecial(info))
          lobList.add(info);

        // Key values bind in the same order as the locator query's WHERE placeholders.
        if (info.isPrimaryKey())
          _selectStmt.setObject(++keyCnt, info.getValue());
      }

      len = lobList.size();
      int ret = 0;
      OracleResultSet rs = (OracleResultSet)_selectStmt.executeQuery();

      try
      {
        while (rs.next())
        {
          // Result column i + 1 holds the locator for lobList entry i, since both follow
          // column-list order.
          for (int i = 0; i < len; i++)
          {
            ColumnInfo info = lobList.get(i);

            if (info.getType() == Types.BLOB)
            {
              byte[] data = (byte[])info.getValue();
              // Null data leaves the LOB empty.
              if (data != null)
              {
                Blob blob = rs.getBLOB(i + 1);
                OutputStream os = blob.setBinaryStream(1L);
                os.write(data, 0, data.length);
                os.flush();
                os.close();
              }
            }
            else
            {
              String data = (String)info.getValue();
              if (data != null)
              {
                Clob clob = rs.getCLOB(i + 1);
                Writer os = clob.setCharacterStream(1L);
                os.write(data);
                os.flush();
                os.close();
              }
            }
          }
          ret++;
        }
      }
      catch (IOException e)
      {
        // IOException from a stream becomes SQLException with its text only.
        throw new SQLException(e.toString());
      }
      finally
      {
        rs.close();
      }

      // Zero selected rows means no locator was written, so this counts as failure.
      if (ret == 0)
        throw new SQLException();

      return ret;
    }
    finally
    {
      // Always clears parameters and returns to state 0, even after an exception.
      clearParameters();
      _state = 0;
    }
  }

  protected int getStatementIndex(ColumnInfo info)
  {
    if (!_isSpecial)
      return super.getStatementIndex(info);

    switch (_state)
    {
      case 0:
        throw new IllegalStateException();

      case 3:
        return super.getStatementIndex(info);

      case 1:
        // LOB columns are not parameters, so -1 is returned for them.
        if (isSpecial(info))
          return -1;
        int len = _colList.indexOf(info);
        int cnt = 0;
        for (int i = 0; i < len; i++)
        {
          ColumnInfo ci = _colList.get(i);
          if (isSpecial(ci))
            cnt++;
        }

        // Index equals the column position minus the LOB columns before it; for ID, IMG (BLOB),
        // NAME the column NAME gets 2 - 1 + 1 = 2.
        return len - cnt + 1;
      case 2:
        if (isSpecial(info))
          return -1;
        if (info.isPrimaryKey())
        {
          // key parameters follow all SET parameters
          int idx = 0;
          // With ID (key), NAME, AGE, SUB (key), key SUB counts NAME, AGE and ID before it and
          // gets 4, after the two SET parameters.
          boolean bCount = true;

          len = _colList.size();
          for (int i = 0; i < len; i++)
          {
            ColumnInfo ci = _colList.get(i);

            if (isSpecial(ci))
              continue;

            if (!ci.isPrimaryKey())
              idx++;
            else if (ci == info)
              bCount = false;
            else if (bCount)
              idx++;
          }

          return idx + 1;
        }

        // Non-key columns are numbered by earlier non-key, non-LOB columns only; NAME above gets
        // 1.
        cnt = 0;
        len = _colList.size();
        for (int i = 0; i < len; i++)
        {
          ColumnInfo ci = _colList.get(i);

          if (isSpecial(ci))
            continue;

          if (ci == info)
            return cnt + 1;
          else if(!ci.isPrimaryKey())
            cnt++;
        }
        break;
    }

    // Any other state value, or a column not found, ends here.
    throw new IllegalStateException();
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

    ColumnInfo info = getColumnInfo(name);
    // The decision uses the database type name, not the JDBC type code.
    String type = info.getTypeName();

    if (type != null && type.equals("CLOB"))
    {
      // CLOB values are written in post()
    }
    else if (x.length() > 2000)
    {
      // Text longer than 2000 characters is bound as a stream with its exact length; shorter text
      // uses setString().
      getStatement().setCharacterStream(idx, new StringReader(x), x.length());
    }
    else
      getStatement().setString(idx, x);
  }

  /**
   * 指定された列にバイト列を書き込みます。
   * @param name  対象列名。
   * @param x  設定するバイト列。
   * @throws IllegalStateException 新規登録、更新が行われていない状態で呼び出された場合。
   * @throws SQLException データベースアクセスエラー。
   */
  public void setBytes(String name, byte[] x) throws SQLException
  {
    int idx = prepareSet(name, x);
    if (idx < 0)
      return;

    ColumnInfo info = getColumnInfo(name);
    String type = info.getTypeName();

    if (type != null && type.equals("BLOB"))
    {
      // BLOB values are written in post()
    }
    else if (x.length > 2000)
      getStatement().setBinaryStream(idx, new ByteArrayInputStream(x), x.length);
    else
      getStatement().setBytes(idx, x);
  }
}
