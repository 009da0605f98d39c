/*
 * Picks the version-table SQL builder that matches a JDBC connection's database product name. The
 * metadata supplies the name, and the fixed list of database-specific builders is tried in order;
 * the first whose acceptsDatabaseProductName returns true is returned. A null metadata, a null
 * name, a failed name lookup or no match all yield the shared default builder. The builders are
 * created once and shared by every caller.
 */
package com.pelvonia.asteria.flowengine2.checkpoint.sql;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class VersionSqlBuilderFactory
{
	/**
	 * List order decides precedence when more than one builder would accept a name.
	 */
	private static List<VersionSqlBuilder> _builderList = Stream.of(
			new com.pelvonia.asteria.flowengine2.checkpoint.sql.sqlserver.VersionSqlBuilder(),
			new com.pelvonia.asteria.flowengine2.checkpoint.sql.oracle.VersionSqlBuilder(),
			new com.pelvonia.asteria.flowengine2.checkpoint.sql.db2.VersionSqlBuilder()
			)
			.collect(Collectors.toCollection(ArrayList::new));
	private static VersionSqlBuilder _defaultBuilder = new com.pelvonia.asteria.flowengine2.checkpoint.sql.VersionSqlBuilderForDefault();

	/**
	 * コンストラクタ
	 */
	private VersionSqlBuilderFactory()
	{
	}

	/**
	 * 作成
	 *
	 * @param databaseMetaData DatabaseMetaData
	 * @return {@link VersionSqlBuilder}
	 */
	public static VersionSqlBuilder createSqlBuilder(DatabaseMetaData databaseMetaData)
	{
		if (databaseMetaData != null) {
			try {
				return createSqlBuilder(databaseMetaData.getDatabaseProductName());
			}
			catch (SQLException e) {
				// The lookup failure is printed and the default builder is returned, so callers
				// get a builder rather than an exception.
				e.printStackTrace();
			}
		}
		return _defaultBuilder;
	}

	/**
	 * 作成
	 *
	 * @param productName データベース製品名
	 * @return {@link VersionSqlBuilder}
	 */
	private static VersionSqlBuilder createSqlBuilder(String productName)
	{
		if (productName != null) {
			for (VersionSqlBuilder builder : _builderList) {
				if (builder.acceptsDatabaseProductName(productName)) {
					return builder;
				}
			}
		}
		return _defaultBuilder;
	}
}
