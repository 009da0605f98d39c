/*
 * Lets an implementation report whether it handles a given database product name.
 */
package com.pelvonia.asteria.flowengine2.checkpoint.sql;

public interface SqlBuilder {
	boolean acceptsDatabaseProductName(String productName);
}
