/*
 * Creates the version table on the checkpoint connection when metadata shows no table of that
 * name. The connection name comes from flowservice.xconf. The connection's useSchemata setting is
 * used as the schema, but only when the database supports schemas. The CREATE statement comes from
 * a database-specific builder. A failed CREATE is logged with message 2801 and not rethrown; any
 * other exception ends in debug.
 */
package com.pelvonia.asteria.flowengine2.upgrade.task;

import com.pelvonia.asteria.flowengine2.checkpoint.sql.VersionSqlBuilder;
import com.pelvonia.asteria.flowengine2.checkpoint.sql.VersionSqlBuilderFactory;
import com.pelvonia.asteria.flowengine2.checkpoint.table.VersionTable;
import com.pelvonia.asteria.flowengine2.flow.configuration.FlowServiceXconf;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.rdb.MetaData;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

import org.apache.tools.ant.BuildException;

/**
 * VersionTable作成処理.<BR>
 * 
 */
public class CreateVersionTableTask extends UpgradeServerTask {
	/**
	 * コンストラクタ.
	 * 
	 * @param installPath インストールパス
	 */
	public CreateVersionTableTask(String installPath) {
		super(installPath);
	}

	/**
	 * {@inheritDoc}
	 */
	public void executeUpgrade() throws BuildException {
		try {
			// versionテーブル作成
			createTableIfNotExist();
		} catch (Exception ex) {
			debug(ex);
		}
	}

	/**
	 * version管理用テーブルが無ければ作成します.
	 * 
	 * @throws Exception
	 */
	private void createTableIfNotExist() throws Exception {

		String connectionName = getCheckPointConnectionName();
		// With an empty connection name no table is checked or created.
		if (StringUtil.isEmpty(connectionName) == false) {
			Connection connection = getSystemConnection(connectionName);
			try {
				Map<String, String> connectionInfoMap = getConnectionInformation(connectionName);
				if (!existVersionTable(connection, connectionInfoMap
						.get("useSchemata"))) {
					// 管理用Version SQLを生成
					VersionSqlBuilder builder = VersionSqlBuilderFactory
							.createSqlBuilder(connection.getMetaData());
					String sql = builder.createTable();

					// テーブル作成
					PreparedStatement statement = connection
							.prepareStatement(sql);
					try {
						statement.executeUpdate();
						connection.commit();
						info(701);
					} catch (SQLException ex) {
						// The SQL error is logged but not rethrown, so the step ends normally and
						// the connection is still closed.
						error(2801, ex);
					} finally {
						statement.close();
					}
				} else {
					// Commits in this branch too, so both paths end with a commit after the
					// metadata reads.
					connection.commit();
				}
			} finally {
				connection.close();
			}
		}
	}

	/**
	 * flowservice.xconf から checkpoint接続名を取得します.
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
	 * VersionTable有無チェックメソッド.
	 * 
	 * @param connection コネクションオブジェクト
	 * @param useSchema スキーマ名
	 * @return VersionTableが存在する場合: true
	 * 
	 * @throws SQLException
	 */
	private boolean existVersionTable(Connection connection, String useSchema)
			throws SQLException {
		boolean exist = false;
		MetaData metadata = MetaData.getInstance(connection);
		String schema = null;
		if (metadata.isSchemaSupported()) {
			schema = useSchema;
		}
		// Looks up the exact table name with no wildcard: lower case first, then the declared case
		// if nothing matched.
		String[] tableNames = metadata.getTables(schema, 67,
				VersionTable.TABLE_NAME.toLowerCase());
		// 小文字で見つからなければ元の名前で再検索
		if (tableNames.length == 0) {
			tableNames = metadata.getTables(schema, 67,
					VersionTable.TABLE_NAME);
		}

		// A name counts as the version table when, lower-cased, it equals the table name or its
		// part after the last "." does. For example "myschema." plus the table name matches, while
		// the table name with extra trailing characters does not.
		for (String name : tableNames) {
			String tableName = name.toLowerCase();
			boolean thisTableIsVersionTable = false;

			if (VersionTable.TABLE_NAME.toLowerCase().equals(tableName)) {
				// テーブル名がVersionTable名と一致
				thisTableIsVersionTable = true;
			} else if (tableName.indexOf("."
					+ VersionTable.TABLE_NAME.toLowerCase()) != -1) {
				// 修飾子を除いたテーブル名とVersionTable名を比較
				if (tableName.substring(tableName.lastIndexOf(".") + 1).equals(
						VersionTable.TABLE_NAME.toLowerCase())) {
					thisTableIsVersionTable = true;
				}
			}

			// 現在のカーソルがVersionTableを指した場合
			if (thisTableIsVersionTable) {
				// A second match is reported with message 601 and that name, and the result stays
				// true.
				if (exist) {
					info(601, name);
				}
				exist = true;
			}

		}

		return exist;
	}
}
