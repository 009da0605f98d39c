/*
 * Adapts one named relational connection entry to the SQL builder's TableProvider interface. Every
 * lookup passes the entry's connection type and name to the shared ConnectionProvider. Table names
 * are cleaned up for some drivers. For Oracle, names containing ".BIN$" are dropped. For HSQLDB,
 * the "PUBLIC." prefix is removed. When a provider call fails with an IOException, the test and
 * schema queries rethrow the first SQLException found in its cause chain. getTableNames and
 * getTable instead fall back to an empty array or null.
 */
package com.pelvonia.asteria.flowbuilder2.sqlbuilder;

import com.pelvonia.asteria.connection.RDBConnectionEntry;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionProvider;
import com.pelvonia.asteria.sqlbuilder.model.Table;
import com.pelvonia.asteria.sqlbuilder.model.TableProvider;
import com.pelvonia.asteria.util.rdb.ColumnInfo;
import com.pelvonia.asteria.util.rdb.SchemasInfo;
import com.pelvonia.asteria.value.VariableList;
import com.pelvonia.gui.property.Property;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TableProviderByConnection implements TableProvider
{
	private ConnectionProvider _provider;
	private RDBConnectionEntry _entry;
	
	/**
	 * Uses "RDBConnection" as the connection type when none is given.
	 */
	public static TableProvider createProvider(ConnectionProvider cp,BaseObject obj,String propName) throws IOException
	{
		return createProvider(cp,obj,propName,"RDBConnection");
	}
	
	public static TableProvider createProvider(ConnectionProvider cp,BaseObject obj,String propName,String connectionType) throws IOException
	{
		// Returns null without creating a provider when the property is absent, when its value is
		// null, or when no entry matches that type and name.
		Property connectionProp = obj.getProperty(propName);
		if(connectionProp ==null) return null;
		String connectionName = connectionProp.getValueAsString();
		if(connectionName==null) return null;
		String type = connectionType==null?"RDBConnection":connectionType;
		// The cast assumes that the entry stored under this type is an RDBConnectionEntry.
		RDBConnectionEntry entry = (RDBConnectionEntry)cp.getConnectionEntry(type,connectionName);
		if(entry==null) return null;
		TableProviderByConnection provider = new TableProviderByConnection(cp,entry);
		// The returned table list is not kept. An IOException thrown here leaves createProvider
		// and reaches the caller.
		cp.getRDBTableList(type,entry.getName());
		return provider;
	}
	
	public TableProviderByConnection(ConnectionProvider provider,RDBConnectionEntry entry)
	{
		_provider = provider; _entry = entry;
	}
	
	/**
	 * オーナー名の取得
	 * @return　オーナー名
	 */
	public String getSchemaName()
	{
		// The connection's user name serves as the schema name.
		return _entry.getUserName();
	}
	
	/**
	 * テーブル名リストの取得
	 * @return　テーブル名
	 */
	public String[] getTableNames()
	{
		try{
			// The lookup uses the entry's own connection type, not the type passed to
			// createProvider.
			String[] ret = _provider.getRDBTableList(_entry.getConnectionType(),_entry.getName());
			if(isOracle()){
				ArrayList list = new ArrayList();
				for(int i=0; i<ret.length; i++){
					String s = ret[i];
					// For example, "SCOTT.BIN$ABC" is left out and "SCOTT.EMP" is kept.
					if (s.indexOf(".BIN$") == -1) {
						list.add(s);
					}
				}
				ret = new String[list.size()];
				list.toArray(ret);
			}
			else if(isHSQLDB()){
			    for(int i=0; i<ret.length; i++){
			        String s=ret[i];
			        // The prefix is stripped in place, so "PUBLIC.EMP" becomes "EMP". Names in
			        // other schemas, such as "SA.T1", stay unchanged.
			        if (s.startsWith("PUBLIC.")) {
			            ret[i]=s.substring("PUBLIC.".length());
                    }
			    }
			}
			return ret;
		}catch(IOException e){

		}
		// A failed lookup yields an empty array rather than null, so callers can iterate without
		// checking.
		return new String[0];
	}
	
	/**
	 * Oracle の判定
	 * @return	 Oracle の場合は true, Oracle 以外は false
	 */
	public boolean isOracle()
	{
		// Detection relies only on the prefix of the driver class name.
		return _entry.getDriver().startsWith("oracle");
	}
	
	/**
	 * HSQLDB の判定
	 * @return	 HSQLDB の場合は true, HSQLDB 以外は false
	 */
	public boolean isHSQLDB()
	{
		return _entry.getDriver().startsWith("org.hsqldb");
	}
	
    /**
	 * テーブルの取得。テーブルが見つからない場合は null が返る。
	 * @param name	テーブルの論理名
	 * @return			テーブル
	 */
	public Table getTable(String name)
	{
		try{
			// Columns are fetched with the full name as given, before that name is split.
			ColumnInfo[] cols = _provider.getRDBFieldList(_entry.getConnectionType(),_entry.getName(),name);
			String schema = "";
			// The name is split at the first dot. "SCOTT.EMP" gives schema "SCOTT" and name "EMP".
			// "A.B.C" gives schema "A" and name "B.C". A name with no dot gets an empty schema.
			int idx = name.indexOf('.');
			if(idx!=-1)
			{
				schema = name.substring(0,idx);
				name = name.substring(idx+1);
			}			
			Table ret = new Table(schema,name);
			ret.setColumns(cols);
			return ret;
		}catch(IOException e){
			
		}
		// Reached only after an IOException, so callers cannot tell a failed lookup from a missing
		// table.
		return null;
	}
	
    /**
	 * 実行テストのサポート有無の判定
	 * 実行テストをサポートする場合は true、サポートしない場合は false
	 * @return  判定結果
	 */
	public boolean isTestSupported()
	{
		return true;
	}
	
    /**
	 * SELECT文のテスト実行
	 * @param sql				 実行するSQL文
	 * @param params		パラメータ値
	 * @param max				最大取得件数 0=無制限
	 * @param bHeader			ヘッダ行を取得するかどうか
	 * @return					 カラム名、複数のタイプ付きの値のリスト
	 * @exception SQLException	 SQLに起因するエラーが発生した場合
	 */
	public List selectTest(String sql,VariableList params,int max,boolean bHeader) throws SQLException
	{
		return selectTest(sql,params,max,bHeader,null);
	}
	
    /**
     * SELECT文のテスト実行
     * @param sql               実行するSQL文
     * @param params        パラメータ値
     * @param max               最大取得件数 0=無制限
     * @param bHeader           ヘッダ行を取得するかどうか
     * @param sqlTypeMap        SQL型のマップ
     * @return                   カラム名、複数のタイプ付きの値のリスト
     * @exception SQLException   SQLに起因するエラーが発生した場合
     */
	public List selectTest(String sql,VariableList params,int max,boolean bHeader, Map sqlTypeMap) throws SQLException
	{
		try{
			return _provider.selectTest(_entry.getConnectionType(),_entry.getName(),sql,params,max,bHeader,sqlTypeMap);
		}
		catch(IOException e){
			Throwable t = e.getCause();
			// Walks the whole cause chain so the underlying SQL error reaches the caller
			// unchanged. If no SQLException is found, a new one is thrown carrying only the
			// IOException's message.
			while( t != null ){
				if( t instanceof SQLException ){
					throw (SQLException)t;
				}
				t = t.getCause();
			}
			throw new SQLException(e.getMessage());
		}
	}
	
    /**
	 * 接続先のデータベースが複数のスキーマをサポートするかどうか、それをコントロールできるか
	 * どうかを返す。
	 * @return	 判定結果
	 * @exception SQLException	 SQLに起因するエラーが発生した場合
	 */
	public SchemasInfo supportsSchemasInformation() throws SQLException
	{
		try{
			// Failures are unwrapped the same way as in selectTest.
			return _provider.supportsSchemasInformation(_entry.getConnectionType(),_entry.getName());
		}
		catch(IOException e){
			Throwable t = e.getCause();
			while( t != null ){
				if( t instanceof SQLException ){
					throw (SQLException)t;
				}
				t = t.getCause();
			}
			throw new SQLException(e.getMessage());
		}
	}

    /**
     * nvarcharのサポート有無を判定
     * @return nvarcharをサポートするか<br>
     *         （サポートするならtrue、しないならfalse）
     */
	public boolean supportNvarchar(){
	    // nvarcharをサポートするかのフラグを取得
	    if( _entry.hasParameter( "asteria_nvarchar_support" )){
	        //パラメータが設定されている場合
	        return Boolean.valueOf( _entry.getParameter( "asteria_nvarchar_support" ) ) ;
	    }else{
	        // パラメータが設定されていない場合
	        return false;
	    }
	}
}
