/*
 * Names connection types, maps each to a Connection class, and builds a Connection for a given
 * entry.
 */
package com.pelvonia.asteria.connection;

import com.pelvonia.asteria.definition.DefinitionException;

public interface ConnectionFactory {
	public void registerConnectionType(String connType, String className) throws DefinitionException;

	public Connection createConnection(ConnectionEntry entry);

	public String[] getSupportConnectionTypes();
	public boolean isSupportConnectionType(String name);
}
