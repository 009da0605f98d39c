/*
 * Registers this node's server id and product version in the version table unless a row for that
 * pair already exists. The server id is read first from server.xconf under the install's license
 * directory. The checkpoint connection named in flowservice.xconf is then used for a select. Only
 * when the select returns no row does an insert follow, and each is committed. Any exception is
 * only passed to debug.
 */
package com.pelvonia.asteria.flowengine2.upgrade.task;

import com.pelvonia.asteria.flowengine2.checkpoint.sql.VersionSqlBuilder;
import com.pelvonia.asteria.flowengine2.checkpoint.sql.VersionSqlBuilderFactory;
import com.pelvonia.asteria.flowengine2.flow.configuration.FlowServiceXconf;
import com.pelvonia.asteria.flowengine2.server.configuration.ServerXconf;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.version.ProductInfo;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.tools.ant.BuildException;

/**
 * VersionTableへ自ノードのバージョン情報を登録する.<br>
 * 
 */
public class InsertToVersionTableTask extends UpgradeServerTask {
	private static final String LICENSE_DIR_NAME = "license";

	/**
	 * Filled by readServerXconf, which executeUpgrade calls before insert. Both the select and the
	 * insert bind it as their first parameter.
	 */
	private String _serverId = null;

	/**
	 * コンストラクタ.
	 * 
	 * @param installPath インストールパス
	 */
	public InsertToVersionTableTask(String installPath) {
		super(installPath);
	}

	/**
	 * {@inheritDoc}
	 */
	public void executeUpgrade() throws BuildException {
		try {
			// Server ID 取得
			readServerXconf();

			// 必要データの Insert
			insert();

		} catch (Exception ex) {
			debug(ex);
		}
	}

	/**
	 * server.xconfから自ノードの server idを取得します.
	 * 
	 * @throws IOException
	 */
	private void readServerXconf() throws IOException {
		File installDir = new File(_installPath);
		// ServerXconf.getFile chooses the file inside the "license" directory under the install
		// path.
		ServerXconf sx = new ServerXconf(ServerXconf.getFile(new File(
				installDir, LICENSE_DIR_NAME)));
		_serverId = sx.get("ServerId");
	}

	/**
	 * VersionTableに自ノードのデータが無ければ挿入します.
	 * 
	 * @throws Exception
	 */
	private void insert() throws Exception {

		String connectionName = getCheckPointConnectionName();
		// An empty connection name skips all database work, though the server id has already been
		// read.
		if (StringUtil.isEmpty(connectionName) == false) {
			Connection connection = getSystemConnection(connectionName);
			try {
				// VersionSQLを作成
				VersionSqlBuilder builder = VersionSqlBuilderFactory
						.createSqlBuilder(connection.getMetaData());

				boolean exist = false;
				// データを抜き出し
				String selectSql = builder.select();
				PreparedStatement queryStatement = connection
						.prepareStatement(selectSql);
				try {
					queryStatement.setString(1, _serverId);
					queryStatement.setString(2, ProductInfo.getVersion());

					ResultSet rs = queryStatement.executeQuery();
					try {
						// Only whether any row exists matters; no column is read.
						exist = rs.next();
					} finally {
						rs.close();
					}
					// The select is committed on its own before any insert.
					connection.commit();
				} finally {
					queryStatement.close();
				}

				if (!exist) {
					// データを挿入
					String sql = builder.insert();
					PreparedStatement statement = connection
							.prepareStatement(sql);

					try {
						// Parameters are bound in the same order as for the select: server id
						// first, then product version.
						statement.setString(1, _serverId);
						statement.setString(2, ProductInfo.getVersion());

						statement.executeUpdate();
						connection.commit();
						// Message 704 with the server id is logged only after the insert has been
						// committed.
						info(704, _serverId);
					} finally {
						statement.close();
					}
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

}
