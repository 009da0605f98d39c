package com.pelvonia.asteria.flowbuilder2.server;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.communication.client.AsteriaSessionClient;
import com.pelvonia.asteria.connection.TestResult;
import com.pelvonia.asteria.connection.client.ConnectionClient;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionProvider;
import com.pelvonia.asteria.flowengine2.client.FlowDeployClient;
import com.pelvonia.asteria.util.rdb.ColumnInfo;
import com.pelvonia.asteria.util.rdb.SchemasInfo;
import com.pelvonia.asteria.value.VariableList;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * コネクションクライアント経由のコネクション情報プロバイダ
 */
public class ServerConnectionProvider implements ConnectionProvider {

	/**
	 * コネクションクライアント
	 */
	private ConnectionClient _client;
	
	/**
	 * コンストラクタ。
	 * @param client コネクションクライアント
	 */
	public ServerConnectionProvider(ConnectionClient client) {
		// Stored without a null check. A null client fails only on the first call, with
		// NullPointerException.
		_client = client;
	}
	
	/**
	 * 既に登録されているコネクションの種別を取得します。
	 * @return 既に登録されているコネクションの種別の配列
	 * @throws IOException 通信エラーによる例外
	 */
	public String[] getExistConnectionTypes() throws IOException {
		// Results and IOExceptions come straight from the client. Nothing is cached, so each call
		// reaches the client again.
		return _client.getExistConnectionTypes();
	}
	
	/**
	 * 既に登録されているコネクションの名前を取得します。
	 * @param type コネクションの種類
	 * @return 既に登録されているコネクションの名前
	 * @throws IOException 通信エラーによる例外
	 */
	public String[] getConnectionNames(String type) throws IOException {
		return _client.getConnectionNames(type);
	}

	/**
	 * 既に登録されているコネクションの配列を取得します。
	 * @param type コネクションの種類
	 * @return 既に登録されているコネクションの配列
	 * @throws IOException 通信エラーによる例外
	 */
	public ConnectionEntry[] getConnectionList(String type) throws IOException {
		return _client.getConnectionList(type);
	}
	
	/**
	 * 既に登録されている指定の種類・名前のコネクションを取得します。
	 * @param type コネクションの種類
	 * @param name コネクション名
	 * @return 指定の種類・名前のコネクション
	 * @throws IOException 通信エラーによる例外
	 */
	public ConnectionEntry getConnectionEntry(String type, String name) throws IOException {
		// Whatever the client returns for an unknown type or name is returned as is. No check is
		// made here.
		return _client.getConnectionEntry(type, name);
	}

	/**
	 * コネクションのテストをします。
	 * @param type コネクションの種類
	 * @param name コネクション名
	 * @return テスト結果
	 * @throws IOException 通信エラーによる例外
	 */
	public TestResult testConnection(String type, String name)
			throws IOException {
		return _client.testConnection(type, name);
	}
	
	/**
	 * OAuthトークンのストアをします。
	 * @param type コネクションの種類
	 * @param name コネクション名
	 * @param accessToken アクセストークン
	 * @param refreshToken リフレッシュトークン
	 * @throws IOException 通信エラーによる例外
	 */
	public void storeOAuthCredential(String type, String name, String accessToken, String refreshToken)
			throws IOException {
		// The tokens are only forwarded. This class keeps no copy of them.
		_client.storeOAuthCredential(type, name, accessToken, refreshToken);
	}
	
	/**
	 * コネクションを登録します。
	 * @param entry コネクションの情報
	 * @throws IOException 通信エラーによる例外
	 */
	public void registConnectionEntry(ConnectionEntry entry)
			throws IOException {
		_client.registConnectionEntry(entry);
	}
	
	/**
	 * 指定の種類・名前のコネクションを削除します。
	 * @param type コネクションの種類
	 * @param name コネクション名
	 * @return 削除結果
	 * @throws IOException 通信エラーによる例外
	 */
	public boolean removeConnectionEntry(String type, String name) throws IOException {
		// The boolean is the client's result, passed on unchecked.
		return _client.removeConnectionEntry(type, name);
	}
	
	/**
	 * データソースから取得可能なテーブルの一覧を取得します。
	 * @param dsname データソースのID
	 * @return データソースから取得可能なテーブルの一覧
	 * @throws IOException 通信エラーによる例外
	 */
	public String[] getRDBTableList(String dsname) throws IOException {
		// Overloads without connectionType call the client's matching overload. None of them fills
		// in a type here.
		return _client.getRDBTableList(dsname);
	}
	
	/**
	 * データソースから取得可能なテーブルの一覧を取得します。
	 * @param connectionType コネクションの種類
	 * @param dsname データソースのID
	 * @return データソースから取得可能なテーブルの一覧
	 * @throws IOException 通信エラーによる例外
	 */
	public String[] getRDBTableList(String connectionType, String dsname) throws IOException {
		return _client.getRDBTableList(connectionType, dsname);
	}
	
	/**
	 * データソースとテーブルを指定してテーブルのフィールド情報を取得します。
	 * @param dsname データソースのID
	 * @param tblname テーブルのID
	 * @return ColumnInfoの配列
	 * @throws IOException 通信エラーによる例外
	 */
	public ColumnInfo[] getRDBFieldList(String dsname, String tblname) throws IOException {
		return _client.getRDBFieldList(dsname, tblname);
	}

	/**
	 * データソースとテーブルを指定してテーブルのフィールド情報を取得します。
	 * @param connectionType コネクションの種類
	 * @param dsname データソースのID
	 * @param tblname テーブルのID
	 * @return ColumnInfoの配列
	 * @throws IOException 通信エラーによる例外
	 */
	public ColumnInfo[] getRDBFieldList(String connectionType, String dsname, String tblname) throws IOException {
		return _client.getRDBFieldList(connectionType, dsname, tblname);
	}
	
	/**
	 * 指定のデータソースをテストします。
	 * @param dsname データソースのID
	 * @param sql SQL
	 * @param params 値
	 * @param max 最大件数
	 * @param bHeader ヘッダを出力する場合にはtrue
	 * @return テスト結果
	 * @throws IOException 通信エラーによる例外
	 */
	public List selectTest(String dsname, String sql, VariableList params, int max, boolean bHeader) throws IOException {
		// Each call wraps the same client in a new FlowDeployClient, so nothing carries over
		// between calls.
		return new FlowDeployClient((AsteriaSessionClient)_client).selectTest(dsname, sql, params, max, bHeader);
	}

	/**
	 * 指定のデータソースをテストします。
	 *
	 * @param dsname データソースのID
	 * @param sql SQL
	 * @param params 値
	 * @param max 最大件数
	 * @param bHeader ヘッダを出力する場合にはtrue
	 * @param sqlTypeMap カラム型情報
	 * @return テスト結果
	 * @throws IOException 通信エラーによる例外
	 */
	public List selectTest(String dsname, String sql, VariableList params, int max, boolean bHeader, Map sqlTypeMap) throws IOException {
		// max and bHeader are forwarded unchanged. No range check on max is made here.
		return new FlowDeployClient((AsteriaSessionClient)_client).selectTest(dsname, sql, params, max, bHeader, sqlTypeMap);
	}
	
	/**
	 * 指定のデータソースをテストします。
	 * @param connectionType コネクションの種類
	 * @param dsname データソースのID
	 * @param sql SQL
	 * @param params 値
	 * @param max 最大件数
	 * @param bHeader ヘッダを出力する場合にはtrue
	 * @param sqlTypeMap カラム型情報
	 * @return テスト結果
	 * @throws IOException 通信エラーによる例外
	 */
	public List selectTest(String connectionType, String dsname, String sql, VariableList params, int max, boolean bHeader, Map sqlTypeMap) throws IOException {
		// Same as above, with connectionType passed first.
		return new FlowDeployClient((AsteriaSessionClient)_client).selectTest(connectionType, dsname, sql, params, max, bHeader, sqlTypeMap);
	}
	
	/**
	 * スキーマ対応のデータベースの場合、スキーマ情報を取得します。
	 * @param dsname データソースのID
	 * @return スキーマ一覧
	 * @throws IOException 通信エラーによる例外
	 */
	public SchemasInfo supportsSchemasInformation(String dsname) throws IOException {
		return _client.supportedSchemasInformation(dsname);
	}
	
	/**
	 * スキーマ対応のデータベースの場合、スキーマ情報を取得します。
	 * @param connectionType コネクションの種類
	 * @param dsname データソースのID
	 * @return スキーマ一覧
	 * @throws IOException 通信エラーによる例外
	 */
	public SchemasInfo supportsSchemasInformation(String connectionType, String dsname) throws IOException {
		return _client.supportedSchemasInformation(connectionType, dsname);
	}
	
	/**
	 * テーブルリストの取得
	 * @param connectionType コネクションの種類
	 * @param dsname データソースのID
	 * @param parameters パラメータ
	 * @return テーブルリストの文字列
	 * @throws IOException 通信エラーによる例外
	 */
	public String getTableList(String connectionType, String dsname, Map<String, String> parameters) throws IOException {
		// The returned string is not parsed here. parameters is forwarded without a null check.
		return _client.getTableList(connectionType, dsname, parameters);
	}
	
	/**
	 * フィールドリストの取得
	 * @param connectionType コネクションの種類
	 * @param dsname データソースのID
	 * @param tableId テーブルのID
	 * @param parameters パラメータ
	 * @return フィールドリストの文字列
	 * @throws IOException 通信エラーによる例外
	 */
	public String getFieldList(String connectionType, String dsname, String tableId, Map<String, String> parameters) throws IOException {
		return _client.getFieldList(connectionType, dsname, tableId, parameters);
	}
	
}
