/*
 * Static entry points that act for the user of a session: each looks up that user's
 * ConnectionManager from the GeneralConnectionManager instance, then lists, tests, saves or
 * removes connection entries, or reads RDB table, column and schema metadata. Every method first
 * logs a debug call and gets the user from getLoginUser, and only then goes to the manager. The
 * three RDB methods borrow a connection, check the entry's canUse for the user, and release the
 * connection in finally. When one of them gets an SQLException, it logs the error, drops the
 * connection instead of releasing it, clears the manager's pool and rethrows.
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
import com.pelvonia.asteria.connection.RDBConnection;
import com.pelvonia.asteria.connection.RDBConnectionEntry;
import com.pelvonia.asteria.connection.TestResult;
import com.pelvonia.asteria.definition.DefinitionFile;
import com.pelvonia.asteria.generic.pki.store.HomeUserStore;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.rdb.ColumnInfo;
import com.pelvonia.asteria.util.rdb.MetaData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.StringTokenizer;

/**
 * Interfaces for access in {@link ConnectionManager}.
 */
public class ConnectionInterface extends CommunicationBase {
	/**
	 * Log event named after this class; the static block adds it to ConnectionManager's logger,
	 * which the RDB methods use through error(EVENT_CONNECTION, ...).
	 */
	private static final LogEvent EVENT_CONNECTION = new LogEvent(ConnectionInterface.class.getName());
	static {
		addLogger(EVENT_CONNECTION, ConnectionManager.getLogger());
	}
	
	public static String[] getSupportConnectionTypes(String sessionid)
			throws CommunicationException {
		debug(EVENT_SESSION, 203, "getSupportConnectionTypes");

		User user = getLoginUser(sessionid);

		ConnectionManager cm = GeneralConnectionManager.getInstance().getConnectionManager(user);

		return cm.getSupportConnectionTypes();
	}
	/**
	 * Keeps only the supported types that have at least one entry, in the manager's order; for
	 * example, supports [A, B, C] with no entries for B gives [A, C].
	 */
	public static String[] getExistConnectionTypes(String sessionid) throws CommunicationException {
		debug(EVENT_SESSION, 203, "getExistConnectionTypes");

		User user = getLoginUser(sessionid);

		final ConnectionManager cm = GeneralConnectionManager.getInstance().getConnectionManager(user);

		/* ログインユーザが設定されているコネクションのみ返す */
		final String[] supports = cm.getSupportConnectionTypes();
		final ArrayList list = new ArrayList(supports.length);
		for (int i = 0; i < supports.length; i++) {
			final ConnectionEntry[] entries = cm.getConnectionList(supports[i]);

			/* エントリー存在チェック */
			if (entries == null || entries.length <= 0) {
				continue;
			}

			/* リストに追加 */
			list.add(supports[i]);
		}
		String[] ret = new String[list.size()];
		return (String[])list.toArray(ret);
	}	

	/**
	 * Counts the usable entries in a first pass so the result array has the exact size, then fills
	 * it in a second pass with the same canUse test. A null list gives an empty array, and the
	 * names are sorted in natural String order.
	 */
	public static String[] getConnectionNames(String sessionid, String type)
			throws CommunicationException {
		debug(EVENT_SESSION, 203, "getConnectionNames");

		User user = getLoginUser(sessionid);

		final ConnectionManager cm = GeneralConnectionManager.getInstance().getConnectionManager(user);

		final ConnectionEntry[] list = cm.getConnectionList(type);
		if (list == null) {
			return new String[0];
		}
		int cnt = 0;
		for (int i = 0; i < list.length; i++) {
			if (list[i].canUse(user)) {
				cnt++;
			}
		}
		String[] ret = new String[cnt];
		int idx = 0;
		for (int i = 0; i < list.length; i++) {
			if (list[i].canUse(user)) {
				ret[idx++] = list[i].getName();
			}
		}
		Arrays.sort(ret);
		return ret;
	}
	/**
	 * Unlike getConnectionNames, this applies no canUse filter and passes a null list straight
	 * through to the caller.
	 */
	public static ConnectionEntry[] getConnectionList(String sessionid, String type) throws CommunicationException {
		debug(EVENT_SESSION, 203, "getConnectionList");
		
		final User user = getLoginUser(sessionid);		
		final ConnectionManager cm = GeneralConnectionManager.getInstance().getConnectionManager(user);
		
		ConnectionEntry[] ret = cm.getConnectionList(type);
		if (ret == null) {
			return ret;
		}
		Arrays.sort(ret, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				ConnectionEntry c1 = (ConnectionEntry)o1;
				ConnectionEntry c2 = (ConnectionEntry)o2;
				return c1.getName().compareTo(c2.getName());
			}			
		});
		return ret;
	}
	/**
	 * Serializeされたデータを返す
	 */
	public static byte[] getConnectionListByBytes(String sessionid, String type) throws CommunicationException, IOException {
		// Writes the whole array with Java serialization, as null when no list exists, so the
		// reader must use ObjectInputStream; writeObject throws NotSerializableException if an
		// entry is not Serializable.
		final ConnectionEntry[] ret = getConnectionList(sessionid, type);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos  = new ObjectOutputStream(bos);
		oos.writeObject(ret);
		return bos.toByteArray();
	}

	public static ConnectionEntry getConnectionEntry(String sessionid, String type, String name)
			throws CommunicationException {
		debug(EVENT_SESSION, 203, "getConnectionEntry");

		User user = getLoginUser(sessionid);

		ConnectionManager cm = GeneralConnectionManager.getInstance().getConnectionManager(user);

		return cm.getEntry(type, name);
	}

	/**
	 * The connection is released in finally whether test succeeds or throws. A
	 * ConnectionException, whether from getConnection or from test, comes back as a failed
	 * TestResult instead of being thrown.
	 */
	public static TestResult testConnection(String sessionid, String type, String name)
			throws CommunicationException {
		debug(EVENT_SESSION, 203, "testConnection");

		User user = getLoginUser(sessionid);

		ConnectionManager cm = GeneralConnectionManager.getInstance().getConnectionManager(user);

		try {
			Connection con = cm.getConnection(type, name);
			try {
				// Only the HTTPConnection type is tested against a HomeUserStore initialised for
				// the session user; every other type uses the plain test().
				if (type.equals("HTTPConnection")) {
					HomeUserStore userStore = new HomeUserStore();
					userStore.init(user);
					return con.test(userStore);
				} else {
					return con.test();
				}
			} finally {
				con.release();
			}
		} catch (ConnectionException e) {
			return new TestResult(e);
		}
	}

	/**
	 * Calls init on the new entry before the lookup, so it is prepared in both branches below.
	 */
	public static void registConnectionEntry(String sessionid,
			ConnectionEntry entry) throws CommunicationException, IOException, ConnectionException {
		debug(EVENT_SESSION, 203, "registConnectionEntry");

		User user = getLoginUser(sessionid);

		entry.init();

		ConnectionManager cm = GeneralConnectionManager.getInstance().getConnectionManager(user, true);

		ConnectionEntry old = cm.getEntry(entry.getConnectionType(), entry.getName());
		// The == test means only an entry owned by this very manager is updated in place, and
		// saved to the file it came from. Any other entry with the same type and name, or none at
		// all, leads to a new struct in the main definition file.
		if (old != null && old.getOwner() == cm) {
			old.assign(entry);
			old.init();
			old.getOwnerFile().save();
			// Clears the pool of GeneralConnectionManager after the changed entry is saved.
			GeneralConnectionManager.getInstance().clearPool();
		} else {
			cm.getMainDefinitionFile().addStruct(entry);
			cm.getMainDefinitionFile().save();
		}
	}

	/**
	 * Returns false both for an unknown entry and for one owned by the system connection manager.
	 * The owning file is saved only when removeStruct reports a removal.
	 */
	public static boolean removeConnectionEntry(String sessionid, String type,
			String name) throws CommunicationException, IOException {
		debug(EVENT_SESSION, 203, "removeConnectionEntry");

		User user = getLoginUser(sessionid);

		ConnectionManager cm = GeneralConnectionManager.getInstance().getConnectionManager(user);
		
		ConnectionEntry entry = cm.getEntry(type, name);
		if (entry == null) {
			return false;
		}
		
		if (entry.getOwner() == GeneralConnectionManager.getInstance().getSystemConnectionManager()) {
			return false;
		}
		
		DefinitionFile df = entry.getOwnerFile();
		boolean ret = df.removeStruct(type, name);
		if (ret) {
			df.save();
		}
		return ret;
	}

	/**
	 * Returns the tables for the entry's user name, followed by the tables of each schema in
	 * UseSchemata, split on ',' or ';' and trimmed. For example, user "SCOTT" with schemata "HR;
	 * scott" gives the SCOTT tables, then the HR tables, because a schema equal to the user name,
	 * ignoring case, is skipped.
	 */
	public static String[] getRDBTableList(String sessionid, String dsName)
															throws CommunicationException, ConnectionException, SQLException {
		debug(EVENT_SESSION, 203, "getRDBTableList");
		User user = getLoginUser(sessionid);
		ConnectionManager cm = GeneralConnectionManager.getInstance().getConnectionManager(user);
		RDBConnection con = (RDBConnection)cm.getConnection("RDBConnection", dsName);
		try {
			RDBConnectionEntry entry = (RDBConnectionEntry)con.getEntry();
			if (!entry.canUse(user)) {
				throw new ConnectionException(2006, user.getCanonicalName(), entry.getName());
			}

			MetaData meta = new MetaData(con.getConnection());

			String username = entry.getUserName();
			// An empty user name becomes null before it is passed to getTables.
			if (username != null && username.length()==0) {
				username = null;
			}
			String[] ret = meta.getTables(username);
			String schemata = entry.getUseSchemata();
			if (schemata != null && schemata.length() > 0 && meta.isSchemaSupported()) {
				// Starts from the count of the user-schema tables and adds each schema's count, so
				// temp is sized exactly before the arrays are copied into it in order.
				int cnt = ret.length;
				ArrayList list = new ArrayList();
				StringTokenizer st = new StringTokenizer(schemata, ",;");
				while (st.hasMoreTokens()) {
					String schema = st.nextToken().trim();
					if (schema.equalsIgnoreCase(username)) {
						continue;
					}
					String[] tables = meta.getTables(schema);
					list.add(tables);
					cnt += tables.length;
				}

				int idx = 0;
				String[] temp = new String[cnt];
				System.arraycopy(ret, 0, temp, idx, ret.length);
				idx += ret.length;
				for (int i = 0; i < list.size(); i++) {
					String[] tables = (String[])list.get(i);
					System.arraycopy(tables, 0, temp, idx, tables.length);
					idx += tables.length;
				}
				ret = temp;
			}

			// Commits the transaction opened by the metadata reads before finally returns the
			// connection.
			con.getConnection().commit();

			return ret;
		} catch (SQLException e) {
			error(EVENT_CONNECTION, 3001, e);
			con = null;
			cm.clearPool();
			throw e;
		} finally {
			if (con != null) {
				con.release();
			}
		}
	}

	public static ColumnInfo[] getRDBFieldList(String sessionid, String dsName, String tblname)
																			throws CommunicationException, ConnectionException, SQLException {
		debug(EVENT_SESSION, 203, "getRDBFieldList");
		User user = getLoginUser(sessionid);
		ConnectionManager cm = GeneralConnectionManager.getInstance().getConnectionManager(user);
		RDBConnection con = (RDBConnection)cm.getConnection("RDBConnection", dsName);
		try {
			RDBConnectionEntry entry = (RDBConnectionEntry)con.getEntry();
			if (!entry.canUse(user)) {
				throw new ConnectionException(2006, user.getCanonicalName(), entry.getName());
			}

			MetaData meta = new MetaData(con.getConnection());
			ColumnInfo[] ret = meta.getFields(tblname, true);

			con.getConnection().commit();

			return ret;
		} catch (SQLException e) {
			error(EVENT_CONNECTION, 3001, e);
			con = null;
			cm.clearPool();
			throw e;
		} finally {
			if (con != null) {
				con.release();
			}
		}
	}

	/**
	 * Same borrow, check and release pattern as the methods above, but it returns the Integer from
	 * getInformation without a commit.
	 */
	public static Integer supportsSchemasInformation(String sessionid, String dsName)
																							throws CommunicationException, ConnectionException, SQLException {
		debug(EVENT_SESSION, 203, "supportsSchemasInformation");
		User user = getLoginUser(sessionid);
		ConnectionManager cm = GeneralConnectionManager.getInstance().getConnectionManager(user);
		RDBConnection con = (RDBConnection)cm.getConnection("RDBConnection", dsName);

		try {
			RDBConnectionEntry entry = (RDBConnectionEntry)con.getEntry();
			if (!entry.canUse(user)) {
				throw new ConnectionException(2006, user.getCanonicalName(), entry.getName());
			}

			MetaData meta = new MetaData(con.getConnection());
			return meta.supportsSchemasInformation().getInformation();
		} catch (SQLException e) {
			error(EVENT_CONNECTION, 3001, e);
			con = null;
			cm.clearPool();
			throw e;
		} finally {
			if (con != null) {
				con.release();
			}
		}
	}
}
