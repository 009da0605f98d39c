/*
 * Picks the SQL builder for checkpoint tables from the database product name reported by JDBC
 * metadata. Vendor builders are tried in a fixed order, SQL Server first and HSQLDB last, and the
 * first one that accepts the name is returned. In any other case the generic default builder is
 * used. Every builder is a single static instance shared by all callers.
 */
package com.pelvonia.asteria.flowengine2.checkpoint.sql;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CheckPointSqlBuilderFactory {
	/**
	 * Order matters: if two builders accepted the same product name, the earlier one in this list
	 * would win.
	 */
	private static List<CheckPointSqlBuilder> _builderList = Stream.of(
			new com.pelvonia.asteria.flowengine2.checkpoint.sql.sqlserver.CheckPointSqlBuilder(),
			new com.pelvonia.asteria.flowengine2.checkpoint.sql.db2.CheckPointSqlBuilder(),
			new com.pelvonia.asteria.flowengine2.checkpoint.sql.oracle.CheckPointSqlBuilder(),
			new com.pelvonia.asteria.flowengine2.checkpoint.sql.mysql.CheckPointSqlBuilder(),
			new com.pelvonia.asteria.flowengine2.checkpoint.sql.postgresql.CheckPointSqlBuilder(),
			new com.pelvonia.asteria.flowengine2.checkpoint.sql.hsqldb.CheckPointSqlBuilder()
			)
				.collect(Collectors.toCollection(ArrayList::new));

	private static CheckPointSqlBuilder _defaultBuilder = new CheckPointSqlBuilderForDefault();


	private CheckPointSqlBuilderFactory() {

	}

	/**
	 * Null metadata, or an SQLException while reading the product name, falls back to the default
	 * builder instead of failing, and the exception is only printed.
	 */
	public static CheckPointSqlBuilder createSqlBuilder(DatabaseMetaData databaseMetaData) {
		try {
			if (databaseMetaData != null) return createSqlBuilder(databaseMetaData.getDatabaseProductName());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return _defaultBuilder;
	}

	/**
	 * A null product name, or one that no vendor builder accepts, gives the default builder.
	 */
	private static CheckPointSqlBuilder createSqlBuilder(String productname) {
		if (productname != null) {
			for (CheckPointSqlBuilder builder : _builderList) {
				if (builder.acceptsDatabaseProductName(productname)) return builder;
			}
		}

		return _defaultBuilder;
	}

}
