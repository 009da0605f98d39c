/*
 * Renames the DEADLINE column of the server table to MONITORTIMEOUT. It does so when metadata
 * shows any table matching the server table prefix still has a DEADLINE column. The connection
 * name comes from flowservice.xconf, and the schema from useSchemata when the database supports
 * schemas. The ALTER statement comes from a database-specific builder. If the builder returns
 * null, the step only logs a fatal message asking for the table to be dropped. A failed ALTER is
 * logged and rethrown to executeUpgrade, which passes it to debug.
 */
package com.pelvonia.asteria.flowengine2.upgrade.task;

import com.pelvonia.asteria.flowengine2.checkpoint.sql.ServerSqlBuilder;
import com.pelvonia.asteria.flowengine2.checkpoint.sql.ServerSqlBuilderFactory;
import com.pelvonia.asteria.flowengine2.checkpoint.table.ServerTable;
import com.pelvonia.asteria.flowengine2.flow.configuration.FlowServiceXconf;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.rdb.ColumnInfo;
import com.pelvonia.asteria.util.rdb.MetaData;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

import org.apache.tools.ant.BuildException;

/**
 * ServerTableのフィールド名を変更.<br>
 * 
 */
public class RenameFieldsToServerTableTask extends UpgradeServerTask {
	/**
	 * コンストラクタ.
	 * 
	 * @param installPath インストールパス
	 */
	public RenameFieldsToServerTableTask(String installPath) {
		super(installPath);
	}

	/**
	 * {@inheritDoc}
	 */
	public void executeUpgrade() throws BuildException {
		try {
			// servertableのフィールド名変更
			updateServerTable();
		} catch (Exception ex) {
			debug(ex);
		}
	}

	/**
	 * servertable テーブルのフィールド名を変更します.<br>
	 * (DEADLINE → MONITORTIMEOUT)
	 * 
	 * @throws Exception
	 */
	private void updateServerTable() throws Exception {

		String connectionName = getCheckPointConnectionName();
		// An empty connection name skips the check and the rename.
		if (StringUtil.isEmpty(connectionName) == false) {
			Connection connection = getSystemConnection(connectionName);
			try {
				Map<String, String> connectionInfoMap = getConnectionInformation(connectionName);
				// ServerTableのフィールドを変更するかどうかを確認(DEADLINEを含まなければフィールド名変更無)
				boolean dorename = checkServerTableInfo(connection,
						connectionInfoMap
								.get("useSchemata"));

				if (dorename) {
					ServerSqlBuilder serverBuilder = ServerSqlBuilderFactory
							.createSqlBuilder(connection.getMetaData());

					// フィールド変更SQL文(DEADLINE → MONITORTIMEOUT)
					String alterSql = serverBuilder.alterTableForA1();
					// A null statement from the builder means there is no rename SQL for this
					// database, so nothing is executed.
					if (alterSql != null) {
						PreparedStatement alterStatement = connection
								.prepareStatement(alterSql);
						try {
							alterStatement.executeUpdate();
							connection.commit();
							_logger
									.info("ServerTable's field rename [DEADLINE -> MONITORTIMEOUT]");
						} catch (SQLException ex) {
							_logger
									.error("Failed ServerTable's field rename");
							// Rethrown after logging; the outer finally still closes the
							// connection.
							throw ex;
						} finally {
							alterStatement.close();
						}
					} else {
						_logger
								.fatal("The ServerTable can not rename of column. Please drop the ServerTable.");
					}
				}
			} finally {
				connection.close();
			}
		}
	}

	/**
	 * checkpoint接続名を取得します.
	 * 
	 * @return checkpoint接続名
	 * 
	 * @throws IOException
	 */
	private String getCheckPointConnectionName() throws IOException {
		File installDir = new File(_installPath);
		File xconfFile = new File(installDir.getCanonicalPath()
				+ "/flow/services/flowservice/conf/flowservice.xconf");
		FlowServiceXconf xconf = new FlowServiceXconf(xconfFile);
		return xconf.get("CheckPointConnection");
	}

	/**
	 * ServerTableをチェックします.
	 * <p>
	 * フィールド変更するか否かを確認します
	 * </p>
	 * 
	 * @param connection コネクションオブジェクト
	 * @param useSchema スキーマ名
	 * 
	 * @return フィールド名を変更する.(DEADLINEを含む)
	 * @throws SQLException
	 */
	private boolean checkServerTableInfo(Connection connection, String useSchema)
			throws SQLException {
		boolean result = false;
		MetaData metadata = MetaData.getInstance(connection);
		// The commit in the finally block runs whether the scan succeeds or throws.
		try {
			String schema = null;
			if (metadata.isSchemaSupported()) {
				schema = useSchema;
			}
			// The pattern adds "%", so every table whose name starts with the server table name is
			// examined, trying the lower-case form first.
			String[] tableNames = metadata.getTables(schema, 67,
					ServerTable.TABLE_NAME.toLowerCase() + "%");
			if (tableNames.length == 0) {
				// 小文字で見つからなければ元の名前で再検索
				tableNames = metadata.getTables(schema, 67,
						ServerTable.TABLE_NAME + "%");
			}

			for (String name : tableNames) {
				// This overload also receives the schema, which the checkpoint column scan does
				// not pass.
				ColumnInfo[] info = metadata.getFields(schema, name, true);

				// Names are upper-cased, so "deadline" also matches. The first hit ends both
				// loops: if the first matching table has DEADLINE, the remaining tables are not
				// read.
				for (ColumnInfo columnInfo : info) {
					String columnName = columnInfo.getName().toUpperCase();
					if (columnName.equals("DEADLINE")) {
						result = true;
						break;
					}
				}
				if (result) {
					break;
				}
			}
		} finally {
			// トランザクション終了
			connection.commit();
		}
		return result;
	}
}
