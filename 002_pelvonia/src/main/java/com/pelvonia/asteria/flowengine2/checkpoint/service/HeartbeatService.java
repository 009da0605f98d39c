/*
 * Keeps this server's row in a shared server table refreshed and stops the server when a check
 * calls for it. init reads the properties, runs the version checks, then creates the table and/or
 * the row through initTable. Each pass of work, once ready, repeats the newest-version check and
 * updates the row. An update count of 0 pauses every service while the status is polled. The
 * server is stopped if the status is 'upgrade' or the polls run out while it stays 'recovery'; any
 * other status resumes work. A database error clears _isReady so the next pass runs initTable
 * again.
 */
package com.pelvonia.asteria.flowengine2.checkpoint.service;

import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.connection.RDBConnection;
import com.pelvonia.asteria.connection.RDBConnectionEntry;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.checkpoint.CheckPointManager;
import com.pelvonia.asteria.flowengine2.checkpoint.table.ServerTable;
import com.pelvonia.asteria.util.rdb.MetaData;
import com.pelvonia.asteria.version.ProductInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class HeartbeatService extends CheckPointService {
	private static final String SERVICE_NAME = "heartbeat";

	private static final String PROPERTY_MONITOR_TIMEOUT = "monitor.timeout";
	private static final String PROPERTY_STATUS_CHECK_COUNT = "status.check.count";
	private static final String PROPERTY_STATUS_CHECK_INTERVAL = "status.check.interval";

	private int _deadline = 60;	//監視タイムアウト(monitor.timeout)
	private int _statusCheckCount = 3;	//非正常系の場合、デフォルトの状態確認回数：3回
	/**
	 * Seconds, multiplied by 1000 for inWorkWait: the default 60 gives a 60000 ms wait.
	 */
	private int _statusCheckInterval = 60;	//状態確認間隔（秒）

	/**
	 * Set from the result of the insert or update in initTable; cleared on a database error in
	 * work.
	 */
	private boolean _isReady = false;

	/**
	 * Static, so it is shared by every instance; counts existTable calls that saw more than one
	 * matching table and throttles the duplicate log.
	 */
	private static int _tableFoundMultipleCount = 0;	//重複テーブルを検出した回数

	public HeartbeatService() {
		super(SERVICE_NAME);
	}

	@Override
	public SERVICE_LEVEL getServiceLevel() {
		// EMERGENCY makes canEmergencyExecute return true for this service.
		return SERVICE_LEVEL.EMERGENCY;
	}

	@Override
	protected void init() throws ConnectionException, SQLException {
		// Cleared before the database steps, so work runs even if they fail below and can retry
		// initTable.
		skipWork(false);

		//properties設定(monitor.timeout、status.check.count、status.check.intervalの値)を確認する
		getProperties();

		// A non-numeric property makes getProperties throw NumberFormatException, which ends the
		// service through run. Database failures here are only logged, and init returns normally.
		try {
			otherServerVersionCheck(true);
			oldVersionServerCheck(true);
			initTable();
		} catch (ConnectionException | SQLException ex) {
			_logger.warn(1402, ex);
		}
	}

	/**
	 * With no table, it creates one with up to three attempts one second apart and then inserts
	 * this server's row; otherwise it updates the row, inserting it if missing.
	 */
	private void initTable() throws ConnectionException, SQLException {
		try {
			if (!invokeRdbAction(new ExistAction()).booleanValue()) {
				//Table定義なし
				//============Serverテーブル新規生成===
				invokeRdbAction(new CreateTableAction(), 3, 1000);
				//============自サーバーのレコードを登録===
				_isReady = invokeRdbAction(new InsertAction()).booleanValue();
			} else {
				//自サーバーのレコードを更新し、なければ登録する
				_isReady = invokeRdbAction(new UpdateInsertAction()).booleanValue();
			}
		} catch (ConnectionException cx) {
			// A connection failure asks the manager to check reconnection and is then rethrown so
			// the caller still sees it.
			CheckPointManager manager = FlowEngine.getCheckPointManager();
			manager.checkReconnect();
			throw cx;
		}//接続エラーの場合、再接続を確認する
	}

	/**
	 * 旧バージョンのサーバーの状態を'upgrade'に変更する。
	 * @throws ConnectionException
	 * @throws SQLException
	 */
	private void oldVersionServerCheck(boolean withTableExistCheck) throws ConnectionException, SQLException {
		//初期化時はテーブルの存在チェックから行う
		if (withTableExistCheck) {
			// From work the existence check is skipped, because _isReady implies initTable already
			// found or created the table.
			if (!invokeRdbAction(new ExistAction()).booleanValue()) {
				return;
			}
		}

		// Number of rows changed by the 'upgrade' statement; logged only when positive.
		int count = invokeRdbAction(new OldVersionServerStatusUpdateAction()).intValue();
		if (count > 0) {
			_logger.info(545, Integer.valueOf(count));
		}
	}

	/**
	 * データベースに登録されたサーバーの最新バージョンを確認し、該当する場合はサーバーを停止する。
	 * @throws ConnectionException
	 * @throws SQLException
	 */
	private void otherServerVersionCheck(boolean withTableExistCheck) throws ConnectionException, SQLException {
		//初期化時はテーブルの存在チェックから行う
		if (withTableExistCheck) {
			if (!invokeRdbAction(new ExistAction()).booleanValue()) {
				return;
			}
		}

		// When the check reports true, a fatal message is logged and the server is stopped.
		if (invokeRdbAction(new NewestVersionCheckAction()).booleanValue()) {
			_logger.fatal(9102);
			stopAsteria();
			return;
		}
	}

	@Override
	public void run() {
		debug(541, Integer.valueOf(getInterval()));

		super.run();

		debug(542);
	}

	@Override
	public void work() throws Exception {
		if (_isReady) {
			//Insert / Updateを利用した状態点検を行うため、サービスの状態がReadyであれば実行
			try {
				// The version check repeats on every ready pass, before the heartbeat update.
				otherServerVersionCheck(false);

				debug(543);
				//自サーバーのレコードを更新する
				int count = invokeRdbAction(new UpdateAction()).intValue();
				// Zero rows updated for this server id: the status must be read before work can
				// safely go on.
				if (count == 0) {
					//更新対象のレコードなし
					//状態確認の間、全サービスの処理をSkipする
					FlowEngine.getCheckPointManager().setAllServicesSkipWork(true);

					// Each read with 'recovery' waits _statusCheckInterval seconds and reads
					// again, 'upgrade' stops the server, and any other value, including null,
					// resumes all services. With the defaults 3 and 60, three 'recovery' reads
					// take about 180 seconds before the fatal stop below.
					for (int i = 0; i < _statusCheckCount; i++) {
						//Server状態の確認(Default:3回)
						String status = invokeRdbAction(new GetStatusAction());

						if (!"recovery".equals(status)) {
							if ("upgrade".equals(status)) {
								//'upgrade'になっていればログに表示し、サーバーを停止する
								_logger.fatal(9100);
								stopAsteria();
								return;
							}
							//それ以外の状態なら処理を再開する
							FlowEngine.getCheckPointManager().setAllServicesSkipWork(false);
							return;
						}

						//'recovery'の間は待機してから再確認する
						if (!inWorkWait(_statusCheckInterval * 1000)) {
							//サービスが停止されたら、正常に処理してreturn
							return;
						}
					}

					// Reached only when every status read returned 'recovery'.
					_logger.fatal(9101);
					stopAsteria();
				} else {
					// The row was updated, so services resume; this also undoes a pause from an
					// earlier pass.
					FlowEngine.getCheckPointManager().setAllServicesSkipWork(false);
				}
			} catch (ConnectionException | SQLException ex) {
				// Rethrown so run logs it as a warning; the next pass goes through initTable.
				_isReady = false;//次回は初期化処理を行う
				throw ex;
			}
		} else {
			// Not ready: retry setting up the table and row; failures propagate to run as
			// warnings.
			initTable();
		}
	}

	class ExistAction implements RdbAction<Boolean> {
		public ExistAction() {
		}

		@Override
		public Boolean invoke(RDBConnection rdbConnection) throws SQLException {
			return existTable(rdbConnection);
		}
	}////ExistActionクラス

	/**
	 * テーブルの作成。
	 *
	 */
	class CreateTableAction implements RdbAction<Void> {
		public CreateTableAction() {
		}

		@Override
		public Void invoke(RDBConnection rdbConnection) throws SQLException, ConnectionException {
			// Existence is checked again inside the action, so a retry after a partly successful
			// attempt does not try to create the table twice.
			if (!existTable(rdbConnection)) {
				createTable(rdbConnection);
			}

			return null;
		}
	}////CreateTableActionクラス

	class OldVersionServerStatusUpdateAction implements RdbAction<Integer> {
		public OldVersionServerStatusUpdateAction() {
		}

		@Override
		public Integer invoke(RDBConnection rdbConnection) throws SQLException, ConnectionException {
			return setUpgradeToStatus(rdbConnection);
		}
	}

	class NewestVersionCheckAction implements RdbAction<Boolean> {
		public NewestVersionCheckAction() {
		}

		@Override
		public Boolean invoke(RDBConnection rdbConnection) throws SQLException, ConnectionException {
			return existNewVersion(rdbConnection);
		}
	}

	class InsertAction implements RdbAction<Boolean> {
		public InsertAction() {
		}

		@Override
		public Boolean invoke(RDBConnection rdbConnection) throws SQLException, ConnectionException {
			return insert(rdbConnection);
		}
	}////InsertActionクラス

	class UpdateAction implements RdbAction<Integer> {
		public UpdateAction() {
		}

		@Override
		public Integer invoke(RDBConnection rdbConnection) throws SQLException, ConnectionException {
			return update(rdbConnection);
		}
	}////UpdateActionクラス

	class UpdateInsertAction implements RdbAction<Boolean> {
		public UpdateInsertAction() {
		}

		@Override
		public Boolean invoke(RDBConnection rdbConnection) throws SQLException, ConnectionException {
			// If nothing was updated, the status is read through a separate invokeRdbAction on a
			// second pooled connection. Only a missing row (null) leads to an insert. An existing
			// row that was not updated logs warning 1401 and is still reported as ready.
			if (update(rdbConnection) == 0) {
				String status = invokeRdbAction(new GetStatusAction());
				if (status == null) {
					return insert(rdbConnection);
				} else {
					_logger.warn(1401);

					return Boolean.valueOf(true);
				}
			}

			return Boolean.valueOf(true);
		}
	}////UpdateInsertActionクラス

	/**
	 * properties設定（monitor.timeout、status.check.count、status.check.intervalの値）を確認する
	 */
	private void getProperties() {
		// Keys are matched by suffix through getProperty; each value goes through
		// Integer.parseInt, which throws on a non-numeric value.
		String value = getProperty("." + PROPERTY_MONITOR_TIMEOUT);
		if (value != null) {
			_deadline = Integer.parseInt(value);
		}

		value = getProperty("." + PROPERTY_STATUS_CHECK_COUNT);
		if (value != null) {
			_statusCheckCount = Integer.parseInt(value);
		}

		value = getProperty("." + PROPERTY_STATUS_CHECK_INTERVAL);	
		if (value != null) {
			_statusCheckInterval = Integer.parseInt(value);
		}
	}

	/**
	 * 全サービスの処理を止め、実行中のフローを終了してサーバーを停止する
	 */
	private void stopAsteria() {
		// Work is paused in every service, this one included, before running flows are killed and
		// shutdown is tried.
		FlowEngine.getCheckPointManager().setAllServicesSkipWork(true);
		skipWork(true);
		abortServer(_logger);
		callShutdown();//停止に失敗した場合はrunのループで再試行する
	}

	/**
	 * Serverテーブルを作成する
	 * @param rdbConnection
	 * @throws SQLException
	 * @throws ConnectionException
	 */
	private void createTable(RDBConnection rdbConnection) throws SQLException, ConnectionException {
		Connection connection = rdbConnection.getConnection();

		Statement statement = connection.createStatement();
		try {
			//================生成SQL文の実行
			statement.execute(getServerSqlBuilder().createTable());

			// Commits itself because singleInvokeRdbAction rolls back after the action.
			connection.commit();
		} finally {
			statement.close();
		}
	}

	/**
	 * Serverテーブルの存在確認
	 * @param rdbConnection
	 * @return true：Serverテーブルあり
	 * @throws SQLException
	 */
	private Boolean existTable(RDBConnection rdbConnection) throws SQLException {
		Connection connection = rdbConnection.getConnection();
		MetaData metadata = MetaData.getInstance(connection);

		// The schema comes from the connection entry's useSchemata value only when the database
		// supports schemas; otherwise null is passed.
		String schema = null;
		if (metadata.isSchemaSupported()) {
			schema = ((RDBConnectionEntry)rdbConnection.getEntry()).getValue("useSchemata");
		}

		int tableCount = 0;
		// The lower-case table name is searched first, and the name as written only when that
		// finds nothing.
		String tableNames[] = metadata.getTables(schema, 67, ServerTable.TABLE_NAME.toLowerCase());
		if (tableNames.length == 0) {
			//小文字名で見つからない場合は元のテーブル名で検索する
			tableNames = metadata.getTables(schema, 67, ServerTable.TABLE_NAME);
		}

		if (tableNames != null) {
			for (String name: tableNames) {
				boolean find = false;

				String tableName = name.toLowerCase();
				// Matching ignores case and accepts the bare table name or a schema-qualified name
				// whose last dotted part is the table name.
				if (ServerTable.TABLE_NAME.toLowerCase().equals(tableName)) {
					find = true;
				} else if (tableName.indexOf("." + ServerTable.TABLE_NAME.toLowerCase()) != -1 && 	tableName.substring(tableName.lastIndexOf(".") + 1).equals(ServerTable.TABLE_NAME.toLowerCase())) {
					//スキーマ付きの名前
					find = true;
				}

				// Duplicates are logged only while the shared counter is 0 or a multiple of 50,
				// for example 0, 50 and 100.
				if (find) {
					tableCount++;
					if (tableCount > 1) {
						//重複の警告は初回と50回ごとに出力する
						if (_tableFoundMultipleCount == 0 || _tableFoundMultipleCount % 50 == 0) {
							_logger.info(544, name);
						}
					}
				}
			}
		}

		if (tableCount > 1) {
			_tableFoundMultipleCount++;
		}

		// True for one or more matches, duplicates included.
		return tableCount > 0;
	}

	private int update(RDBConnection rdbConnection) throws SQLException, ConnectionException {
		Connection connection = rdbConnection.getConnection();

		PreparedStatement statement =
					connection.prepareStatement(getServerSqlBuilder().update(_deadline));
		try {
			statement.setString(1, getServerName());
			statement.setString(2, getServerVersion());
			statement.setString(3, "normal");
			statement.setNull(4, java.sql.Types.VARCHAR);	//Variable Character
			statement.setNull(5, java.sql.Types.TIMESTAMP);
			statement.setNull(6, java.sql.Types.TIMESTAMP);
			statement.setString(7, getServerId());
			statement.setString(8, "normal");	//アクティブな状態
			statement.setString(9, "stop");
			statement.setString(10, "delete");
			statement.setString(11, "upgrade");

			int updateCount = statement.executeUpdate();

			connection.commit();

			return updateCount;
		} finally {
			statement.close();
		}
	}//update文：サーバーカラムの状態をアクティブに変更

	private boolean insert(RDBConnection rdbConnection) throws SQLException, ConnectionException {
		Connection connection = rdbConnection.getConnection();

		PreparedStatement statement =
					connection.prepareStatement(getServerSqlBuilder().insert(_deadline));
		try {
			statement.setString(1, getServerId());
			statement.setString(2, getServerName());
			statement.setString(3, getServerVersion());
			statement.setString(4, "normal");
			statement.setNull(5, java.sql.Types.VARCHAR);
			statement.setNull(6, java.sql.Types.TIMESTAMP);
			statement.setNull(7, java.sql.Types.TIMESTAMP);

			int insertCount = statement.executeUpdate();

			connection.commit();

			// Succeeds only when exactly one row was inserted.
			return insertCount == 1;
		} finally {
			statement.close();
		}
	}//Insert文：サーバーカラムの状態をアクティブにする

	private boolean existNewVersion(RDBConnection rdbConnection) throws SQLException, ConnectionException {
		Connection connection = rdbConnection.getConnection();

		PreparedStatement statement = connection.prepareStatement(getServerSqlBuilder().getNewestVersion());
		try {
			statement.setString(1, "delete");
			ResultSet rs = statement.executeQuery();
			try {
				if (rs.next()) {
					String newestVersion = rs.getString(1);		//最新版のバージョンを取得し、自サーバーのバージョンと比較
					// The result is the negation of isNewerVersion for the newest stored version.
					// True is logged at debug level and makes the caller stop the server; with no
					// row the method returns false.
					boolean res = !ProductInfo.isNewerVersion(newestVersion);
					if (res == true) {
						_logger.debug(904, newestVersion);
					}
					return res;
				}
			} finally {
				rs.close();
			}
		} finally {
			statement.close();
		}

		return false;//該当レコードなし
	}

	private int setUpgradeToStatus(RDBConnection rdbConnection) throws SQLException, ConnectionException {
		Connection connection = rdbConnection.getConnection();

		// Binds 'upgrade' first, then this server's id and version and the statuses 'normal' and
		// 'stop'; it commits and returns the number of rows changed.
		PreparedStatement statement = connection.prepareStatement(getServerSqlBuilder().updateOldServer());
		try {
			statement.setString(1, "upgrade");
			statement.setString(2, getServerId());
			statement.setString(3, getServerVersion());
			statement.setString(4, "normal");
			statement.setString(5, "stop");

			int oldServerCount = statement.executeUpdate();

			connection.commit();

			return oldServerCount;
		} finally {
			statement.close();
		}
	}
}
