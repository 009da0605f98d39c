/*
 * Supplies Redshift-specific metadata. It reports that the user name is not used as the default
 * schema, and it lists a schema's tables by querying the pg_table_def system view, using the
 * public schema when none is given.
 */
package com.pelvonia.asteria.util.rdb;

import com.pelvonia.asteria.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class RedshiftMetaData extends MetaData {

	public RedshiftMetaData(Connection con) {
		super(con);
	}

	@Override
	public boolean useUserNameAsDefaultSchema() {
		return false;
	}

	@Override
	public String[] getTables(String schema, int type, String tableNamePattern) throws SQLException {
		if (StringUtil.isEmpty(schema)) {
			schema = "public";
		}

		// DISTINCT collapses repeated table names. In LIKE, _ matches any single character, so
		// both orders_pkey and ordersXpkey are excluded.
		String tableQuerySql = "SELECT DISTINCT pg_table_def.tablename FROM pg_table_def WHERE schemaname = ? AND tablename NOT LIKE'%_pkey'";
		PreparedStatement st = getConnection().prepareStatement(tableQuerySql);
		try {
			st.setString(1, schema);
			ResultSet rs = st.executeQuery();
			try {
				List<String> list = new ArrayList<String>();
				while (rs.next()) {
					StringBuilder buf = new StringBuilder(64);
					String tableName = rs.getString(1);
					// Each name is qualified with the schema, for example public.orders.
					buf.append(schema).append('.').append(tableName);
					list.add(buf.toString());
				}
				String[] ret = new String[list.size()];
				return list.toArray(ret);

			} finally {
				// The nested finally blocks close the result set and then the statement, even when
				// reading throws.
				rs.close();
			}
		} finally {
			st.close();
		}
	}

}
