/*
 * Builds and runs single-table INSERT, UPDATE and DELETE statements from a caller-declared list of
 * columns, binding values by column name. Callers register ColumnInfo entries, then open an edit
 * with one of the begin methods: it resolves each column's real type and spelling from database
 * metadata, lazily prepares the matching statement, and sets _state. The setters store each value
 * on its ColumnInfo and bind it at the parameter position worked out for the active statement's
 * layout. post then runs or queues the row and returns the table to STATE_NONE. With a batch count
 * above 1, rows are queued per statement and flushed when the batch fills, when the statement
 * changes, or on executeBatch.
 */
package com.pelvonia.asteria.util.rdb;

import com.pelvonia.asteria.value.Value;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Generic implementation used when getInstance finds no product-specific subclass; subclasses
 * reach the shared state through the protected fields.
 */
public class Table {
    /**
     * Edit states. In STATE_NONE no statement is active, so binding a value or posting fails with
     * IllegalStateException.
     */
    public static final int STATE_NONE   = 0;
    public static final int STATE_INSERT = 1;
    public static final int STATE_UPDATE = 2;
    public static final int STATE_DELETE = 3;

    private TableSQLListener _listener = null;

    protected Connection _con;
    protected String     _tableName;
    /**
     * _colList order fixes the INSERT column order and the relative order inside the UPDATE and
     * DELETE clauses; _colMap maps each name as passed to addColumnInfo to its index here.
     */
    protected List<ColumnInfo> _colList = new ArrayList<ColumnInfo>();
    protected Map<String, Integer> _colMap = new HashMap<String, Integer>();
    /**
     * False until init has matched every declared column against the database; adding a column
     * resets it so the next begin re-resolves.
     */
    protected boolean _initialized = false;

    protected int _state = STATE_NONE;
    /**
     * A timeout of 0 leaves the driver default in place; a batch count of 0 or 1 makes every post
     * execute immediately.
     */
    private int _timeout  = 0;
    private int _batchCount = 0;

    /**
     * Number of rows queued on _batchStmt since its last flush; both are cleared together on every
     * flush and in close.
     */
    private int _batchSize = 0;
    private PreparedStatement _batchStmt = null;

    /**
     * Prepared once and reused for every later row of the same kind until close, which init also
     * calls.
     */
    protected PreparedStatement _insertStmt = null;
    protected PreparedStatement _updateStmt = null;
    protected PreparedStatement _deleteStmt = null;

    private MetaData _dbMeta;
    /**
     * The name as given by the caller; _tableName holds the form MetaData says is stored, and it
     * is used in the generated SQL.
     */
    private String   _orgTableName;

    /**
     * Chooses the implementation by the prefix of the database product name; for example, a
     * product name beginning with "Oracle" yields an OracleTable3, and an unknown product yields a
     * plain Table.
     */
    public static Table getInstance(Connection con, String tableName)
            throws SQLException {

        DatabaseMetaData meta = con.getMetaData();
        String product = meta.getDatabaseProductName();

        if (product.startsWith("Oracle"))
            return new OracleTable3(con, tableName);
        else if(product.startsWith("ACCESS"))
            return new AccessTable(con, tableName);
        else if(product.startsWith("Dr.Sum"))
            return new DrSumTable(con, tableName);
        else
            return new Table(con, tableName);
    }

    protected Table(Connection con, String tableName) {
        _con = con;
        _orgTableName = tableName;
        _dbMeta = MetaData.getInstance(con);
        _tableName = _dbMeta.getStoredTableName(tableName);
    }

    public String getName() {
        return _orgTableName;
    }

    public Connection getConnection() {
        return _con;
    }

    public int getQueryTimeOut() {
        return _timeout;
    }

    public void setQueryTimeout(int timeout) {
        _timeout = timeout;
    }

    public int getBatchCount() {
        return _batchCount;
    }

    /**
     * Rows per JDBC batch; with 3, the first two posts only queue their rows and the third
     * executes all three.
     */
    public void setBatchCount(int count) {
        _batchCount = count;
    }

    /**
     * Applied only for positive timeouts; a driver that rejects the setting is ignored, so
     * preparing still succeeds.
     */
    protected void applyQueryTimeout(Statement stmt) {
        if (_timeout > 0) {
            try {
                stmt.setQueryTimeout(_timeout);
            } catch (SQLException se) {
                // ignore
            }
        }
    }

    /**
     * Duplicates are detected by exact, case-sensitive name, so "ID" and "id" are both accepted
     * here even though init maps both to the same database column.
     */
    public void addColumnInfo(ColumnInfo info) throws SQLException {
        if (_colMap.containsKey(info.getName()))
            throw new SQLException("Duplicate column info: " +
                    info.getName());

        _colList.add(info);
        _colMap.put(info.getName(), _colList.size() - 1);
        _initialized = false;
    }

    /**
     * Runs init first so the returned entries carry the database's types and spelling.
     */
    public ColumnInfo[] getColumnInfo() throws SQLException {
        if (!_initialized) init();
        ColumnInfo[] ret = new ColumnInfo[_colList.size()];
        return _colList.toArray(ret);
    }

    /**
     * Returns null for a name never registered; the public setters turn that into
     * IllegalArgumentException.
     */
    protected ColumnInfo getColumnInfo(String name) {
        Integer ret = _colMap.get(name);
        return ret == null ? null : _colList.get(ret);
    }

    public int getState() {
        return _state;
    }

    protected void init() throws SQLException {
        // Closes every cached statement first, because the column list may have changed and the
        // SQL text has to be rebuilt.
        close();

        int len = _colList.size();

        if (len == 0)
            throw new SQLException("Column not defined");

        // Splits a qualified name at its first dot, so "HR.EMP" is looked up as schema "HR", table
        // "EMP"; a name without a dot is looked up with a null schema.
        int idx = _tableName.indexOf('.');
        ColumnInfo[] cols = null;

        if (idx == -1)
            cols = _dbMeta.getFieldDefinition(null, _tableName);
        else
            cols = _dbMeta.getFieldDefinition(_tableName.substring(0, idx),
                    _tableName.substring(idx + 1));

        if (null == cols || 0 == cols.length)
            throw new SQLException("Column not defined");

        // Keys are upper-cased, and so are the lookups below, so declared names match database
        // columns regardless of case.
        HashMap<String, ColumnInfo> map = new HashMap<String, ColumnInfo>();

        for (int i = 0; i < cols.length; i++)
            map.put(cols[i].getName().toUpperCase(), cols[i]);

        for (int i = 0; i < len; i++) {
            ColumnInfo info = _colList.get(i);
            ColumnInfo def = map.get(info.getName().toUpperCase());

            if (null == def)
                throw new SQLException("Column not found:" + info.getName());

            // Overwrites the declared name with the database's spelling so the generated SQL uses
            // it; _colMap keeps its original keys, so setters still take the name given to
            // addColumnInfo.
            info.setType(def.getType());
            info.setTypeName(def.getTypeName());
            info.setName(def.getName());
        }

        _initialized = true;
    }

    /**
     * Produces INSERT INTO t (a, b) VALUES(?, ?) with one placeholder per column in _colList order
     * (quoting aside). The first "?" is seeded so that each later column adds ", ?".
     */
    protected void prepareInsert() throws SQLException {
        if (_insertStmt != null) return;

        int len = _colList.size();

        StringBuffer buf = new StringBuffer(128);
        buf.append("INSERT INTO ");
        // The table name is passed as not a single token, since it may carry a schema prefix as
        // init shows; column names are single tokens.
        quoteIdentifier(buf, _tableName, false);
        buf.append(" (");

        StringBuffer buf2 = new StringBuffer(128);
        buf2.append("VALUES(?");

        for (int i = 0; i < len; i++) {
            ColumnInfo info = _colList.get(i);

            if (i != 0) {
                buf.append(", ");
                buf2.append(", ?");
            }

            quoteIdentifier(buf, info.getName(), true);
        }

        buf.append(") ").append(buf2.toString()).append(")");

        String sql = buf.toString();

        // The listener sees the SQL text before the driver prepares it, so it is reported even if
        // preparing fails.
        sqlPrepared(sql);

        _insertStmt = _con.prepareStatement(sql);

        applyQueryTimeout(_insertStmt);
    }

    /**
     * Non-key columns go into SET and key columns into WHERE, each in list order; for (ID key,
     * NAME, AGE) this gives UPDATE t SET NAME = ?, AGE = ? WHERE ID = ?. getStatementIndex must
     * number parameters the same way.
     */
    protected void prepareUpdate() throws SQLException {
        if (_updateStmt != null) return;

        StringBuffer buf = new StringBuffer(128);
        buf.append("UPDATE ");
        quoteIdentifier(buf, _tableName, false);
        buf.append(" SET ");

        StringBuffer buf2 = new StringBuffer(128);
        buf2.append(" WHERE ");

        int len = _colList.size();
        int keyCnt = 0;
        int colCnt = 0;

        for (int i = 0; i < len; i++) {
            ColumnInfo info = _colList.get(i);

            if (info.isPrimaryKey()) {
                if (keyCnt != 0) buf2.append(" AND ");
                quoteIdentifier(buf2, info.getName(), true).append(" = ?");
                keyCnt++;
            }
            else {
                if (colCnt != 0) buf.append(", ");
                quoteIdentifier(buf, info.getName(), true).append(" = ?");
                colCnt++;
            }
        }

        // Needs at least one key column for WHERE and at least one other column for SET; otherwise
        // there is nothing to update or no row to target.
        if (keyCnt == 0 || colCnt == 0)
            throw new SQLException("Invalid ColumnDefinition");

        buf.append(buf2.toString());

        String sql = buf.toString();

        sqlPrepared(sql);

        _updateStmt = _con.prepareStatement(sql);

        applyQueryTimeout(_updateStmt);
    }

    /**
     * Only key columns become parameters; values set for other columns during a delete are stored
     * but not bound.
     */
    protected void prepareDelete() throws SQLException {
        if (_deleteStmt != null) return;

        StringBuffer buf = new StringBuffer(128);
        buf.append("DELETE FROM ");
        quoteIdentifier(buf, _tableName, false);
        buf.append(" WHERE ");

        int len = _colList.size();
        int keyCnt = 0;

        for (int i = 0; i < len; i++) {
            ColumnInfo info = _colList.get(i);

            if (info.isPrimaryKey()) {
                if (keyCnt != 0) buf.append(" AND ");
                quoteIdentifier(buf, info.getName(), true).append(" = ?");
                keyCnt++;
            }
        }

        if (keyCnt == 0)
            throw new SQLException("Invalid ColumnDefinition");

        String sql = buf.toString();
        sqlPrepared(sql);

        _deleteStmt = _con.prepareStatement(sql);

        applyQueryTimeout(_deleteStmt);
    }

    public void beginInsert() throws SQLException {
        // Only one edit can be open at a time; an edit is closed by post, close, or a failing
        // setValue.
        if (_state != STATE_NONE)
            throw new SQLException("State is edit mode");

        // init runs only after a column change. Because it closes the statements, the prepare call
        // below then rebuilds them from the new list.
        if (!_initialized) init();

        prepareInsert();
        _state = STATE_INSERT;
    }

    public void beginUpdate() throws SQLException {
        if (_state != STATE_NONE)
            throw new SQLException("State is edit mode");

        if (!_initialized) init();

        prepareUpdate();
        _state = STATE_UPDATE;
    }

    public void beginDelete() throws SQLException {
        if (_state != STATE_NONE)
            throw new SQLException("State is edit mode");

        if (!_initialized) init();

        prepareDelete();
        _state = STATE_DELETE;
    }

    /**
     * Picks the statement matching the current edit state; in STATE_NONE there is none and it
     * throws.
     */
    protected PreparedStatement getStatement() {
        switch (_state) {
        case STATE_INSERT:
            return _insertStmt;

        case STATE_UPDATE:
            return _updateStmt;

        case STATE_DELETE:
            return _deleteStmt;
        }

        throw new IllegalStateException();
    }

    /**
     * Returns the affected row count; with batching, it returns 0 while rows are only queued and
     * -1 when the driver reports an unknown or failed count.
     */
    public int post() throws SQLException {
        if (_state == STATE_NONE)
            throw new IllegalStateException();

        // In the finally block the stored values are cleared and the state reset even if execution
        // throws, so the next begin is allowed.
        if (_batchCount <= 1) {
            try {
                return getStatement().executeUpdate();
            } finally {
                clearParameters();
                _state = STATE_NONE;
            }
        }
        else {
            int ret = 0;
            PreparedStatement stmt = getStatement();

            // A batch holds one statement only. Posting an update while inserts are queued first
            // flushes the inserts; for example, two queued inserts make ret 2 before the update is
            // queued.
            if (_batchStmt != null && _batchStmt != stmt) {
                ret = sumBatchCount(_batchStmt.executeBatch());
                _batchStmt = null;
                _batchSize = 0;
            }

            try {
                stmt.addBatch();
                _batchSize++;
                _batchStmt = stmt;
            }
            finally {
                clearParameters();
                _state = STATE_NONE;
            }

            // Flushes once the queue reaches the batch count; for example, with a count of 3 the
            // posts return 0, 0 and then the summed count of all three rows.
            if (_batchSize == _batchCount) {
                int cnt = sumBatchCount(stmt.executeBatch());

                // A -1 from this flush overrides everything; if the earlier flush already gave -1,
                // ret stays -1 and this count is not added.
                if (cnt < 0)
                    ret = cnt;
                else if (ret >= 0)
                    ret += cnt;

                _batchStmt = null;
                _batchSize = 0;
            }

            return ret;
        }
    }

    /**
     * Sums per-row counts; any negative entry, including the JDBC SUCCESS_NO_INFO and
     * EXECUTE_FAILED markers, makes the total -1. For example, {1, 1, 0} gives 2 and {1, -2} gives
     * -1.
     */
    private int sumBatchCount(int[] values) {
        int sum = 0;

        for (int value : values) {
            if (value == Statement.SUCCESS_NO_INFO
                    || value == Statement.EXECUTE_FAILED)
                return -1;

            if (value < 0)
                return -1;

            sum += value;
        }

        return sum;
    }

    /**
     * Flushes rows still queued after the last post, for example when 7 rows were posted with a
     * batch count of 3; returns 0 if nothing is pending.
     */
    public int executeBatch() throws SQLException {
        int ret = 0;

        if (_batchSize > 0 && _batchStmt != null) {
            ret = sumBatchCount(_batchStmt.executeBatch());
            _batchSize = 0;
            _batchStmt = null;
        }

        return ret;
    }

    /**
     * Without an open edit getStatement throws IllegalStateException, which is swallowed, so
     * cancel then does nothing.
     */
    public void cancel() throws SQLException {
        try {
            getStatement().cancel();

        } catch (IllegalStateException e) {
            // NOOP
        }
    }

    /**
     * Clears only the values stored on ColumnInfo. Under JDBC, parameters bound on the statement
     * stay in force for the next execution until they are set again.
     */
    protected void clearParameters() {
        int len = _colList.size();

        for (int i = 0; i < len; i++) {
            ColumnInfo info = _colList.get(i);
            info.setValue(null);
        }
    }

    /**
     * Close errors are ignored so that all three statements are attempted. Queued batch rows are
     * dropped with their statement without being executed here. _initialized is kept, so the next
     * begin only re-prepares.
     */
    public void close() throws SQLException {
        if (_insertStmt != null) {
            try {
                _insertStmt.close();
            } catch (SQLException se) {
                // ignore
            }

            _insertStmt = null;
        }

        if (_updateStmt != null) {
            try {
                _updateStmt.close();
            } catch (SQLException se) {
                // ignore
            }

            _updateStmt = null;
        }

        if (_deleteStmt != null) {
            try {
                _deleteStmt.close();
            } catch (SQLException se) {
                // ignore
            }

            _deleteStmt = null;
        }

        _batchStmt = null;
        _batchSize = 0;
        _state = STATE_NONE;
    }

    /**
     * Returns the 1-based parameter index of the column in the statement
     * of the current state, or -1 if the column is not a parameter of it.
     */
    protected int getStatementIndex(ColumnInfo info) {
        switch (_state) {
        case STATE_INSERT:
            // For insert, the parameter position is simply the column's place in _colList, counted
            // from 1.
            return _colList.indexOf(info) + 1;

        case STATE_UPDATE:
            // A key's position comes after every SET parameter and after the keys listed before
            // it. For (ID key, NAME, CODE key, AGE), CODE gets 2 non-keys + 1 earlier key + 1 = 4.
            if (info.isPrimaryKey()) {
                int colCount = 0;
                int keyCount = 0;
                boolean bCount = true;
                
                int len = _colList.size();
                
                for (int i = 0; i < len; i++) {
                    ColumnInfo ci = _colList.get(i);
    
                    if (!ci.isPrimaryKey())
                    {
                        colCount++;
                    }
                    else if (ci == info)
                    {
                        bCount = false;
                    }
                    else if (bCount)
                    {
                        keyCount++;
                    }
                }
                
                return colCount + keyCount + 1;
            }
            else
            {
                // A non-key column's position counts only the non-key columns before it, so in the
                // same example AGE is 2.
                int idx = 0;
                
                int len = _colList.size();
                
                for (int i = 0; i < len; i++) {
                    ColumnInfo ci = _colList.get(i);
    
                    if (ci == info)
                        return idx + 1;
    
                    if (!ci.isPrimaryKey())
                        idx++;
                }
            }
            break;

        case STATE_DELETE:
            // Returns -1 so the setters store the value but bind nothing.
            if (!info.isPrimaryKey()) return -1;
            
            int idx = 0;
            int len = _colList.size();

            for (int i = 0; i < len; i++) {
                ColumnInfo ci = _colList.get(i);

                if (ci == info) return idx + 1;
                if (ci.isPrimaryKey()) idx++;
            }

            break;
        }

        throw new IllegalStateException();
    }

    /**
     * Stores the value before computing the index, so even an unbound column keeps its value until
     * clearParameters.
     */
    protected int prepareSet(String name, Object x) {
        ColumnInfo info = getColumnInfo(name);

        if (info == null) throw new IllegalArgumentException(name);

        info.setValue(x);
        int ret = getStatementIndex(info);

        return ret;
    }

    public void setBoolean(String name, boolean x) throws SQLException {
        setBoolean(name, Boolean.valueOf(x));
    }

    /**
     * A boxed setter unboxes x whenever the column is bound, so it needs a non-null value; SQL
     * NULL goes through setNull. The same holds for the other boxed setters.
     */
    public void setBoolean(String name, Boolean x) throws SQLException {
        int idx = prepareSet(name, x);

        if (idx > 0) getStatement().setBoolean(idx, x.booleanValue());
    }

    public void setByte(String name, byte x) throws SQLException {
        setByte(name, Byte.valueOf(x));
    }

    public void setByte(String name, Byte x) throws SQLException {
        int idx = prepareSet(name, x);

        if (idx > 0) getStatement().setByte(idx, x.byteValue());
    }

    public void setShort(String name, short x) throws SQLException {
        setShort(name, Short.valueOf(x));
    }

    public void setShort(String name, Short x) throws SQLException {
        int idx = prepareSet(name, x);

        if (idx > 0) getStatement().setShort(idx, x.shortValue());
    }

    public void setInt(String name, int x) throws SQLException {
        setInt(name, Integer.valueOf(x));
    }

    public void setInt(String name, Integer x) throws SQLException {
        int idx = prepareSet(name, x);

        if (idx > 0) getStatement().setInt(idx, x.intValue());
    }

    public void setLong(String name, long x) throws SQLException {
        setLong(name, Long.valueOf(x));
    }

    public void setLong(String name, Long x) throws SQLException {
        int idx = prepareSet(name, x);

        if (idx > 0) getStatement().setLong(idx, x.longValue());
    }

    public void setFloat(String name, float x) throws SQLException {
        setFloat(name, Float.valueOf(x));
    }

    public void setFloat(String name, Float x) throws SQLException {
        int idx = prepareSet(name, x);

        if (idx > 0) getStatement().setFloat(idx, x.floatValue());
    }

    public void setDouble(String name, double x) throws SQLException {
        setDouble(name, Double.valueOf(x));
    }

    public void setDouble(String name, Double x) throws SQLException {
        int idx = prepareSet(name, x);

        if (idx > 0) getStatement().setDouble(idx, x.doubleValue());
    }

    public void setBigDecimal(String name, BigDecimal x) throws SQLException {
        int idx = prepareSet(name, x);

        if (idx > 0) getStatement().setBigDecimal(idx, x);
    }

    public void setString(String name, String x) throws SQLException {
        int idx = prepareSet(name, x);

        if (idx > 0) 
            getStatement().setString(idx, x);
    }

    /**
     * If the driver rejects setNString with an SQLException, the same text is bound with setString
     * instead.
     */
    public void setNString(String name, String x) throws SQLException {
        int idx = prepareSet(name, x);

        if (idx > 0) {
            try {
                getStatement().setNString(idx, x);
            } catch (SQLException e) {
                getStatement().setString(idx, x);
            }
        }
    }

    public void setBytes(String name, byte[] x) throws SQLException {
        int idx = prepareSet(name, x);

        if (idx > 0) getStatement().setBytes(idx, x);
    }

    /**
     * The column's resolved type decides the binding: TIME and TIMESTAMP columns are routed to
     * their own setters, and any other column gets a java.sql.Date with the same millisecond
     * value.
     */
    public void setDate(String name, Date x) throws SQLException {
        ColumnInfo info = getColumnInfo(name);

        if (info == null) throw new IllegalArgumentException(name);

        if (info.getType() == java.sql.Types.TIME) {
            setTime(name, x);
        }
        else if (info.getType() == java.sql.Types.TIMESTAMP) {
            setTimestamp(name, x);
        }
        else {
            java.sql.Date sqlDate = null;

            // An existing java.sql.Date is bound as is rather than copied.
            if (x instanceof java.sql.Date)
                sqlDate = (java.sql.Date)x;
            else
                sqlDate = new java.sql.Date(x.getTime());

            int idx = prepareSet(name, sqlDate);

            if (idx > 0) getStatement().setDate(idx, sqlDate);
        }
    }

    protected void setTime(String name, Date x) throws SQLException {
        Time sqlTime = null;

        if (x instanceof Time)
            sqlTime = (Time)x;
        else
            sqlTime = new Time(x.getTime());

        int idx = prepareSet(name, sqlTime);

        if (idx > 0) getStatement().setTime(idx, sqlTime);
    }

    protected void setTimestamp(String name, Date x) throws SQLException {
        Timestamp sqlTimestamp = null;

        if (x instanceof Timestamp)
            sqlTimestamp = (Timestamp)x;
        else
            sqlTimestamp = new Timestamp(x.getTime());

        int idx = prepareSet(name, sqlTimestamp);

        if (idx > 0) getStatement().setTimestamp(idx, sqlTimestamp);
    }

    /**
     * Binds NULL with the SQL type that init copied from the database, which some drivers need for
     * typed nulls.
     */
    public void setNull(String name) throws SQLException {
        int idx = prepareSet(name, null);
        
        if (idx > 0)
            getStatement().setNull(idx, getColumnInfo(name).getType());
    }
    public void setValue(String name, Value x) throws SQLException {
        setValue(name, x, false);
    }

    /**
     * Converts the Value according to the column's database type. supportNvarchar picks setNString
     * over setString for national character types.
     */
    public void setValue(String name, Value x, boolean supportNvarchar)
            throws SQLException {
        // A null Value binds SQL NULL whatever the column type, before the type switch is reached.
        if (x.isNull()) {
            setNull(name);
            return;
        }

        ColumnInfo info = getColumnInfo(name);

        if (info == null) throw new IllegalArgumentException(name);

        try {
            int type = info.getType();

            switch (type) {
            case java.sql.Types.LONGNVARCHAR:
            case java.sql.Types.NCHAR:
            case java.sql.Types.NVARCHAR:
                if (supportNvarchar)
                    setNString(name, x.strValue());
                else
                    setString(name, x.strValue());
                break;

            case java.sql.Types.NCLOB:
                if (supportNvarchar)
                    setNString(name, x.strValue());
                else
                    setString(name, x.strValue());
                break;

            case java.sql.Types.CLOB:
            case java.sql.Types.SQLXML:
            case java.sql.Types.CHAR:
            case java.sql.Types.VARCHAR:
            case java.sql.Types.LONGVARCHAR:
                setString(name, x.strValue());
                break;

            case java.sql.Types.BIT:
            case java.sql.Types.BOOLEAN:
                setBoolean(name, x.booleanValue());
                break;

            // Narrowing casts wrap silently; an intValue of 300 is bound to a TINYINT as 44.
            case java.sql.Types.TINYINT:
                setByte(name, (byte)x.intValue());
                break;

            case java.sql.Types.SMALLINT:
                setShort(name, (short)x.intValue());
                break;

            case java.sql.Types.INTEGER:
                // INTEGER reads the long value and truncates it, so 4294967301 binds as 5.
                setInt(name, (int)x.longValue());
                break;

            case java.sql.Types.BIGINT:
                setLong(name, x.longValue());
                break;

            // FLOAT, REAL and DOUBLE are all bound as double.
            case java.sql.Types.FLOAT:
                setDouble(name, x.doubleValue());
                break;

            case java.sql.Types.REAL:
            case java.sql.Types.DOUBLE:
                setDouble(name, x.doubleValue());
                break;

            case java.sql.Types.NUMERIC:
            case java.sql.Types.DECIMAL:
                setBigDecimal(name, x.decimalValue());
                break;

            case java.sql.Types.BINARY:
            case java.sql.Types.VARBINARY:
            case java.sql.Types.LONGVARBINARY:
            case java.sql.Types.BLOB:
                setBytes(name, x.byteValue());
                break;

            case java.sql.Types.DATE:
                setDate(name, x.dateValue());
                break;

            case java.sql.Types.TIME:
                setTime(name, x.dateValue());
                break;

            case java.sql.Types.TIMESTAMP:
                setTimestamp(name, x.dateValue());
                break;

            default:
                // Unmapped types, such as arrays or structured types, are refused here and pass
                // through the catch below like any other SQLException.
                throw new SQLException("Unsupported type: " +
                        ColumnInfo.sqlTypeToString(type));
            }
        }
        catch (SQLException e)
        {
            // Any SQLException from binding ends the edit, so the caller must begin again;
            // parameters already bound on the statement stay set.
            _state = STATE_NONE;
            throw(e);
        }
    }

    public void setTableSQLListener(TableSQLListener listener) {
        _listener = listener;
    }

    public TableSQLListener getTableSQLListener() {
        return _listener;
    }

    /**
     * Reports each generated statement once, when it is first prepared, not on every execution.
     */
    protected void sqlPrepared(String sql) {
        if (_listener != null) _listener.sqlPrepared(sql);
    }

    protected boolean isQuoteIdentifier() {
        return _dbMeta.isQuoteIdentifier();
    }

    /**
     * Quoting rules come from MetaData. The buffer is returned so callers can chain " = ?" onto
     * it, as the prepare methods do.
     */
    protected StringBuffer quoteIdentifier(
            StringBuffer buf, String identifier, boolean isSingleToken) {
        return _dbMeta.quoteIdentifier(buf, identifier, isSingleToken);
    }
}
