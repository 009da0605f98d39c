package com.pelvonia.asteria.flowengine2.checkpoint.sql;

/**
 * Shared helpers of the SQL builders.
 */
public abstract class BaseSqlBuilder {

	/**
	 * "column IN (?, ?, ...)" with size placeholders. A size below 1 still gives one placeholder,
	 * so the text stays valid SQL.
	 */
	protected String createSqlIn(String column, int size) {
		StringBuilder sb = new StringBuilder();
		sb.append(column).append(" IN (");
		int n = Math.max(size, 1);
		for (int i = 0; i < n; i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append("?");
		}
		sb.append(")");
		return sb.toString();
	}
}
