/*
 * Runs as a periodic checkpoint service that, while the database connection reports a normal
 * status, finds this server's requests in recovery and hands their checkpoint work back. init
 * stores the server ID and the table limit, and each cycle reads them. doWork runs everything on
 * one pooled connection in a fixed order. It marks and collects the recovery targets, commits, and
 * narrows the list if the follow-up check finds any. It then releases the requests in each
 * checkpoint table, oldest first, and sets the targets to stop before the final commit.
 */
package com.pelvonia.asteria.flowengine2.checkpoint.service;

import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.connection.RDBConnection;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.checkpoint.CheckPointManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * サーバリカバリチェックサービス
 */
public class ServerRecoveryService extends CheckPointService {
	/** このサービスの名称。 */
	private static final String SERVICE_NAME = "serverrecovery";

	/** プロパティキー（表数） */
	private static final String PROPERTY_TABLE_MAX = "table.max";

	/** 処理対象チェックポイントテーブル数の最大値 */
	private int _maxRetryTableCount = 6;

	/** サーバID */
	private String _serverId = null;

	/**
	 * コンストラクタ。
	 */
	public ServerRecoveryService() {
		super(SERVICE_NAME);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void init() throws ConnectionException, SQLException {
		// The server ID and table limit are read once here, and doWork depends on both. Without
		// the property the limit stays at 6, and a non-numeric value makes parseInt throw out of
		// init.
		_serverId = getServerId();
		String value = getProperty("." + PROPERTY_TABLE_MAX);
		if (value != null)
			_maxRetryTableCount = Integer.parseInt(value);
	}

	/**
	 * {@inheritDoc}
	 */
	public void run() {
		debug(551, Integer.valueOf(getInterval()));
		super.run();
		debug(552);
	}

	/**
	 * {@inheritDoc}
	 */
	public <E> void work() throws Exception {
		//RDB接続状態チェック
		String status = invokeRdbAction(new GetStatusAction());
		// Only the exact string "normal" starts a cycle, so any other status, including null,
		// skips this run without touching any table.
		if ("normal".equals(status)) {
			debug(553);
			//処理を実行する
			try {
				// A SQLException or ConnectionException on the first attempt triggers exactly one
				// more doWork; a failure on that second attempt propagates out of work, and other
				// exception types are not retried.
				doWork();
			} catch (SQLException e) {
				//トランザクション失敗に備えてもう１回やってみる
				doWork();
			} catch (ConnectionException e) {
				//トランザクション失敗に備えてもう１回やってみる
				doWork();
			}
		}
	}

	//--------------------------------------------------------------------------
	//private-method
	//--------------------------------------------------------------------------
	/**
	 * 処理を実行する。
	 * @throws SQLException
	 * @throws ConnectionException
	 */
	private void doWork() throws SQLException, ConnectionException {
		// The connection goes back to the pool in the finally block whether the cycle succeeds or
		// throws.
		RDBConnection rdbConnection = getRdbConnection();
		try {
			Connection connection = rdbConnection.getConnection();
			//自サーバの status=recovery & owner_id=自サーバ のリクエストが
			//存在するか調べる
			List<String> targetList = checkRecovery(connection);
			//念の為、既にリカバリモードのものがないか調べる
			connection.commit();
			// The recovery marking is committed before the follow-up check. A non-empty follow-up
			// result replaces the targets: for example, [A,B] followed by [A] gives [A], while an
			// empty follow-up keeps [A,B].
			if (!targetList.isEmpty()) {
				//リクエストがあること
				List<String> recoveringList = checkTargetRecovering(
						connection, targetList);
				if (recoveringList.size() > 0)
					targetList = recoveringList;
			}
			if (!targetList.isEmpty()) {
				//リクエストがある場合
				CheckPointManager manager = FlowEngine.getCheckPointManager();
				// At most _maxRetryTableCount table names are returned, oldest first. Every table
				// gets a release that binds the same target keys.
				String[] tableNames = manager.getTableNameListOldestFirst(true,
						_maxRetryTableCount);
				for (String tableName : tableNames) {
					//release実行
					releaseRequest(connection, targetList, tableName);
				}
				//finish recovery
				finishRecovery(connection, targetList);
				for (String target : targetList)
					_logger.info(555, target);
			}
			// This second commit covers the releases and finishRecovery; it is reached only if
			// none of them threw.
			connection.commit();
		} finally {
			putRdbConnection(rdbConnection);
			rdbConnection = null;
		}
	}

	/**
	 * 自分自身に対するリクエストで、リカバリモードになっているものがあるかを
	 * 調べる。
	 * リカバリモードになっていなきもの（status=normal/owner_id=自分自身）は、
	 * リカバリモードに変更する。
	 * もし、既にリカバリモードになっていたものがあれば、それは何か障害が
	 * あったものとみなし、処理対象とする。
	 * @param connection
	 * @throws SQLException
	 * @throws ConnectionException
	 */
	private List<String> checkRecovery(Connection connection)
			throws SQLException, ConnectionException {
		List<String> dstList = new ArrayList<String>();
		//自分を対象とした、statusがnormalのリクエストとリカバリモードにする
		int count = 0;
		// The server ID is bound as owner in parameters 1 and 4, with "recovery" as the new status
		// and "normal" as the status being matched.
		PreparedStatement stmt = connection.prepareStatement(getServerSqlBuilder()
				.updateForCheckRecovery());
		try {
			stmt.setString(1, _serverId); //owner
			stmt.setString(2, "recovery"); //status
			stmt.setString(3, "normal"); //status
			stmt.setString(4, _serverId); //owner
			count = stmt.executeUpdate();
		} finally {
			stmt.close();
		}
		// The select runs even when no row was updated, so requests already in recovery are
		// also returned.
		if (count >= 0) {
			PreparedStatement selectStmt = connection
					.prepareStatement(getServerSqlBuilder()
							.selectForCheckRecovery());
			try {
				selectStmt.setString(1, _serverId);
				selectStmt.setString(2, "recovery");
				ResultSet rs = selectStmt.executeQuery();
				try {
					while (rs.next()) {
						dstList.add(rs.getString(1));
					}
				} finally {
					rs.close();
				}
			} finally {
				selectStmt.close();
			}
		}
		return dstList;
	}

	/**
	 * 自分自身に対するリクエストで、リカバリモードになっているものの内、
	 * 今回の処理対象になっているものの現状を調べる。これは処理対象リストにある
	 * プライマリーキーとステータスがリカバリモードになっているもののリストを
	 * 返す。
	 * @param connection
	 * @param targetList
	 * @return リカバリモードになっているもののリスト
	 * @throws SQLException
	 * @throws ConnectionException
	 */
	private List<String> checkTargetRecovering(Connection connection,
			List<String> targetList) throws SQLException, ConnectionException {
		List<String> dstList = new ArrayList<String>();
		int count = 0;
		// Keys are bound from parameter 3 onward, so the builder must produce exactly
		// targetList.size() placeholders; two keys use parameters 1 to 4.
		PreparedStatement stmt = connection.prepareStatement(getServerSqlBuilder()
				.updateForCheckTargetRecovering(targetList.size()));
		try {
			stmt.setString(1, _serverId);
			stmt.setString(2, "recovery");
			int index = 3;
			for (String pkey : targetList) {
				stmt.setString(index++, pkey);
			}
			count = stmt.executeUpdate();
		} finally {
			stmt.close();
		}
		// The re-select runs only when the update changed at least one row, so a zero count
		// returns an empty list.
		if (count > 0) {
			// This is bound only with the server ID and the recovery status and runs the same query
			// as checkRecovery, so targetList does not narrow the result.
			PreparedStatement selectStmt = connection
					.prepareStatement(getServerSqlBuilder()
							.selectForCheckRecovery());
			try {
				selectStmt.setString(1, _serverId);
				selectStmt.setString(2, "recovery");
				ResultSet rs = selectStmt.executeQuery();
				try {
					while (rs.next()) {
						dstList.add(rs.getString(1));
					}
				} finally {
					rs.close();
				}
			} finally {
				selectStmt.close();
			}
		}
		return dstList;
	}

	/**
	 * このメソッドが呼び出されたら、リカバリ処理が完了したとみなし、
	 * リカバリモードを終了する。
	 * これは処理対象のステータスを「stop」に更新する。
	 * @param connection
	 * @throws SQLException
	 * @throws ConnectionException
	 */
	private boolean finishRecovery(Connection connection, List<String> targetList)
			throws SQLException, ConnectionException {
		// Parameter 1 is the new status "stop", parameter 2 the current status "recovery", and the
		// keys follow from 3. The boolean result is true when any row changed, and doWork ignores
		// it.
		PreparedStatement stmt = connection.prepareStatement(getServerSqlBuilder()
				.finishRecovery(targetList.size()));
		try {
			stmt.setString(1, "stop");
			stmt.setString(2, "recovery");
			int index = 3;
			for (String pkey : targetList) {
				stmt.setString(index++, pkey);
			}
			int count = stmt.executeUpdate();
			return count > 0;
		} finally {
			stmt.close();
		}
	}

	/**
	 * このメソッドを呼び出して、処理対象リクエストについてステータスの変更
	 * （release)を行う。
	 * また、まだキャプチャーの起動がされていないチェックポイントテーブルに
	 * 対するリクエストのステータスもreleaseする。
	 * @param connection
	 * @param targetList
	 * @throws SQLException
	 * @throws ConnectionException
	 */
	private int releaseRequest(Connection connection, List<String> targetList,
			String tableName) throws SQLException, ConnectionException {
		// The owner is set to SQL NULL, the new status to "waiting" and the flag to true. The
		// statuses "waiting", "running" and "preparing" fill parameters 4 to 6, and the keys start
		// at 7, so two targets need eight parameters. The updated row count is logged per table
		// and returned.
		PreparedStatement stmt = connection.prepareStatement(getCheckPointSqlBuilder()
				.release(tableName, targetList.size()));
		try {
			stmt.setNull(1, java.sql.Types.VARCHAR);
			stmt.setString(2, "waiting");
			stmt.setBoolean(3, true);
			stmt.setString(4, "waiting");
			stmt.setString(5, "running");
			stmt.setString(6, "preparing");
			int index = 7;
			for (String pkey : targetList) {
				stmt.setString(index++, pkey);
			}
			int count = stmt.executeUpdate();
			debug(554, tableName, Integer.valueOf(count));
			return count;
		} finally {
			stmt.close();
		}
	}
}
