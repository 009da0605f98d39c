/*
 * Gives session-based static entry points for listing, reading, testing, registering and removing
 * connection entries, for OAuth token handling, and for reading table and column metadata through
 * a connection. Each method first resolves the logged-in user from the session id, then picks a
 * connection manager through getConnectionManager, which routes the pseudo-type "LogSetting" to
 * the log connection manager and every other type to the user's manager. Methods that borrow a
 * Connection give it back in a finally block. Methods that may only declare IOException wrap
 * ResourceNotFoundException in an IOException that keeps the cause.
 */
package com.pelvonia.asteria.connection.communication;

import com.pelvonia.asteria.communication.CommunicationBase;
import com.pelvonia.asteria.communication.CommunicationException;
import com.pelvonia.asteria.communication.LogEvent;
import com.pelvonia.asteria.connection.Connection;
import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.connection.ConnectionManager;
import com.pelvonia.asteria.connection.GeneralConnectionManager;
import com.pelvonia.asteria.connection.MetadataProvider;
import com.pelvonia.asteria.connection.RDBConnection;
import com.pelvonia.asteria.connection.RDBConnectionEntry;
import com.pelvonia.asteria.connection.RDBConnectionListFilter;
import com.pelvonia.asteria.connection.TestResult;
import com.pelvonia.asteria.connection.oauth.OAuthConnectionEntry;
import com.pelvonia.asteria.connection.oauth.cdata.CDataOAuthUtil;
import com.pelvonia.asteria.definition.DefinitionFile;
import com.pelvonia.asteria.flowengine2.log.LogConnectionManager;
import com.pelvonia.asteria.generic.pki.store.HomeUserStore;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.rdb.ColumnInfo;
import com.pelvonia.asteria.util.rdb.MetaData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class ConnectionInterface extends CommunicationBase {

	/** イベント：Connection. */
	private static final LogEvent EVENT_CONNECTION = new LogEvent(ConnectionInterface.class.getName());

	static {
		// Runs once at class load, binding EVENT_CONNECTION to the connection manager's logger
		// before any method below logs with that event.
		addLogger(EVENT_CONNECTION, ConnectionManager.getLogger());
	}

	/**
	 * システムが対応しているコネクションのタイプをすべて返す。<BR>
	 *
	 * @param sessionid String
	 * @return String[]
	 * @throws CommunicationException
	 */
	public static String[] getSupportConnectionTypes(String sessionid)
			throws CommunicationException, ResourceNotFoundException {
		debug(EVENT_SESSION, 203, "getSupportConnectionTypes");
		User user = getLoginUser(sessionid);
		ConnectionManager cm = GeneralConnectionManager.getInstance()
				.getConnectionManager(user);
		return cm.getSupportConnectionTypes();
	}

	/**
	 * 設定されているコネクションのタイプをすべて（タイプ単位で）返す。<BR>
	 *
	 * @param sessionid String
	 * @return String[]
	 * @throws CommunicationException
	 */
	public static String[] getExistConnectionTypes(String sessionid)
			throws CommunicationException, ResourceNotFoundException {
		debug(EVENT_SESSION, 203, "getExistConnectionTypes");
		User user = getLoginUser(sessionid);
		ConnectionManager cm = GeneralConnectionManager.getInstance()
				.getConnectionManager(user);
		// Keeps only the supported types that have at least one entry; a null or empty entry array
		// drops the type. For example, supports {A, B, C} where only B has entries gives {B}.
		String[] supports = cm.getSupportConnectionTypes();
		ArrayList<String> list = new ArrayList<>(supports.length);
		for (int i = 0; i < supports.length; ++i) {
			ConnectionEntry[] entries = cm.getConnectionList(supports[i]);
			if (entries != null && entries.length > 0) {
				list.add(supports[i]);
			}
		}
		// "LogSetting" is appended last, and only when the log manager holds entries; it is the
		// same name that getConnectionManager matches to reach the log manager.
		LogConnectionManager lcm = GeneralConnectionManager.getInstance()
				.getLogConnectionManager();
		if (lcm.getConnectionList().length > 0) {
			list.add("LogSetting");
		}
		String[] ret = new String[list.size()];
		return list.toArray(ret);
	}

	/**
	 * 指定されたコネクションの接続先のうち、ログインユーザが使用できるものの名前をすべて返す。<BR>
	 *
	 * @param sessionid
	 *            セッションID
	 * @param type
	 *            コネクションの種類
	 * @return 接続先の名前リスト
	 * @throws CommunicationException
	 */
	public static String[] getConnectionNames(String sessionid, String type)
			throws CommunicationException, ResourceNotFoundException {
		debug(EVENT_SESSION, 203, "getConnectionNames");

		// 現在ログイン中のユーザ取得
		User user = getLoginUser(sessionid);

		// 指定された種類のコネクションをすべて取り出す。
		ConnectionEntry[] list = getConnectionManager(type, user)
				.getConnectionList(type);

		// 種類が未指定または"RDBConnection"の場合は、RDBConnectionListFilterでフィルタリングする
		if ((type == null) || "RDBConnection".equals(type)) {
			// Only a null type or exactly "RDBConnection" (case-sensitive) goes through the RDB
			// list filter; other types keep the manager's full list.
			list = RDBConnectionListFilter.filterOutFromArray(list);
		}

		// Two passes, one to count and one to fill, give an array of exact size; canUse is called
		// twice per entry, so it must answer the same both times. Example: three entries where
		// only the second is unusable gives cnt = 2, and the names of the first and third are then
		// sorted.
		int cnt = 0;
		for (int i = 0; i < list.length; ++i) {
			if (list[i].canUse(user))
				cnt++;
		}
		String[] ret = new String[cnt];
		int idx = 0;
		for (int i = 0; i < list.length; ++i) {
			if (list[i].canUse(user))
				ret[idx++] = list[i].getName();
		}
		Arrays.sort(ret);
		return ret;
	}

	/**
	 * 指定されたコネクションの接続先をすべて返す。<BR>
	 *
	 * @param sessionid
	 *            セッションID
	 * @param type
	 *            コネクションの種類
	 * @return 接続先リスト
	 * @throws CommunicationException
	 */
	public static ConnectionEntry[] getConnectionList(String sessionid, String type)
			throws CommunicationException, ResourceNotFoundException {
		debug(EVENT_SESSION, 203, "getConnectionList");

		// 現在ログイン中のユーザ取得
		User user = getLoginUser(sessionid);

		// 指定された種類のコネクションをすべて取り出す。
		ConnectionEntry[] ret = getConnectionManager(type, user)
				.getConnectionList(type);

		// 取得した接続先の名前でソートする。
		Arrays.sort(ret, new Comparator<ConnectionEntry>() {
			@Override
			public int compare(ConnectionEntry o1, ConnectionEntry o2) {
				return o1.getName().compareTo(o2.getName());
			}
		});
		return ret;
	}

	/**
	 * getConnectionListの結果をシリアライズしてバイト配列で返す。
	 *
	 * @param sessionid
	 * @param type
	 * @return シリアライズされた接続先リスト
	 * @throws CommunicationException
	 * @throws IOException
	 */
	public static byte[] getConnectionListByBytes(String sessionid, String type)
			throws CommunicationException, IOException {

		ConnectionEntry[] ret;
		// The signature declares only CommunicationException and IOException, so a missing
		// resource is rethrown as IOException with the original as cause.
		try {
			ret = getConnectionList(sessionid, type);
		} catch (ResourceNotFoundException e) {
			throw new IOException(e.getMessage(), e);
		}

		// 結果をバイナリ型に
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		// Writes the whole sorted array as one object, so every entry in it must be serializable
		// or writeObject throws an IOException.
		oos.writeObject(ret);

		return bos.toByteArray();

	}


	/**
	 * 指定された種類と名前のコネクションの接続先を返す。<BR>
	 *
	 * @param sessionid
	 *            セッションID
	 * @param type
	 *            コネクションの種類
	 * @param name
	 *            コネクションの名前
	 * @return コネクションの接続先
	 * @throws CommunicationException
	 */
	public static ConnectionEntry getConnectionEntry(String sessionid, String type, String name)
			throws CommunicationException, ResourceNotFoundException {
		debug(EVENT_SESSION, 203, "getConnectionEntry");

		// 現在ログイン中のユーザ取得
		User user = getLoginUser(sessionid);

		// 指定された種類と名前の指定のコネクション内容を返す
		return getConnectionManager(type, user).getEntry(type, name);
	}

	/**
	 * 接続テスト
	 */
	public static TestResult testConnection(String sessionid, String type, String name)
			throws CommunicationException, ResourceNotFoundException {
		debug(EVENT_SESSION, 203, "testConnection");
		User user = getLoginUser(sessionid);
		ConnectionManager cm = getConnectionManager(type, user);
		// The pool for this entry is cleared before getConnection, so the test below runs against
		// a newly obtained connection rather than one handed back from earlier use.
		try {
			{
				// テストの前にコネクションを破棄する
				cm.clearPool(cm.getEntry(type, name));
			}
			Connection con = cm.getConnection(type, name);
			try {
				// The HTTPConnection match is case-sensitive. Any other type is tested with the
				// login user when the connection asks for LOGIN_USER, and with no argument
				// otherwise.
				if (type.equals("HTTPConnection")) {
					// HTTPConnectionのテストにはログインユーザのストアを渡す
					HomeUserStore userStore = new HomeUserStore();
					userStore.init(user);
					return con.test(userStore);
				}
				if (con.getTestParameter() == Connection.TestParameter.LOGIN_USER) {
					return con.test(user);
				}
				return con.test();
			} finally {
				// Release runs whichever test branch returned or threw.
				con.release();
			}
		} catch (ConnectionException e) {
			info(EVENT_CONNECTION, "Connection test failed: " + e.getMessage(), e);
			return new TestResult(e);
		}
	}

	/**
	 * OAuth2.0用の認証情報を保存する。
	 */
	public static void storeOAuthCredential(String sessionid, String type, String name, String accessToken, String refreshToken)
			throws CommunicationException, ConnectionException, IOException {
		debug(EVENT_SESSION, 203, "storeOAuthCredential");
		User user = getLoginUser(sessionid);
		// Uses the IO variant because this method may only report IOException for a missing
		// resource.
		ConnectionManager cm = getConnectionManagerForIO(type, user);
		cm.storeOAuthCredential(type, name, accessToken, refreshToken);
	}

	public static String getOAuthAuthorizationURL(String sessionid, String type, String name, String callbackUrl)
			throws CommunicationException, ResourceNotFoundException, ConnectionException, SQLException {
		debug(EVENT_SESSION, 203, "getOAuthAuthorizationURL");
		User user = getLoginUser(sessionid);
		ConnectionManager cm = getConnectionManager(type, user);
		// The named entry must yield an RDBConnection, because the cast comes before the try
		// block; the connection is released after the URL is built, even if building it fails.
		RDBConnection rdbConnection = (RDBConnection)cm.getConnection(type, name);
		try {
			return CDataOAuthUtil.getOAuthAuthorizationURL(rdbConnection, callbackUrl);
		} finally {
			rdbConnection.release();
		}
	}

	public static void processAccessTokenRequest(String sessionid, String type, String name, String code, String callbackUrl)
			throws CommunicationException, ConnectionException, SQLException, IOException {
		debug(EVENT_SESSION, 203, "processAccessTokenRequest");
		User user = getLoginUser(sessionid);
		// As in storeOAuthCredential, a missing manager resource surfaces as IOException.
		ConnectionManager cm = getConnectionManagerForIO(type, user);
		RDBConnection rdbConnection = (RDBConnection)cm.getConnection(type, name);
		try {
			// The borrowed RDB connection is released in finally whether or not the token request
			// succeeds.
			CDataOAuthUtil.processAccessTokenRequest(rdbConnection, code, callbackUrl);
		} finally {
			rdbConnection.release();
		}
	}

	/**
	 * 接続先登録
	 */
	public static void registConnectionEntry(String sessionid, ConnectionEntry entry) throws CommunicationException,
			IOException, ConnectionException {
		methodCallLog(210, sessionid, entry.getConnectionType(), entry.getName());
		User user = getLoginUser(sessionid);
		// The incoming entry is initialized before it is compared with, copied into or added to
		// any definition file.
		entry.init();
		if (entry instanceof OAuthConnectionEntry) {
			// OAuth2.0のエントリについては、認証情報保存用のフォルダを設定する
			((OAuthConnectionEntry)entry).setOAuthCredentialsStoreFolder(user);
		}
		ConnectionManager cm;
		try {
			// As with the other methods that may only declare IOException, a missing manager
			// resource is rewrapped.
			cm = GeneralConnectionManager.getInstance().getConnectionManager(user, true);
		} catch (ResourceNotFoundException e) {
			throw new IOException(e.getMessage(), e);
		}
		ConnectionEntry old = cm.getEntry(entry.getConnectionType(), entry.getName());
		// An existing entry is updated in place only when this same manager owns it. If no entry
		// has that name, or another manager owns it, the new entry is added to this manager's main
		// definition file and the other manager's entry is left untouched.
		if ((old != null) && (old.getOwner() == cm)) {
			// Order matters: onChanging sees the old values, assign copies the new ones, init
			// rebuilds derived state, the owner file is saved, and only then does onChange fire
			// and the general pool get cleared.
			old.onChanging();
			old.assign(entry);
			old.init();
			old.getOwnerFile().save();
			old.onChange();
			GeneralConnectionManager.getInstance().clearPool();
		} else {
			cm.getMainDefinitionFile().addStruct(entry);
			cm.getMainDefinitionFile().save();
		}
	}

	/**
	 * 接続先削除
	 *
	 * 削除できた（true）/できなかった（false） を返す。
	 * システムの接続先は削除できない
	 */
	public static boolean removeConnectionEntry(String sessionid, String type, String name)
			throws CommunicationException, IOException {
		methodCallLog(211, sessionid, type, name);
		User user = getLoginUser(sessionid);
		// Only IOException may be thrown, so the IO variant of the manager lookup is used.
		ConnectionManager cm = getConnectionManagerForIO(type, user);
		ConnectionEntry entry = cm.getEntry(type, name);
		// A missing entry reports false instead of throwing.
		if (entry == null)
			return false;
		// システムの接続先は削除対象ではない
		if (entry.getOwner() == GeneralConnectionManager.getInstance().getSystemConnectionManager()) {
			return false;
		}
		// The struct is removed from the entry's own definition file, which need not be the
		// manager's main file; save and onRemove run only if removal succeeded.
		DefinitionFile df = entry.getOwnerFile();
		boolean ret = df.removeStruct(type, name);
		if (ret) {
			df.save();
			entry.onRemove();
		}
		return ret;
	}


	//
	// RDB関連
	//

	/* RDBのテーブルリストを取得する。 */
	public static String[] getRDBTableList(String sessionid, String dsName)
			throws CommunicationException, ConnectionException, SQLException, ResourceNotFoundException {
		// Defaults the connection type to "RDBConnection".
		return getRDBTableList(sessionid, "RDBConnection", dsName);
	}

	/* RDBのテーブルリストを取得する。 */
	public static String[] getRDBTableList(String sessionid, String connectionType, String dsName)
			throws CommunicationException, ConnectionException, SQLException, ResourceNotFoundException {
		debug(EVENT_SESSION, 203, "getRDBTableList");
		User user = getLoginUser(sessionid);
		ConnectionManager cm = getConnectionManager(connectionType, user);
		RDBConnection con = (RDBConnection) cm.getConnection(
			connectionType, dsName);
		try {
			RDBConnectionEntry entry = (RDBConnectionEntry) con.getEntry();
			// The permission check runs inside try, so a refused user still has the borrowed
			// connection released by finally.
			if (!entry.canUse(user))
				throw new ConnectionException(2006, user
						.getCanonicalName(), entry.getName());
			MetaData meta = MetaData.getInstance(con.getConnection());
			String username = entry.getUserName();
			// An empty user name is treated as null, so it never reaches getTables as a blank
			// schema.
			if (username != null && username.length() == 0) {
				username = null;
			}
			String schemata = entry.getUseSchemata();

			String[] ret = new String[]{};
			// Picks the base list. With the user name used as the default schema, it lists that
			// schema's tables. Without it and with no schemata set, it lists all tables. Otherwise
			// it starts empty, so only the listed schemata contribute.
			if (meta.useUserNameAsDefaultSchema()) {
				ret = meta.getTables(username);
			} else if (StringUtil.isEmpty(schemata)) {
				ret = meta.getTables();
			}

			// スキーマ指定があるときは各スキーマのテーブルを追加で取得する
			// ただしDBがスキーマをサポートしている場合に限る
			if (schemata != null && schemata.length() > 0 && meta.isSchemaSupported()) {
				// 全てのテーブルリストを保持するための変数
				int cnt = ret.length;
				List<String[]> list = new ArrayList<>();
				// 設定されたスキーマについて処理する
				StringTokenizer st = new StringTokenizer(schemata, ",;");
				while (st.hasMoreTokens()) {
					String schema = st.nextToken().trim();
					// ユーザ名をデフォルトスキーマとして扱うDBでは、そのテーブルは取得済みのため、
					// schemataにも同じ名前を設定した場合の重複チェック処理
					if (meta.useUserNameAsDefaultSchema() && schema.equalsIgnoreCase(username)) {
						continue;
					}
					String[] tables = meta.getTables(schema);
					list.add(tables);
					cnt += tables.length;
				}
				int idx = 0;
				// cnt already holds the base count plus every fetched schema's count, so temp is
				// filled exactly, with the base tables first and then the schemata in listed
				// order.
				String[] temp = new String[cnt];
				if (ret.length != 0) {
					System.arraycopy(ret, 0, temp, idx, ret.length);
					idx += ret.length;
				}
				// tempに、各スキーマのテーブル配列をコピー
				for (int i = 0; i < list.size(); i++) {
					String[] tables = list.get(i);
					System.arraycopy(tables, 0, temp, idx, tables.length);
					idx += tables.length;
				}
				ret = temp;
			}
			// Commits after the metadata reads, before the connection is released.
			con.getConnection().commit();
			return ret;
		} catch (SQLException e) {
			error(EVENT_CONNECTION, 3001, e);
			con = null;
			cm.clearPool();
			throw e;
		} finally {
			if (con != null)
				con.release();
		}
	}

	/* RDBのフィールド情報リストを取得する。 */
	public static ColumnInfo[] getRDBFieldList(String sessionid, String dsName,
			String tblname) throws CommunicationException, ConnectionException,
			SQLException, ResourceNotFoundException {
		// Defaults the connection type to "RDBConnection".
		return getRDBFieldList(sessionid, "RDBConnection", dsName, tblname);
	}

	/* RDBのフィールド情報リストを取得する。 */
	public static ColumnInfo[] getRDBFieldList(String sessionid, String connectionType,
			String dsName, String tblname) throws CommunicationException,
			ConnectionException, SQLException, ResourceNotFoundException {
		debug(EVENT_SESSION, 203, "getRDBFieldList");
		User user = getLoginUser(sessionid);
		ConnectionManager cm = getConnectionManager(connectionType, user);
		RDBConnection con = (RDBConnection) cm.getConnection(
			connectionType, dsName);
		try {
			RDBConnectionEntry entry = (RDBConnectionEntry) con.getEntry();
			if (!entry.canUse(user))
				throw new ConnectionException(2006, user
						.getCanonicalName(), entry.getName());
			MetaData meta = MetaData.getInstance(con.getConnection());
			// The returned column array comes straight from the metadata helper and is committed
			// before release, like the table list.
			ColumnInfo[] ret = meta.getFields(tblname, true);
			con.getConnection().commit();
			return ret;
		} catch (SQLException e) {
			// Same error path as getRDBTableList: the connection is not released, and the pool is
			// cleared.
			error(EVENT_CONNECTION, 3001, e);
			con = null;
			cm.clearPool();
			throw e;
		} finally {
			if (con != null)
				con.release();
		}
	}

	/* スキーマ情報への対応可否を取得する。*/
	public static Integer supportsSchemasInformation(String sessionid, String dsName)
	throws CommunicationException, ConnectionException,
	SQLException, ResourceNotFoundException {
		// Defaults the connection type to "RDBConnection".
		return supportsSchemasInformation(sessionid, "RDBConnection", dsName);
	}

	/* スキーマ情報への対応可否を取得する。*/
	public static Integer supportsSchemasInformation(String sessionid, String connectionType, String dsName)
	throws CommunicationException, ConnectionException,
	SQLException, ResourceNotFoundException {
		debug(EVENT_SESSION, 203, "supportsSchemasInformation");
		User user = getLoginUser(sessionid);
		ConnectionManager cm = getConnectionManager(connectionType, user);
		RDBConnection con = (RDBConnection) cm.getConnection(connectionType, dsName);
		try {
			RDBConnectionEntry entry = (RDBConnectionEntry) con.getEntry();
			if (!entry.canUse(user))
				throw new ConnectionException(2006, user
						.getCanonicalName(), entry.getName());
			MetaData meta = MetaData.getInstance(con.getConnection());
			// Returns the Integer held by the schema-support information; no commit is issued here
			// before release.
			return meta.supportsSchemasInformation().getInformation();
		} catch (SQLException e) {
			// Same SQL error handling as the other RDB metadata methods.
			error(EVENT_CONNECTION, 3001, e);
			con = null;
			cm.clearPool();
			throw e;
		} finally {
			if (con != null)
				con.release();
		}
	}

	/**
	 * 接続先のテーブル一覧を取得する。
	 *
	 * @param sessionid Session ID
	 * @param connectionType Connection Type
	 * @param dsName Connection Name
	 * @param parameters Parameters passed to the metadata provider
	 * @return table list returned by the metadata provider
	 */
	public static String getTableList(String sessionid, String connectionType, String dsName,
			Map<String, String> parameters)
					throws CommunicationException, ConnectionException, ResourceNotFoundException, IOException {

		debug(EVENT_SESSION, 203, "getTableList");
		User user = getLoginUser(sessionid);
		ConnectionManager cm = getConnectionManager(connectionType, user);
		// Works with any Connection type, not only RDB, and reads through the connection's
		// metadata provider instead of JDBC metadata.
		Connection connection = cm.getConnection(connectionType, dsName);
		try {
			ConnectionEntry entry = connection.getEntry();
			if (!entry.canUse(user))
				throw new ConnectionException(2006, user.getCanonicalName(), entry.getName());
			MetadataProvider metadataProvider = connection.getMetadataProvider();
			// A connection type with no metadata provider is reported as ConnectionException 2010
			// carrying the type.
			if (metadataProvider == null) {
				throw new ConnectionException(2010, connectionType);
			}
			// The parameter map is handed to the provider unchanged, and the provider's String
			// result is returned as is.
			return metadataProvider.getTableList(parameters);
		} finally {
			if (connection != null) {
				connection.release();
			}
		}
	}

	/**
	 * 接続先のフィールド一覧を取得する。
	 *
	 * @param sessionid Session ID
	 * @param connectionType Connection Type
	 * @param dsName Connection Name
	 * @param tableId Table ID
	 * @param parameters Parameters passed to the metadata provider
	 * @return field list returned by the metadata provider
	 */
	public static String getFieldList(String sessionid, String connectionType, String dsName,
			String tableId, Map<String, String> parameters)
					throws CommunicationException, ConnectionException, ResourceNotFoundException, IOException {

		debug(EVENT_SESSION, 203, "getFieldList");
		User user = getLoginUser(sessionid);
		ConnectionManager cm = getConnectionManager(connectionType, user);
		// Same flow as getTableList, with the table id passed on to the provider.
		Connection connection = cm.getConnection(connectionType, dsName);
		try {
			ConnectionEntry entry = connection.getEntry();
			if (!entry.canUse(user))
				throw new ConnectionException(2006, user.getCanonicalName(), entry.getName());
			MetadataProvider metadataProvider = connection.getMetadataProvider();
			if (metadataProvider == null) {
				// No provider gives ConnectionException 2010, as in getTableList.
				throw new ConnectionException(2010, connectionType);
			}
			return metadataProvider.getFieldList(tableId, parameters);
		} finally {
			if (connection != null) {
				connection.release();
			}
		}
	}

	/**
	 * 接続コントローラを取得。
	 */
	private static ConnectionManager getConnectionManager(String type, User user)
			throws ResourceNotFoundException {
		// The check is null-safe and case-insensitive, so "logsetting" also reaches the log
		// connection manager; any other value, including null, goes to the user's manager.
		if (type != null && type.equalsIgnoreCase("LogSetting")) {
			return GeneralConnectionManager.getInstance().getLogConnectionManager();
		}
		return GeneralConnectionManager.getInstance().getConnectionManager(user);
	}

	/**
	 * For methods that report only IOException: a missing resource is passed on as IOException.
	 */
	private static ConnectionManager getConnectionManagerForIO(String type, User user)
			throws IOException {
		// Lets methods that may only declare IOException share the lookup; the message and cause
		// are kept.
		try {
			return getConnectionManager(type, user);
		} catch (ResourceNotFoundException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
