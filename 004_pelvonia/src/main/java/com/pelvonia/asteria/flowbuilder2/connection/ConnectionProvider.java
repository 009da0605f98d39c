package com.pelvonia.asteria.flowbuilder2.connection;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.TestResult;
import com.pelvonia.asteria.util.rdb.ColumnInfo;
import com.pelvonia.asteria.util.rdb.SchemasInfo;
import com.pelvonia.asteria.value.VariableList;

import java.io.IOException;
import java.util.List;
import java.util.Map;

//-------------------------------------------------------------------------
/** 外部接続のプロバイダ */
public interface ConnectionProvider {

	/** 定義済みの接続種別名一覧を返します
	 *
	 * @return 接続種別名の配列
	 * @throws IOException 通信エラーが発生した場合 
	 */
	public String[] getExistConnectionTypes() throws IOException;

	/** 接続種別ごとの接続名一覧を返します
	 *
	 * @param typeName  外部接続種別名
	 * @return 接続名の配列
	 * @throws IOException 通信エラーが発生した場合 
	 */
	public String[] getConnectionNames(String typeName) throws IOException;
	
	/** 指定された種類の接続設定のリストを取得します
	 *
	 * @param typeName  外部接続種別名
	 * @return 外部接続エントリーの配列
	 * @throws IOException 通信エラーが発生した場合 
	 */
	public ConnectionEntry[] getConnectionList(String typeName) throws IOException;

	/** 指定された種類の接続設定を取得します。
	 *
	 * @param typeName  外部接続種別名
	 * @param name      外部接続名
	 * @return 外部接続エントリー
	 * @throws IOException 通信エラーが発生した場合 
	 */
	public ConnectionEntry getConnectionEntry(String typeName, String name) throws IOException;
	
	/** 接続テストを行います
	 *
	 * @param typeName  外部接続種別名
	 * @param name      外部接続名
	 * @return テスト結果
	 */
	public TestResult testConnection(String typeName, String name) throws IOException;

	/** OAuthのCredentialを保存する
	 *
	 * @param typeName  外部接続種別名
	 * @param name      外部接続名
	 * @param authType  認証種別
	 * @param propVal   Credentialの値
	 */
	public void storeOAuthCredential(String typeName, String name, String authType, String propVal) throws IOException;

	/** 接続を追加または更新します
	 *
	 * @param connection 外部接続エントリー
	 * @throws IOException 通信エラーが発生した場合 
	 */
	public void registConnectionEntry(ConnectionEntry connection) throws IOException;

	/** 接続を削除します
	 *
	 * @param typeName  外部接続種別名
	 * @param name      外部接続名
	 * @return 削除できたかどうか
	 * @throws IOException 通信エラーが発生した場合 
	 */
	public boolean removeConnectionEntry(String typeName, String name) throws IOException;
	
	/** RDBを参照しているとき、DBに含まれるテーブル一覧を取得する
	 *
	 * @param connectionName 接続名
	 * @return テーブル一覧
	 * @throws IOException 処理において問題発生
	 */
	public String[] getRDBTableList(String connectionName) throws IOException;

	/** RDBを参照しているとき、DBに含まれるテーブル一覧を取得する
	 *
	 * @param connectionName 接続名
	 * @param schemaName スキーマ名
	 * @return テーブル一覧
	 * @throws IOException 処理において問題発生
	 */
	public String[] getRDBTableList(String connectionName, String schemaName) throws IOException;

	/** RDBを参照しているとき、入力テーブルに該当するフィールドの一覧を取得する
	 *
	 * @param connectionName 接続名
	 * @param tableName テーブル名
	 * @return フィールド一覧
	 * @throws IOException 処理において問題発生
	 */
	public ColumnInfo[] getRDBFieldList(String connectionName, String tableName) throws IOException;

	/** RDBを参照しているとき、入力テーブルに該当するフィールドの一覧を取得する
	 *
	 * @param connectionName 接続名
	 * @param schemaName スキーマ名
	 * @param tableName テーブル名
	 * @return フィールド一覧
	 * @throws IOException 処理において問題発生
	 */
	public ColumnInfo[] getRDBFieldList(String connectionName, String schemaName, String tableName) throws IOException;
	
	/** SQLを指定し、接続先に発行して結果を取得
	 *
	 * @param connectionType    接続種別名
	 * @param connectionName    接続名
	 * @param template          変数リスト
	 * @param updateLimit       レスポンス行数の上限
	 * @param sqlType           SQLの種類の指定
	 * @return SQLの実行結果の一覧
	 * @throws IOException 処理において問題発生
	 */
	public List selectTest(String connectionType, String connectionName, VariableList template, int updateLimit, boolean sqlType) throws IOException;
	/**
	 * The same query as the overload above, plus an option map passed to the provider; the
	 * overload below also takes a connection key. updateLimit caps the rows in the response, and
	 * the returned list holds the SQL results. An IOException is thrown when processing the query
	 * fails.
	 */
	public List selectTest(String connectionType, String connectionName, VariableList template, int updateLimit, boolean sqlType, Map option) throws IOException;

	/** SQLを指定し、接続先に発行して結果を取得
	 *
	 * @param connectionType    接続種別名
	 * @param connectionName    接続名
	 * @param connectionKey     接続キー
	 * @param template          変数リスト
	 * @param updateLimit       レスポンス行数の上限
	 * @param sqlType           SQLの種類の指定
	 * @param option            オプション
	 * @return SQLの実行結果の一覧
	 * @throws IOException 処理において問題発生
	 */
	public List selectTest(String connectionType, String connectionName, String connectionKey, VariableList template, int updateLimit, boolean sqlType, Map option) throws IOException;
	
	/**
	 * 指定した接続が接続先のスキーマ（データベース）情報を取得をサポートするか否かを返します。
	 * @param connectionType
	 * @throws IOException
	 */
	public SchemasInfo supportsSchemasInformation(String connectionType) throws IOException;
	
	/**
	 * 指定した接続が接続先のスキーマ（データベース）情報を取得をサポートするか否かを返します。
	 * @param connectionType
	 * @param connectionName
	 * @throws IOException
	 */
	public SchemasInfo supportsSchemasInformation(String connectionType, String connectionName) throws IOException;

	/**
	 * テーブル一覧を取得します。
	 * 
	 * @param connectionType
	 * @param connectionName
	 * @param params         取得条件
	 * 
	 * @return テーブル一覧の文字列
	 * @throws IOException 通信エラーが発生した場合
	 */
	public String getTableList(String connectionType, String connectionName,
			Map<String, String> params) throws IOException;

	/**
	 * フィールド一覧を取得します。
	 * 
	 * @param connectionType
	 * @param connectionName
	 * @param pathName
	 * @param params         取得条件
	 * 
	 * @return フィールド一覧の文字列
	 * @throws IOException 通信エラーが発生した場合
	 */
	public String getFieldList(String connectionType, String connectionName,
			String pathName, Map<String, String> params) throws IOException;

}
