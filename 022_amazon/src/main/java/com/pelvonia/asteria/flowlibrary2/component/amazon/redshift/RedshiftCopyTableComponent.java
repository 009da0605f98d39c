/*
 * Creates a Redshift table from a query by running CREATE [TEMPORARY] TABLE name [DISTSTYLE]
 * [DISTKEY] [SORTKEY] AS sql, then passes the stream on. init fetches the RDB connection and calls
 * doInit. doInit builds the SQL and prepares either a plain Statement or a PreparedStatement bound
 * from the SQLParameter category. execute may rebuild that statement, checks table existence
 * through JDBC metadata, and may skip the run or drop the table first. It then runs the statement
 * and closes it. term and cancel act on the same shared _statement.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.redshift;

import com.pelvonia.asteria.connection.RDBConnection;
import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.Transaction;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.component.amazon.AmazonWebServiceConstants;
import com.pelvonia.asteria.flowlibrary2.component.storage.jdbc.JDBCComponentHelper;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.ConnectionProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.flowlibrary2.property.SimpleCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.rdb.ColumnInfo;
import com.pelvonia.asteria.util.rdb.MetaData;
import com.pelvonia.asteria.util.rdb.RDBUtil;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.imime.BooleanHolder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * 既存テーブル,一時テーブルからRedShift内にテーブルをコピーするコンポーネント<br>
 *
 */
public class RedshiftCopyTableComponent extends SimpleComponent implements AmazonWebServiceConstants, Transaction {
  private static final String COMPONENT_NAME = "AWS_RedshiftCopyTable";
  //コンポーネントエラーコード
  private static final String SQL_ERROR = "1";
  private static final String COMMON_ERROR = "3";
  private static final String EXIST_TABLE_ERROR = "4";
  //インストラクションエラーコード
  private static final String PARAMETER_NOT_CLOSED = "901";
  private static final String PARAMETER_MISMATCH = "902";
  
  /** SubError Exception コード */
  private static final int ERROR_CODE_EXIST_TABLE = 2;

  private ConnectionProperty _rdbConnection = new ConnectionProperty("RDBConnection", "Connection", false, "CommonConnection");
  private StringProperty _tableName = new StringProperty("TableName", true, true);
  private BooleanProperty _isTempTable = new BooleanProperty("IsTempTable", false, false, true);
  private BooleanProperty _dropExistTable = new BooleanProperty("DropExistTable", false, false, false);
  private StringProperty _distStyle = new StringProperty("DistStyle", false, true);
  private StringProperty _distKey = new StringProperty("DistKey", false, true);
  private StringProperty _sortKey = new StringProperty("SortKey", false, true);
  private StringProperty _sql = new StringProperty("SQL", true, true);
  private BooleanProperty _transformSQLParameter = new BooleanProperty("TransformSQLParameter", false, false, true);
  private RedshiftCopyTableSQLParameter _param = new RedshiftCopyTableSQLParameter("SQLParameter");
  private BooleanProperty _isExistTableError = new BooleanProperty("IsExistTableError", false, false, true);
  private ExceptionProperty _existTable = new ExceptionProperty("NotFoundException", ERROR_CODE_EXIST_TABLE);
  
  /**
   * _rcon, _sqlString, _statement, _useReplace and _paramList are state set by init and doInit,
   * read by execute and cleared by term.
   */
  private RDBConnection _rcon = null;
  private String _sqlString = null;
  //ステートメント
  private Statement _statement = null;
  /**
   * Set from parseSQL's BooleanHolder; while true, execute calls doInit before every run instead
   * of reusing the statement.
   */
  private boolean _useReplace = false;
  /**
   * Placeholder names in SQL order, non-null only when doInit prepared a PreparedStatement; name i
   * binds to JDBC parameter i+1.
   */
  private List<String> _paramList = null;
  //ntext型以外にもnvarchar型を使用するかどうかのフラグ
  private boolean _supportNvarchar = false;
  
  public RedshiftCopyTableComponent() {
    registerProperties();
  }
  
  public String getComponentName() {
    return COMPONENT_NAME;
  }
  
  protected void registerProperties() {
    registerProperty(new Property[] {
        _tableName,
        _rdbConnection,
        _isTempTable,
        _distStyle,
        _distKey,
        _sortKey,
        _transformSQLParameter,
        _sql,
        _param,
        _dropExistTable,
        _isExistTableError,
        _existTable,
    });
  }
  
  @Override
  public void init(ExecuteContext context) throws FlowException {
    super.init(context);
    
    try {
      // A connection lookup failure is rethrown as component error "301" with the original
      // exception attached.
      _rcon = (RDBConnection) context.getConnection(_rdbConnection);
    } catch (FlowException e) {
      ComponentExceptionByMessageCode componentException = new ComponentExceptionByMessageCode(this, "301", 2);
      componentException.setOriginalException(e);
      throw componentException;
    }
    
    //ntext型以外にnvarchar型を使用できるかのフラグを取得しておく
    _supportNvarchar = _rcon.supportNvarchar();

    try {
      // If preparing fails, term drops the connection reference and any statement before the error
      // propagates.
      doInit(context);
    } catch (FlowException e) {
      term(context);
      throw e;
    }

  }
  
  public boolean execute(ExecuteContext context) throws FlowException {
    // トランザクションの追加
    context.addTransaction(context.getConnectionTransaction(_rdbConnection));
    // The finally block below closes and nulls _statement, so every later run goes through doInit.
    // The text comparison matters for the first run after init, when properties may have changed.
    // The null test short-circuits before _sqlString is read.
    if (_useReplace || _statement == null || !_sqlString.equals(createSql(context))) {
      doInit(context);
    }
    try {
      
      //テーブルの存在チェック
      if (checkExistTable(context) && !_isTempTable.booleanValue()) {
        if (!_dropExistTable.booleanValue()) {
          //テーブルが存在し、破棄しない場合
          if (_isExistTableError.booleanValue()) {
            //エラー付与
            throw new ComponentExceptionByMessageCode(this, EXIST_TABLE_ERROR, _tableName.strValue(), ERROR_CODE_EXIST_TABLE);
          } else {
            //エラーを無視し、そのままストリームを流す
            passStream();
            // The finally block still runs on this return, closing the statement that was prepared
            // but never executed.
            return true;
          }
        } else {
          //テーブルを破棄して再作成
          dropTable();
        }
      }
      
      
      // doInit prepares a statement only when transformation is on and parsing found at least one
      // placeholder; otherwise the whole SQL text is run on a plain Statement.
      if (_statement instanceof PreparedStatement && _transformSQLParameter.booleanValue()) {
        PreparedStatement stmt = (PreparedStatement) _statement;
        stmt.clearParameters();
        for (int i = 0; i < _paramList.size(); i++) {
          int idx = i + 1;
          String key = _paramList.get(i);
          Value v = _param.getValue(key);
          Integer sqlType = _param.sqlTypeMap.get(key);
          // A parameter compiled without a JavaType attribute has no sqlTypeMap entry, so the
          // value's own type decides the binding. Otherwise the recorded SQL type is used together
          // with the nvarchar flag.
          if (sqlType == null) {
            context.debugInfo("component property is old version. please resetup SQLParameter");
            //JavaType属性のない旧形式のパラメータ
            RDBUtil.setValueTypeParameter(stmt, idx, v);
          } else {
            RDBUtil.setSQLTypeParameter(stmt, idx, sqlType, v, _supportNvarchar);
          }
        }
        stmt.execute();
      } else {
        _statement.execute(_sqlString);
      }
    } catch (SQLException e) {
      // Any SQL failure while checking, dropping or creating surfaces as component error "1".
      throw new ComponentExceptionByMessageCode(this, SQL_ERROR, e);
    } finally {
      // Each statement serves one run; close failures are ignored here.
      if (_statement != null) {
        try {
          _statement.close();
          _statement = null;
        } catch (SQLException e) {
        }
      }
    }
    
    passStream();
    
    return true;
  }
  
  /**
   * テーブル名に対応したテーブルを破棄する<br>
   * @throws ComponentException エラー発生時
   */
  private void dropTable() throws ComponentException {
    // The configured name, schema prefix included, is put into the DROP text as it stands.
    String drop = "drop table " + _tableName.strValue();
    
    Statement stmt = null;
    try {
      // A separate statement is used, so _statement stays ready for the CREATE that follows.
      stmt = _rcon.getConnection().createStatement();
      stmt.execute(drop);
    } catch (SQLException e) {
      throw new ComponentExceptionByMessageCode(this, SQL_ERROR, e);
    } finally {
      if (stmt != null) {
        try {
          stmt.close();
        } catch (SQLException e) {}
      }
    }
  }
  
  /**
   * メタデータを参照してテーブルが存在するかどうかを確認する<br>
   * @param context 実行コンテキスト
   * @return 指定のテーブル名のテーブルが存在する場合にtrue
   * @throws FlowException DBへの接続エラーなどの場合
   */
  private boolean checkExistTable(ExecuteContext context) throws FlowException {
    MetaData meta = MetaData.getInstance(_rcon.getConnection());
    try {
      //スキーマ名とテーブル名に分割
      String schema = null;
      String tableName = _tableName.strValue();
      // The name is split at its last dot: "sales.orders" gives schema "sales" and table "orders",
      // and "a.b.c" gives schema "a.b" and table "c". With no dot the schema stays null and
      // becomes public below.
      int index = tableName.lastIndexOf(".");
      if (index > -1) {
        schema = tableName.substring(0, index);
        tableName = tableName.substring(index + 1);
      }
      
      if (schema == null) {
        //スキーマ省略時はpublic
        schema = "public";
      }
      
      // schemaとTABLE名でのチェック
      String[] tables = meta.getTables(schema);
      // Each returned name is split at its first dot instead. A returned "public.orders" compares
      // as schema "public" and table "orders".
      for (String table : tables) {
        String compareSchema = null;
        String compareTableName = table;
        int idx = table.indexOf('.');
        if (idx != -1) {
          compareSchema = table.substring(0, idx);
          compareTableName = table.substring(idx + 1);
        }
        // Both comparisons ignore case, and a returned name with no schema matches on the table
        // name alone.
        if (compareTableName.equalsIgnoreCase(tableName)) {
          if (compareSchema == null) {
            // schema未設定の場合
            return true;
          } else if (compareSchema.equalsIgnoreCase(schema)) {
            // テーブル名、schemaがマッチ
            return true;
          }
        }
      }
      
      return false;
    } catch (SQLException e) {
      throw new ComponentExceptionByMessageCode(this, SQL_ERROR, e);
    }
  }
  
  /**
   * 生成するSQLを取得する<br>
   * @param context 実行コンテキスト
   * @return 生成されたSQL
   */
  private String createSql(ExecuteContext context) {
    // Example: temp on, table t1, DistStyle KEY, DistKey "(id)", SortKey empty and SQL "select *
    // from src" give "CREATE TEMPORARY TABLE t1 DISTSTYLE KEY DISTKEY (id) AS select * from src".
    // Empty clauses are left out, and the order is fixed.
    StringBuilder sb = new StringBuilder();
    
    //一時テーブルの作成にも対応
    sb.append("CREATE");
    if (_isTempTable.booleanValue()) {
      sb.append(" TEMPORARY");
    }
    sb.append(" TABLE ").append(_tableName.strValue());
    
    //テーブル生成時のパラメータがあれば追記
    if (!StringUtil.isEmpty(_distStyle.strValue())) {
      sb.append(" DISTSTYLE ").append(_distStyle.strValue());
    }
    
    if (!StringUtil.isEmpty(_distKey.strValue())) {
      sb.append(" DISTKEY ").append(_distKey.strValue());
    }
    
    if (!StringUtil.isEmpty(_sortKey.strValue())) {
      sb.append(" SORTKEY ").append(_sortKey.strValue());
    }
    
    //SQLを連結
    sb.append(" AS ").append(_sql.strValue());
    
    return sb.toString();
  }
  
  public void term(ExecuteContext context) {
    // Close errors are reported to the context, but the statement reference is dropped either way.
    _rcon = null;
    _sqlString = null;
    if (_statement != null) {
      try {
        _statement.close();
      } catch (SQLException e) {
        context.error(e);
      }
      _statement = null;
    }
  }
  
  public boolean cancel() {
    // Returns true whenever a statement exists, even if cancelling it throws. It returns false
    // between runs, since execute nulls the statement after each one.
    if (_statement != null) {
      try {
        _statement.cancel();
      } catch (SQLException e) {
        e.printStackTrace();
      }
      return true;
    }
    return false;
  }
  
  /**
   * SQLを生成し、実行するステートメントを準備する<br>
   * @param context 実行コンテキスト
   * @throws FlowException エラー発生時
   */
  private void doInit(ExecuteContext context) throws FlowException {
    // The CREATE text is rebuilt from current property values, and _paramList is reset so an old
    // list never pairs with a plain Statement.
    _sqlString = createSql(context);
    _paramList = null;

    if (_statement != null) {
      try {
        _statement.close();
      } catch (SQLException e) {
        context.error(e);
      }
      _statement = null;
    }
    
    try {
      Connection con = _rcon.getConnection();
      List<String> list = new ArrayList<String>(_param.size());
      BooleanHolder bh = new BooleanHolder(false);
      boolean transform = _transformSQLParameter.booleanValue();
      // With transformation on, parseSQL supplies the SQL to run, while list afterwards holds the
      // placeholder names and bh the replace flag. With it off, the CREATE text is used unchanged.
      String sql = transform ? JDBCComponentHelper.parseSQL(this, _sqlString, list, _param, bh) : _sqlString;
      context.debugInfo(sql);
      _useReplace = bh.b;
      
      // On this path _sqlString takes the parsed text, because execute passes it to
      // Statement.execute.
      if (list.size() == 0 || !transform) {
        _statement = con.createStatement();
        _sqlString = sql;
      } else {
        // Every placeholder name must be a key of SQLParameter, otherwise error "902" is raised
        // before anything is prepared.
        Set keySet = _param.keySet();
        for (int i = 0; i < list.size(); i++) {
          if (!keySet.contains(list.get(i))) {
            throw new ComponentExceptionByMessageCode(this, PARAMETER_MISMATCH);
          }
        }
        _paramList = list;
        _statement = con.prepareStatement(sql);
      }
    } catch (SQLException e) {
      // SQL failures while creating or preparing the statement become component error "3" with the
      // cause attached.
      FlowException flowException = new ComponentExceptionByMessageCode(this, COMMON_ERROR);
      flowException.setOriginalException(e);
      throw flowException;
    }
  }
  
  /**
   * コンポーネントフローの各種パラメータ情報データを管理するためのクラス<br>
   * RedshiftCopyTableComponent専用
   *
   */
  class RedshiftCopyTableSQLParameter extends SimpleCategoryProperty {
    /**
     * Name/value parameter category for this component that also records, per name, the JDBC SQL
     * type given by the element's JavaType attribute. execute uses those types when binding.
     */
    RedshiftCopyTableSQLParameter(String name) {
      super(name);
    }
    
    // パラメータ名とSQLTypeのMap。JavaType属性の存在するものだけ記録される。
    HashMap<String, Integer> sqlTypeMap = new HashMap<String, Integer>();
    
    /**
     * The inherited compile runs first; a name gets a sqlTypeMap entry only when JavaType is
     * non-empty, converted by ColumnInfo.strToSQLType.
     */
    public void compile(Element el) throws CompileException {
      super.compile(el);
      
      String name = el.getAttribute("Name");
      String javaType = el.getAttribute("JavaType");
      if (javaType != null && javaType.length() > 0) {
        sqlTypeMap.put(name, Integer.valueOf(ColumnInfo.strToSQLType(javaType)));
      }
    }
    
    /**
     * Entries from the other property are added or overwritten without clearing this map first, so
     * keys present only here remain.
     */
    public void assign(Property prop) {
      super.assign(prop);
      RedshiftCopyTableSQLParameter rsp = (RedshiftCopyTableSQLParameter) prop;
      HashMap<String, Integer> smap = rsp.sqlTypeMap;
      Iterator<String> itr = smap.keySet().iterator();
      while (itr.hasNext()) {
        String key = itr.next();
        sqlTypeMap.put(new String(key), smap.get(key).intValue());
      }
    }

    @Override
    public Object clone() {
      // The copy gets its own map, so compile or assign on it leaves the original's SQL types
      // unchanged.
      RedshiftCopyTableSQLParameter ret = (RedshiftCopyTableSQLParameter) super.clone();
      ret.sqlTypeMap = new HashMap<String, Integer>(sqlTypeMap.size());
      Iterator<String> itr = sqlTypeMap.keySet().iterator();
      while (itr.hasNext()) {
        String key = itr.next();
        ret.sqlTypeMap.put(new String(key), sqlTypeMap.get(key).intValue());
      }
      return ret;
    }
  }
}
