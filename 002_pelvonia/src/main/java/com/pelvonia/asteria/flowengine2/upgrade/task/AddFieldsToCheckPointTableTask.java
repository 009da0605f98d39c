/*
 * Adds missing retry and server-ownership columns to each checkpoint table reachable through the
 * checkpoint connection named in flowservice.xconf. The code first scans database metadata for
 * tables whose names start with the checkpoint prefix. It records in a map each table that still
 * lacks one or more of the seven target columns. For each recorded table it then asks a
 * database-specific SQL builder for ALTER statements covering only the missing columns. Every
 * statement is executed and committed separately.
 */
package com.pelvonia.asteria.flowengine2.upgrade.task;

import com.pelvonia.asteria.flowengine2.checkpoint.sql.CheckPointSqlBuilder;
import com.pelvonia.asteria.flowengine2.checkpoint.sql.CheckPointSqlBuilderFactory;
import com.pelvonia.asteria.flowengine2.checkpoint.table.CheckPointTable;
import com.pelvonia.asteria.flowengine2.flow.configuration.FlowServiceXconf;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.rdb.ColumnInfo;
import com.pelvonia.asteria.util.rdb.MetaData;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.BuildException;

/**
 * CheckPointTableにフィールドを追加.<br>
 * 
 */
public class AddFieldsToCheckPointTableTask extends UpgradeServerTask {

	// checkpointテーブル情報を格納する Map<テーブル名, フィールドリスト>
	// フィールドリストは、次の項目のうちテーブルに存在しないフィールド
	// CheckPointTable#FIELD_MAX_RETRY_COUNT
	// CheckPointTable#FIELD_RETRY_COUNT
	// CheckPointTable#FIELD_RETRY_INTERVAL
	// CheckPointTable#FIELD_NEXT_RETRY_TIME
	// CheckPointTable#FIELD_OWNER_SERVER_ID
	// CheckPointTable#FIELD_START_SERVER_ID
	// CheckPointTable#FIELD_OTHER_SERVER_RETRY
	private Map<String, List<String>> _checkPointTableFields = new LinkedHashMap<String, List<String>>();

	/**
	 * コンストラクタ.
	 * 
	 * @param installPath インストールパス
	 */
	public AddFieldsToCheckPointTableTask(String installPath) {
		super(installPath);
	}

	/**
	 * {@inheritDoc}
	 */
	public void executeUpgrade() throws BuildException {
		// Any exception, including a failed ALTER rethrown below, is caught here and only passed
		// to debug, so this step never raises it further.
		try {
			// CheckPoint系テーブルに、リトライ,サーバ管理用のフィールド追加
			updateCheckPointTable();
		} catch (Exception ex) {
			debug(ex);
		}
	}

	/**
	 * checkpoint テーブルにフィールドを追加します.<br>
	 * (リトライ,サーバ管理用のフィールドマイグレートのため)
	 * 
	 * @throws Exception
	 */
	private void updateCheckPointTable() throws Exception {

		String connectionName = getCheckPointConnectionName();
		// When the configured name is empty the step does no database work at all.
		if (StringUtil.isEmpty(connectionName) == false) {
			Connection connection = getSystemConnection(connectionName);
			try {
				int updateCount = 0;

				Map<String, String> connectionInfoMap = getConnectionInformation(connectionName);

				// CheckPoint系テーブルの情報を_checkPointTableFieldsに格納
				getCheckPointTablesInfo(connection, connectionInfoMap
						.get("useSchemata"));

				// フィールドが存在しないCheckPointTableを検査し、不足分のフィールドを追加
				for (String tableName : _checkPointTableFields.keySet()) {
					// A builder is created for each table from the connection's metadata, and an
					// empty SQL result for a table means nothing is run and the table is not
					// counted.
					CheckPointSqlBuilder checkPointBuilder = CheckPointSqlBuilderFactory
							.createSqlBuilder(connection.getMetaData());
					String alterSql = checkPointBuilder.alterTableTo48(
							tableName, _checkPointTableFields.get(tableName));
					if (StringUtil.isEmpty(alterSql) == false) {
						// 複数のSQL文が;で連結されているので、;でsplit
						String[] alterSqlRows = alterSql.split(";");
						for (String alterSqlRow : alterSqlRows) {
							PreparedStatement alterStatement = connection
									.prepareStatement(alterSqlRow);
							try {
								alterStatement.executeUpdate();
								connection.commit();
							} catch (SQLException ex) {
								// Logs the table name and rethrows, which abandons the remaining
								// statements and tables.
								error(2802, tableName);
								throw ex;
							} finally {
								alterStatement.close();
							}
						}
						info(702, tableName);
						updateCount++;
					}
				}
				// updateCount counts tables altered, not statements, so the summary message
				// appears only when at least one table changed.
				if (updateCount > 0) {
					info(703);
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
		// The flowservice.xconf path is the install directory's canonical path plus a fixed
		// relative path.
		File xconfFile = new File(installDir.getCanonicalPath()
				+ "/flow/services/flowservice/conf/flowservice.xconf");
		FlowServiceXconf xconf = new FlowServiceXconf(xconfFile);
		return xconf.get("CheckPointConnection");
	}

	/**
	 * checkpointにおけるCheckPointTableの情報を取得します.
	 * 
	 * @param connection コネクションオブジェクト
	 * @param useSchema スキーマ名
	 * 
	 * @throws SQLException
	 */
	private void getCheckPointTablesInfo(Connection connection, String useSchema)
			throws SQLException {
		MetaData metadata = MetaData.getInstance(connection);
		String schema = null;
		if (metadata.isSchemaSupported()) {
			schema = useSchema;
		}
		// The pattern is the table prefix followed by "%". It is tried in lower case first and
		// then, if nothing matches, in its declared case, so either stored case of the name is
		// found.
		String[] tableNames = metadata.getTables(schema, 67,
				CheckPointTable.TABLE_NAME_PREFIX.toLowerCase() + "%");
		// 小文字で見つからなければ元の名前で再検索
		if (tableNames.length == 0) {
			tableNames = metadata.getTables(schema, 67,
					CheckPointTable.TABLE_NAME_PREFIX + "%");
		}

		for (String name : tableNames) {
			ColumnInfo[] info = metadata.getFields(name, true);
			List<String> list = getTargetList(info);
			// ターゲットのフィールドが有る場合のみリストへ追加
			if (list.size() > 0) {
				// Keys are upper-cased, so names that differ only in case share one entry and the
				// later one overwrites the earlier.
				_checkPointTableFields.put(name.toUpperCase(), list);
			}
		}
		// Commits after the metadata scan, before any ALTER is issued.
		connection.commit();
	}

	/**
	 * 追加対象のフィールドのうち、テーブルに存在しないフィールドのリストを返します.
	 * <p>
	 * 対象フィールド: MAX_RETRY_COUNT, RETRY_COUNT, RETRY_INTERVAL, NEXT_RETRY_TIME,
	 * OWNER_SERVER_ID, START_SERVER_ID, OTHER_SERVER_RETRY
	 * </p>
	 * 
	 * @param info フィールドメタデータ
	 * @return 追加が必要な項目のリスト
	 */
	private List<String> getTargetList(ColumnInfo[] info) {
		// Starts from all seven targets and removes each one the table already has. For example, a
		// table holding RETRY_COUNT and RETRY_INTERVAL yields the other five, while a table
		// holding all seven yields an empty list, which the caller skips.
		List<String> addColumns = new ArrayList<String>(
				Arrays.asList(new String[] {
						CheckPointTable.FIELD_MAX_RETRY_COUNT,
						CheckPointTable.FIELD_RETRY_COUNT,
						CheckPointTable.FIELD_RETRY_INTERVAL,
						CheckPointTable.FIELD_NEXT_RETRY_TIME,
						CheckPointTable.FIELD_OWNER_SERVER_ID,
						CheckPointTable.FIELD_START_SERVER_ID,
						CheckPointTable.FIELD_OTHER_SERVER_RETRY, }));

		for (ColumnInfo columnInfo : info) {
			// Column names are upper-cased before they are looked up among the targets.
			String columnName = columnInfo.getName().toUpperCase();
			if (addColumns.contains(columnName)) {
				addColumns.remove(columnName);
			}
		}

		return addColumns;
	}
}
