package com.pelvonia.asteria.flowengine2.checkpoint.sql;

/**
 * Builds the SQL of the server table (ServerTable). Parameters bind in the order of the "?" in
 * the returned text; see ServerSqlBuilderForDefault for each statement.
 */
public interface ServerSqlBuilder extends SqlBuilder {

	String dropTable();

	String createTable();

	/** @param second seconds from now until the monitor timeout */
	String insert(int second);

	/** @param second seconds from now until the monitor timeout */
	String update(int second);

	String updateServerName();

	String updateForCheckRecovery();

	String updateForCheckTargetRecovering(int idSize);

	String selectForCheckRecovery();

	String finishRecovery(int idSize);

	String list();

	String stop();

	String getStatus();

	String delete();

	String deleteForever();

	String getNewestVersion();

	String updateOldServer();

	String alterTableForA1();

	String updateServerVersion();
}
