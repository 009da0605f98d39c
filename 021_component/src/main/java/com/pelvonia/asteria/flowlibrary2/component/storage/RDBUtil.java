/*
 * Returns the message of the exception chained by getNextException, or null when none is chained.
 */
package com.pelvonia.asteria.flowlibrary2.component.storage;

import java.sql.SQLException;

public class RDBUtil {
	private RDBUtil() {}
	
	public static String getNextExceptionMessage(SQLException e) {
		SQLException nextException = e.getNextException();
		if (nextException != null) {
			return nextException.getMessage();
		}
		else {
			return null;
		}
	}
}
