/*
 * Static helper for JDBC errors that returns the message of the exception chained after a given
 * SQLException, or null when nothing is chained.
 */
package com.pelvonia.asteria.flowlibrary2.component.storage.jdbc;

import java.sql.SQLException;

public class JDBCUtil {
    /**
     * インスタンスを作らせない！
     */
    private JDBCUtil() {}

    /**
     * 次のExceptionのメッセージを返します。<br>
     * @param e
     * @return 次の例外メッセージ
     */
    public static String getNextExceptionMessage(SQLException e) {
        SQLException nextException = e.getNextException();

        // Only the next link is read; any exceptions further down the chain are ignored.
        if (nextException != null) {
            return nextException.getMessage();
        }
        else {
            return null;
        }
    }
}
