package com.pelvonia.asteria.util.rdb;

import com.pelvonia.asteria.util.holder.BooleanHolder;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.WeakHashMap;

/**
 * RDB의 메타 정보 처리 해 주는 클래스.<br> 테이블의 스키마 정보를 수집해서 ColumnInfo배열로 반환한다.
 */
public class MetaData {
	/**
	 * Keyed weakly by connection, so a connection's cached table names are dropped once that
	 * connection is no longer reachable. The outer map is synchronized. The per-connection maps
	 * are plain HashMaps.
	 */
	private static final Map<Connection,Map<CacheKey,Map<String,Map<String,String>>>> TABLE_CACHE =
		Collections.synchronizedMap(new WeakHashMap<Connection,Map<CacheKey,Map<String,Map<String,String>>>>());

	private Connection _con;

	private boolean _isQuoteIdentifier = false;
	/**
	 * A single space is what JDBC reports when identifier quoting is unsupported. It doubles as
	 * the "no quoting" marker that the constructor tests.
	 */
	private String _quoteString = " ";

	public static final int TT_TABLE				= 0x00001;
	public static final int TT_VIEW					= 0x00002;
	public static final int TT_SYSTEM_TABLE			= 0x00004;
	public static final int TT_GLOBAL_TEMPORARY		= 0x00008;
	public static final int TT_LOCAL_TEMPORARY		= 0x00010;
	public static final int TT_ALIAS				= 0x00020;
	public static final int TT_SYNONYM				= 0x00040;

	public static final int TT_DEFAULT				= TT_TABLE | TT_VIEW | TT_SYNONYM;
	public static final int TT_ALL					= TT_TABLE | TT_VIEW | TT_SYSTEM_TABLE
														| TT_GLOBAL_TEMPORARY
														| TT_LOCAL_TEMPORARY
														| TT_ALIAS
														| TT_SYNONYM;
	private static final String DEFAULT_TABLE_NAME_PATTERN = "%";

	/**
	 * RDB에 대한 MetaData 인스턴스 얻기
	 */
	public static MetaData getInstance(Connection con) {
		// If the product name can't be read, the base implementation is used instead of a
		// product-specific one.
		try {
			DatabaseMetaData meta = con.getMetaData();
			String product = meta.getDatabaseProductName();
			if(product.startsWith("CData")) {
				return new CdataMetaData(con);
			} else if(product.startsWith("AWS.Athena")) {
				return new AthenaMetaData(con);
			} else if(product.startsWith("Redshift")) {
				return new RedshiftMetaData(con);
			}

		} catch(SQLException ignore) {}
		return new MetaData(con);
	}

	protected MetaData(Connection con) {
		_con = con;

		try {
			DatabaseMetaData meta = con.getMetaData();

			String quote = meta.getIdentifierQuoteString();
			if(quote != null && quote.length() != 0) {
				_quoteString = quote;
			}
		} catch(SQLException ignore) {}

		_isQuoteIdentifier = !_quoteString.equals(" ");
	}

	protected Connection getConnection() {
		return _con;
	}

	public boolean useUserNameAsDefaultSchema() {
		return true;
	}

	public String[] getTables() throws SQLException {
		return getTables(null, TT_DEFAULT);
	}

	public String[] getTables(String schema) throws SQLException {
		return getTables(schema, TT_DEFAULT);
	}

	public String[] getTables(int type) throws SQLException {
		return getTables(null, type);
	}

	public String[] getTables(String schema, int type) throws SQLException {
		return getTables(schema, type, DEFAULT_TABLE_NAME_PATTERN);
	}

	public String[] getTables(String schema, int type, String tableNamePattern) throws SQLException {
		DatabaseMetaData meta = _con.getMetaData();

		// Case folding is applied before the null-out below, so it has effect only where schemas
		// are supported.
		if(schema != null && !meta.storesMixedCaseIdentifiers()) {
			schema = schema.toUpperCase();
		}

		if(!isSchemaSupported(meta)) {
			schema = null;
		}

		ResultSet rs = meta.getTables(null, schema, tableNamePattern, typeToStr(type));
		try {
			List<String> list = new ArrayList<String>();
			while(rs.next()) {
				StringBuilder buf = new StringBuilder(64);
				String sch = rs.getString(2); //TABLE_SCHEM
				String tbl = rs.getString(3); //TABLE_NAME
				// Names come back as "schema.table", or as the bare table name when the driver
				// reports a null or empty schema.
				if(sch != null && sch.length() > 0) {
					buf.append(sch).append('.');
				}
				buf.append(tbl);
				list.add(buf.toString());
			}

			String[] ret = new String[list.size()];
			return list.toArray(ret);
		} finally {
			rs.close();
		}
	}

	/**
	 * Listed products are queried without a schema filter. A metadata error counts as supported.
	 */
	private boolean isSchemaSupported(DatabaseMetaData meta) {
		try {
			String productName = meta.getDatabaseProductName();
			if(productName.equals("HSQL Database Engine")) {
				return false;
			} else if(productName.equals("MySQL")) {
				return false;
			} else if(productName.equals("PostgreSQL")) {
				return false;
			} else if(productName.equals("ACCESS")) {
				return false;
			} else if(productName.equals("FileMaker")) {
				return meta.supportsSchemasInTableDefinitions();
			} else {
				return true;
			}
		} catch(SQLException ignore) {
			return true;
		}
	}

	public boolean isSchemaSupported() {
		try {
			return isSchemaSupported(_con.getMetaData());
		} catch(SQLException ignore) {
			return true;
		}
	}

	/**
	 * Two passes: the first counts the set bits to size the array, the second fills it in fixed
	 * order. TT_DEFAULT (0x43) gives {"TABLE", "VIEW", "SYNONYM"}. A type of 0 gives an empty
	 * array.
	 */
	private static String[] typeToStr(int type) {
		int cnt = 0;
		if((type & TT_TABLE) == TT_TABLE) { cnt++;}
		if((type & TT_VIEW) == TT_VIEW) { cnt++;}
		if((type & TT_SYSTEM_TABLE) == TT_SYSTEM_TABLE) { cnt++;}
		if((type & TT_GLOBAL_TEMPORARY) == TT_GLOBAL_TEMPORARY) { cnt++;}
		if((type & TT_LOCAL_TEMPORARY) == TT_LOCAL_TEMPORARY) { cnt++;}
		if((type & TT_ALIAS) == TT_ALIAS) { cnt++;}
		if((type & TT_SYNONYM) == TT_SYNONYM) { cnt++;}

		String[] ret = new String[cnt];

		int idx = 0;
		if((type & TT_TABLE) == TT_TABLE) { ret[idx++] = "TABLE";}
		if((type & TT_VIEW) == TT_VIEW) { ret[idx++] = "VIEW";}
		if((type & TT_SYSTEM_TABLE) == TT_SYSTEM_TABLE) { ret[idx++] = "SYSTEM TABLE";}
		if((type & TT_GLOBAL_TEMPORARY) == TT_GLOBAL_TEMPORARY) { ret[idx++] = "GLOBAL TEMPORARY";}
		if((type & TT_LOCAL_TEMPORARY) == TT_LOCAL_TEMPORARY) { ret[idx++] = "LOCAL TEMPORARY";}
		if((type & TT_ALIAS) == TT_ALIAS) { ret[idx++] = "ALIAS";}
		if((type & TT_SYNONYM) == TT_SYNONYM) { ret[idx++] = "SYNONYM";}

		return ret;
	}

	/**
	 * 테이블의 필드 정보를 얻는다.
	 * @param table	테이블의 이름
	 * @see #getFields(String, String, boolean)
	 */
	public ColumnInfo[] getFields(String table) throws SQLException {
		return getFields(table, false);
	}

	/**
	 * 테이블의 필드 정보를 얻는다.
	 * @param table	테이블의 이름
	 * @param bGetPrimaryKey PrimaryKey정보의 추출 여부
	 * @see #getFields(String, String, boolean)
	 */
	public ColumnInfo[] getFields(String table, boolean bGetPrimaryKey) throws SQLException {
		// The name is first resolved to its stored case and schema. When a schema is present, the
		// text before the first dot is passed as the schema.
		table = getStoredTableName(table);

		int idx = table.indexOf('.');
		if(idx == -1) {
			return getFields(null, table, bGetPrimaryKey);
		} else {
			return getFields(table.substring(0, idx), table.substring(idx + 1), bGetPrimaryKey);
		}
	}

	/**
	 * 테이블의 필드 정보를 얻는다.
	 * @param schema  테이블이 속한 스키마명(null허용)
	 * @param table   테이블명
	 * @see #getFields(String, String, boolean)
	 */
	public ColumnInfo[] getFields(String schema, String table) throws SQLException {
		return getFields(schema, table, false);
	}

	/**
	 * 테이블의 필드 정보를 얻는다.
	 * @param schema  테이블이 속한 스키마명(null허용)
	 * @param table   테이블명
	 * @param bGetPrimaryKey PrimaryKey정보의 추출 여부
	 * @see #getFields(String, String, boolean)
	 */
	public ColumnInfo[] getFields(String schema, String table, boolean bGetPrimaryKey) throws SQLException {

		Statement stmt = _con.createStatement();
		boolean isPostgreSQL = isPostgreSQL();
		try {
			StringBuffer buf = new StringBuffer();

			buf.append("SELECT * FROM ");
			if(schema != null) {
				quoteIdentifier(buf, schema);
				buf.append('.');
			}
			quoteIdentifier(buf, table);
			// The condition matches no rows, so the query yields only column metadata.
			buf.append(" WHERE 1=2");

			Set<String> keySet = null;
			// Primary keys are read before the query runs. Only PostgreSQL treats a failure here
			// as fatal. Other databases continue with no key information.
			if(bGetPrimaryKey) {
				ResultSet rs2 = null;
				try {
					DatabaseMetaData dmeta = _con.getMetaData();
					rs2 = dmeta.getPrimaryKeys(null, schema, table);
					try {
						keySet = new HashSet<String>();
						while(rs2.next()) {
							keySet.add(rs2.getString(4)); // 4=COLUMN_NAME
						}
					} finally {
						rs2.close();
					}
				} catch(SQLException ex2) {
					// PostgreSQL 이외에서는 PK정보 없음으로 처리한다.
					if(isPostgreSQL) {
						throw ex2;
					}
					keySet = null;
				} finally {
					try {
						if(rs2 != null) { rs2.close(); rs2 = null; }
					} catch(SQLException ignore) {}
				}
			}

			ResultSet rs = stmt.executeQuery(buf.toString());
			try {
				ResultSetMetaData meta = rs.getMetaData();
				int len = meta.getColumnCount();
				ColumnInfo[] ret = new ColumnInfo[len];
				for (int i = 0; i < len; i++) {
					int idx = i + 1;
					int type = UnknownTypeResolver.resolveResultSetMetaData(_con, meta, idx);
					// 1111 is java.sql.Types.OTHER. When the resolver has nothing better, the
					// driver's own type is used, and that may still be OTHER.
					if(type == 1111) { //getColumnTypes가 1111를 반환하는 경우의 대처
						type = meta.getColumnType(idx);
					} 
					ret[i] = new ColumnInfo(meta.getColumnName(idx), type, false);
					ret[i].setTypeName(meta.getColumnTypeName(idx));
					if(keySet != null && keySet.contains(ret[i].getName())) {
						ret[i].setPrimaryKey(true);
					}
				}
				return ret;
			} finally {
				if(rs != null) { try { rs.close(); } catch(SQLException ignore) {} }
			}
		} catch(SQLException ex) {
			// PostgreSQL errors propagate. Other databases retry through
			// DatabaseMetaData.getColumns.
			if(isPostgreSQL) {
				throw ex;
			}
			// 조회에 실패한 경우 DatabaseMetaData로부터 필드 정보를 얻는다.
			return getFieldsFromDatabaseMetaData(schema, table, bGetPrimaryKey, ex);
		} finally {
			stmt.close();
		}
	}

	/**
	 * 접속하고 있는 RDB가 PostgreSQL데이터베이스라면 true.
	 * @return PostgreSQL데이터베이스에 접속 중일 때 true, 이외의 경우 false
	 */
	private boolean isPostgreSQL() {
		try {
			String productName = _con.getMetaData().getDatabaseProductName();
			if(!productName.equals("PostgreSQL")) {
				return false;
			}
			return true;
		} catch(SQLException e) {
			return false;
		}
	}

	/**
	 * 테이블 필드 정보를 DatabaseMetaData로부터 가져오기
	 * @param schema  테이블이 속한 스키마명(null허용)
	 * @param table   테이블명
	 * @param bGetPrimaryKey 프라이머리 키를 가져오는 경우true
	 * @param originalException 필드를 찾지 못한 경우에 던지는 Exception
	 * @return 테이블 보유 필드 정보
	 * @throws SQLException 필드 정보를 얻지 못한 경우
	 */
	protected ColumnInfo[] getFieldsFromDatabaseMetaData(String schema, String table, boolean bGetPrimaryKey, SQLException originalException) throws SQLException {
		DatabaseMetaData meta = _con.getMetaData();
		// Schema and table are passed as JDBC patterns, so '_' and '%' in them act as wildcards.
		// The "%" column pattern selects all columns.
		ResultSet rs = meta.getColumns(null, schema, table, DEFAULT_TABLE_NAME_PATTERN);

		try {
			Set<String> keySet = null;
			ArrayList<ColumnInfo> list = new ArrayList<ColumnInfo>();
			while (rs.next()) {
				int type = UnknownTypeResolver.resolveDatabaseMetaDataGetColumns(_con, meta, rs);
				if(type == 1111) {//getColumnTypes가 1111를 반환하는 경우의 대처
					type = rs.getShort(5); //5번째가 DATA_TYPE
				}

				// Keys are fetched once, on the first column row, so a table with no columns never
				// queries keys. A failed fetch leaves an empty, non-null set, which prevents
				// further attempts.
				if(bGetPrimaryKey && keySet == null) {
					keySet = new HashSet<String>();
					try {
						ResultSet rs2 = meta.getPrimaryKeys(null, schema, table);
						try {
							keySet = new HashSet<String>();
							while(rs2.next()) {
								keySet.add(rs2.getString(4)); // 4=COLUMN_NAME
							}
						} finally {
							rs2.close(); rs2 = null;
						}
					} catch(SQLException e) {
						// PK정보를 얻지 못해도 계속한다.
					}
				}

				ColumnInfo ci = new ColumnInfo(rs.getString(4), type, false); // 4=COLUMN_NAME
				ci.setTypeName(rs.getString(6)); // 6=TYPE_NAME
				if(keySet != null && keySet.contains(ci.getName())) {
					ci.setPrimaryKey(true);
				}
				list.add(ci);
			}

			// Finding no columns reports the error from the original SELECT rather than an empty
			// result.
			if(list.size() == 0) {
				throw originalException;
			}

			ColumnInfo[] cis = new ColumnInfo[list.size()];
			for(int i = 0; i < list.size(); i++) {
				cis[i] = list.get(i);
			}
			return cis;
		} finally {
			rs.close(); rs = null;
		}
	}

	/**
	 * 테이블 이름을 데이터베이스에 저장되어 있는 형태(대소문자·Schema이름) 그대로 얻는다.
	 * @param tableName 테이블이름(대소문자·Schema이름조건에 없다)
	 * @return 저장되어 있는 형태의 테이블 이름. 찾지 못하거나 오류가 일어나면 인수 그대로 반환한다
	 */
	String getStoredTableName(String tableName) {
		// 캐시를 사용해 검색하고, 찾지 못하면 캐시를 비우고 다시 검색한다.
		String ret = doGetStoredTableName(tableName, true);
		// A null here only means the first lookup hit the cache and found nothing. The whole cache
		// for this connection is then discarded and rebuilt. The second call passes false, so it
		// never returns null.
		if(ret == null) {
			TABLE_CACHE.remove(_con);
			ret = doGetStoredTableName(tableName, false);
		}
		return ret;
	}

	/**
	 * 테이블 이름을 데이터베이스에 저장되어 있는 형태(대소문자·Schema이름) 그대로 얻는다.
	 * @param tableName 테이블이름(대소문자·Schema이름조건에 없다)
	 * @param bFirst true면 캐시된 정보에서 찾지 못했을 때 null을 반환한다
	 * @return 저장되어 있는 형태의 테이블 이름. 찾지 못하거나 오류가 일어나면 인수 그대로 반환한다
	 */
	private String doGetStoredTableName(String tableName, boolean bFirst) {

		// Splits at the first dot only, so "a.b.c" gives schema "a" and table "b.c".
		int idx = tableName.indexOf('.');
		String schema = null;
		String table = null;
		String fixedSchema = null; // Schema이름이 지정된 경우에만 설정
		if(idx == -1) {
			//Schema인수이름 없이 호출된 경우
			table = tableName;
		} else {
			//Schema지정해에 의해 호출된 경우
			schema = tableName.substring(0, idx);
			fixedSchema = schema;
			table = tableName.substring(idx + 1);
		}

		try {
			DatabaseMetaData meta = _con.getMetaData();
			boolean mixedCaseIdentifiers = meta.storesMixedCaseIdentifiers();

			// Schema이름이 없으면 접속 사용자명을 Schema로 사용한다.
			if(null == schema || 0 == schema.length()) {
				// With no schema given, the login user name becomes the schema for the cache key
				// and the schema lookup. getTableNameMap turns it into null, and so lists every
				// schema, when no schema of that name exists.
				schema = meta.getUserName();
			}

			// 대소문자 혼합 식별자를 저장하지 않는 경우 대문자로 맞춘다.
			if(null != schema && !mixedCaseIdentifiers) {
				schema = schema.toUpperCase();
			}
			if(!mixedCaseIdentifiers) {
				table = table.toUpperCase();
			}

			//맵구축
			BooleanHolder bh = new BooleanHolder(false);
			Map<String,Map<String,String>> map = getTableNameMap(schema, TT_DEFAULT, bh);
			// Only an explicitly given schema filters the lookup. The user-name default merely
			// narrows what getTableNameMap loaded.
			String tables[] = lookupTableName(map, table, fixedSchema);

			if(idx == -1) {
				//Schema인수이름 없이 호출된 경우
				String tabName = null;

				if(0 == tables.length) {                           // 하나도 검색하지 못해 버렸다(테이블 없다)
					// 캐시에서 찾지 못한 경우 null을 반환해 재검색하게 한다
					tabName = (bFirst && bh.b) ? null : tableName;

				} else if( 1 == tables.length) {                   // 하나만 찾은 경우
					tabName = tables[0];

				} else {                                        // 여러 개 찾은 경우

					if("PostgreSQL".equals(meta.getDatabaseProductName())) {
						// PostgreSQL에서는 public Schema의 테이블을 우선한다
						for(int i = 0; i < tables.length; i++) {
							if(tables[i].startsWith("public")) {
								tabName = tables[i];
								break;
							}
						}
						if(tabName == null) { // 없으면 맨 앞의 것
							tabName = tables[0];
						}
					} else {
						tabName = tables[0];
					}
				}

				//결과 return。
				if(tabName != null) {
					// Unqualified requests get back only the table part, without the schema.
					idx = tabName.indexOf('.');
					if(idx != -1)   return tabName.substring(idx + 1);
					else            return tabName;
				} else {
					// 캐시에서 찾지 못한 경우 null을 반환해 재검색하게 한다
					return bFirst && bh.b ? null : tableName;
				}
			} else {
				//Schema지정해에 의해 호출된 경우
				if( 0 == tables.length) {                          // 하나도 검색하지 못해 버렸다(테이블 없다)
					// 캐시에서 찾지 못한 경우 null을 반환해 재검색하게 한다
					return bFirst && bh.b ? null : tableName;
				} else if( 1 == tables.length) {                   // 하나만 찾은 경우
					// Qualified requests get "schema.table" using the stored spelling of both
					// parts.
					return tables[0];

				} else {                                        // 여러 개 찾은 경우
					if("PostgreSQL".equals(meta.getDatabaseProductName())) {
						for(int i = 0; i < tables.length; i++) {
							if(tables[i].startsWith("public")) {
								return tables[i];
							}
						}
					}
					// Several matches can occur because schema names are compared ignoring case,
					// for example "Sales" and "SALES". On cached data this forces a fresh retry.
					return bFirst && bh.b ? null : tables[0];
				}
			}
		} catch(SQLException ignore) {
			// Any metadata failure leaves the name as the caller gave it.
			return tableName;
		}
	}

	/**
	 * 테이블 필드 정보를 가져온다
	 */
	ColumnInfo[] getFieldDefinition(String schema, String table) throws SQLException {
		return getFields(schema, table, false);
	}

	boolean isQuoteIdentifier() {
		return _isQuoteIdentifier;
	}

	/**
	 * 식별자를 인용하는 문자열
	 * @see java.sql.DatabaseMetaData#getIdentifierQuoteString()
	 */
	protected String getQuoteString() {
		return _quoteString;
	}

	/**
	 * 이름기호를인용한다
	 */
	public StringBuffer quoteIdentifier(StringBuffer buf, String identifier, boolean isSingleToken) {
		// When quoting is on and isSingleToken is false, each dot-separated part is quoted
		// separately. With '"' as the quote, s.t becomes "s"."t". StringTokenizer skips empty
		// parts, so "a..b" gives "a"."b" and leading or trailing dots disappear.
		if(identifier == null) {
			throw new NullPointerException("identifier is null");
		}
		if(!isQuoteIdentifier()) {
			buf.append(identifier);
			return buf;
		}

		if(isSingleToken) {
			buf.append(_quoteString);
			buf.append(identifier);
			buf.append(_quoteString);
		} else {
			StringTokenizer stk = new StringTokenizer(identifier, ".");
			while(stk.hasMoreTokens()) {
				buf.append(_quoteString);
				buf.append(stk.nextToken());
				buf.append(_quoteString);
				if(stk.hasMoreTokens()) {
					buf.append('.');
				}
			}
		}
		return buf;
	}

	/**
	 * 이름기호를인용한다
	 */
	public StringBuffer quoteIdentifier(StringBuffer buf, String identifier) {
		return quoteIdentifier(buf, identifier, false);
	}

	/**
	 * 이름기호를인용한다
	 */
	public StringBuilder quoteIdentifier(StringBuilder buf, String identifier, boolean isSingleToken) {
		// Same rules as the StringBuffer overload above.
		if(identifier == null) {
			throw new NullPointerException("identifier is null");
		}
		if(!isQuoteIdentifier()) {
			buf.append(identifier);
			return buf;
		}

		if(isSingleToken) {
			buf.append(_quoteString);
			buf.append(identifier);
			buf.append(_quoteString);
		} else {
			StringTokenizer stk = new StringTokenizer(identifier, ".");
			while(stk.hasMoreTokens()) {
				buf.append(_quoteString);
				buf.append(stk.nextToken());
				buf.append(_quoteString);
				if(stk.hasMoreTokens()) {
					buf.append('.');
				}
			}
		}
		return buf;
	}

	/**
	 * 이름기호를인용한다
	 */
	public StringBuilder quoteIdentifier(StringBuilder buf, String identifier) {
		return quoteIdentifier(buf, identifier, false);
	}

	/**
	 * Keys are upper-cased names and values are the stored spelling. A null schema is stored as
	 * "". Names that differ only in case collide, and the last one read wins.
	 */
	private HashMap<String,String> getSchemas(DatabaseMetaData meta) throws SQLException {
		// 대문자 Schema이름 -> 실제 Schema이름
		HashMap<String,String> map = new HashMap<String,String>();
		ResultSet rs = null;
		try {
			rs = meta.getSchemas();

			String schema = null;

			while(rs.next()) {
				schema = rs.getString(1);
				if(null == schema) {
					schema = "";
				}

				map.put(schema.toUpperCase(), schema);
			}
		} finally {
			if( rs != null )  rs.close();
		}

		return map;
	}

	private Map<String,Map<String,String>> getTableNameMap(String schema, int type, BooleanHolder bh) throws SQLException {
		// The key uses the schema as passed in, before it is translated to its stored spelling.
		CacheKey key = new CacheKey(schema, type);
		Map<CacheKey,Map<String,Map<String,String>>> cache = TABLE_CACHE.get(_con);
		if(cache != null) {
			Map<String,Map<String,String>> map = cache.get(key);

			if(map != null) {
				// cache 되어 있으면 값이 반환한다.
				bh.b = true;
				return map;
			}
		}
		DatabaseMetaData meta = _con.getMetaData();
		boolean mixedCaseIdentifiers = meta.storesMixedCaseIdentifiers();

		if(null != schema) {
			HashMap<String,String> map = getSchemas(meta);
			// 실제 Schema이름으로 변환한다. 없으면 null
			String upperSchema = schema.toUpperCase();
			schema = map.containsKey(upperSchema) ? map.get(upperSchema) : null;
		}

		// TreeMap keeps schemas sorted, so "" (tables with no schema) comes first and "first
		// match" in lookupTableName is deterministic.
		TreeMap<String,Map<String,String>> map = new TreeMap<String,Map<String,String>>();

		String[] tableNames = getTables(schema, type, DEFAULT_TABLE_NAME_PATTERN);
		for(String tableName : tableNames) {
			Map<String,String> tables = null;
			String sch = "";
			String tbl = "";

			int index = tableName.indexOf(".");
			if(index != -1) {
				sch = tableName.substring(0, index);
				tbl = tableName.substring(index + 1);
			} else {
				tbl = tableName;
			}

			tables = map.get(sch);
			if(null == tables) {
				tables = new TreeMap<String,String>();
				map.put(sch, tables);
			}

			// 대소문자 혼합을 저장하지 않으면 대문자 키로 등록한다
			tables.put(mixedCaseIdentifiers ? tbl : tbl.toUpperCase(), tbl );
		}

		if(cache == null) {
			cache = new HashMap<CacheKey,Map<String,Map<String,String>>>();
			TABLE_CACHE.put(_con, cache);
		}
		cache.put(key, map);

		return map;
	}


	/**
	 * 테이블이름의 대응에 따라 테이블이름을 해명한다
	 * @param fixedSchema Schema이름이 지정된 경우에만 설정. 생략한 경우는 null을 전달한다
	 */
	private String[] lookupTableName(Map<String,Map<String,String>> map, String table, String fixedSchema) {
		ArrayList<String> list = new ArrayList<String>();

		String schema = null;
		Map<String,String> tables = null;
		String found = null;

		Iterator<String> it = map.keySet().iterator();
		while(it.hasNext()) {
			schema = it.next();
			// Schema names are compared ignoring case.
			if(null != fixedSchema) {       // Schema속성의 설정이 있어서의 호출
				if(!schema.equalsIgnoreCase(fixedSchema)) {
					continue;
				}
			}

			tables = map.get(schema);
			found = tables.get(table);

			if(null != found) {
				// 찾은 경우 스키마명을 붙여 반환한다.
				StringBuffer buf = new StringBuffer();
				if(0 != schema.length()) {
					buf.append(schema).append('.');
				}
				buf.append(found);
				list.add(buf.toString());
			}
		}

		return list.toArray(new String[list.size()]);
	}

	private static class CacheKey {
		private String schema;
		private int type;

		public CacheKey(String s, int n) {
			schema = s;
			type = n;
		}

		public int hashCode() {
			// A null schema hashes as 0, so the hash is just the type bits.
			return (schema == null ? 0 : schema.hashCode()) + type;
		}

		public boolean equals(Object o) {
			CacheKey k = (CacheKey)o;
			if(type != k.type) {
				return false;
			}
			if(schema == null) {
				return (k.schema == null) ? true : false;
			} else {
				return schema.equals(k.schema);
			}
		}
	}

	/**
	 * MetaData테이블 캐시에 캐시후의 테이블 이름을 표준출력에 출력한다.
	 */
	public static void dumpTableCache() {
		dumpTableCache(System.out);
	}

	/**
	 * MetaData테이블 캐시에 캐시후의 테이블 이름을 건네받은출력에 출력한다.
	 */
	public static void dumpTableCache(PrintStream ps) {
		// 출력 중의 변경을 피하기 위해 복사한다
		Map<Connection,Map<CacheKey,Map<String,Map<String,String>>>> map = new HashMap<Connection,Map<CacheKey,Map<String,Map<String,String>>>>(TABLE_CACHE);

		int tableCount = 0;

		Iterator<Map.Entry<Connection,Map<CacheKey,Map<String,Map<String,String>>>>> it = map.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<Connection,Map<CacheKey,Map<String,Map<String,String>>>> entry = it.next();
			Connection con = entry.getKey();
			try {
				DatabaseMetaData meta = con.getMetaData();
				ps.println("URL=" + meta.getURL() + ", UserName=" + meta.getUserName());
			} catch(SQLException e) {
				// A connection whose metadata can't be read is printed by its toString only.
				ps.println("ClosedConnection=" + con);
			}

			Map<CacheKey,Map<String,Map<String,String>>> map2 = entry.getValue();
			Iterator<Map.Entry<CacheKey,Map<String,Map<String,String>>>> it2 = map2.entrySet().iterator();
			while(it2.hasNext()) {
				Map.Entry<CacheKey,Map<String,Map<String,String>>> entry2 = it2.next();
				CacheKey key = entry2.getKey();
				ps.println("\tSchema=" + key.schema + ", kind=" + Arrays.toString(typeToStr(key.type)));

				Map<String,Map<String,String>> map3 = entry2.getValue();
				Iterator<Map.Entry<String,Map<String,String>>> it3 = map3.entrySet().iterator();
				while(it3.hasNext()) {
					Map.Entry<String,Map<String,String>> entry3 = it3.next();
					ps.println("\t\t" + entry3.getKey());

					Map<String,String> map4 = entry3.getValue();
					tableCount += map4.size();
					Iterator<Map.Entry<String,String>> it4 = map4.entrySet().iterator();
					while(it4.hasNext()) {
						Map.Entry<String,String> entry4 = it4.next();
						ps.println("\t\t\t" + entry4.getKey() + "=" + entry4.getValue());
					}
				}
			}
		}

		// size is the number of connections, while the table count sums across every schema and
		// key.
		ps.println("TableCache.size=" + map.size() + ", All table count=" + tableCount);
	}

	public SchemasInfo supportsSchemasInformation() throws SQLException {
		return new SchemasInfo(_con.getMetaData());
	}
}
