/*
 * Shuts the node down when the server table reports a version this node does not supersede. It
 * reads the checkpoint connection name from flowservice.xconf and runs the newest-version query
 * from a database-specific builder. On a match it logs a fatal message, flags the checkpoint
 * manager as failed to initialise, shuts the server down and throws. executeUpgrade catches that
 * exception, and every other one, and only passes it to debug.
 */
package com.pelvonia.asteria.flowengine2.upgrade.task;

import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.flowengine2.checkpoint.CheckPointManager;
import com.pelvonia.asteria.flowengine2.checkpoint.sql.ServerSqlBuilder;
import com.pelvonia.asteria.flowengine2.checkpoint.sql.ServerSqlBuilderFactory;
import com.pelvonia.asteria.flowengine2.flow.configuration.FlowServiceXconf;
import com.pelvonia.asteria.monitor.Control;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.version.ProductInfo;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.tools.ant.BuildException;

/**
 * Server Version のチェックを行う.<br>
 * 
 */
public class CheckServerVersionTask extends UpgradeServerTask {
	/**
	 * コンストラクタ.
	 * 
	 * @param installPath インストールパス
	 */
	public CheckServerVersionTask(String installPath) {
		super(installPath);
	}

	/**
	 * {@inheritDoc}
	 */
	public void executeUpgrade() throws BuildException {
		try {
			// Server version のチェック
			checkServerTable();
		} catch (Exception ex) {
			debug(ex);
		}
	}

	/**
	 * Server version のチェックを行い、自ノードより新しい Server Version があった場合、 管理機能が動作しないようする.<br>
	 * 
	 * @throws Exception
	 */
	private void checkServerTable() throws Exception {

		String connectionName = getCheckPointConnectionName();
		// An empty connection name skips the check entirely.
		if (StringUtil.isEmpty(connectionName) == false) {
			Connection connection = getSystemConnection(connectionName);
			try {
				ServerSqlBuilder serverBuilder = ServerSqlBuilderFactory
						.createSqlBuilder(connection.getMetaData());

				// 自ノードのバージョンより、新しい Version が登録されているかチェック
				boolean exist = existNewVersion(connection, serverBuilder);
				// Order on a match: fatal log, manager flag, server shutdown, then the throw. The
				// connection is still closed by the finally block below.
				if (exist) {
					// 自ノードより新しい Version の Server があるので、管理機能無効化フラグを立てる.
					_logger.fatal(9102);

					// MC停止処理の指示を出す.
					CheckPointManager.setManagerInitFailed();

					// サーバ停止処理
					Control.shutdown();

					// MC起動処理を完了させないために、Exception を出す.
					throw new Exception();
				}

			} finally {
				connection.close();
			}
		}
	}

	/**
	 * flowservice.xconfから checkpoint接続名を取得します.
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
	 * 自ノードのバージョンが Serverよりも新しいか、同じであるかをチェックします. <br>
	 * 自ノードよりも新しい Serverが存在すれば、当該Nodeの機能を無効化するために true を返します.
	 * 
	 * @param connection DBコネクション
	 * @param serverBuilder ServerTable用SQLビルダ
	 * @return 自ノードのバージョン < Server Versionの場合: true.
	 */
	private boolean existNewVersion(Connection connection,
			ServerSqlBuilder serverBuilder) throws SQLException,
			ConnectionException {
		PreparedStatement statement = connection
				.prepareStatement(serverBuilder.getNewestVersion());
		try {
			// データを抜き出し
			statement.setString(1, "delete");

			ResultSet rs = statement.executeQuery();
			try {
				// Returns true at the first row for which ProductInfo.isNewerVersion returns
				// false. Rows after that are not read, and a result set with no rows gives false.
				while (rs.next()) {
					String newestVersion = rs.getString(1);

					// 自ノードの方が新しくない Version があれば機能無効
					if (!ProductInfo.isNewerVersion(newestVersion)) {
						_logger.info("newest version = " + newestVersion);
						return true;
					}
				}

				// 自ノードが最新の Server Version であるため、機能有効.
				return false;
			} finally {
				// Both the result set and the statement are closed by these finally blocks, even
				// on the early return.
				rs.close();
			}
		} finally {
			statement.close();
		}
	}
}
