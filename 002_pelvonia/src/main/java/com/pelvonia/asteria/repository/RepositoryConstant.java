/*
 * Role and attribute names for repository access checks; the connect prefixes get a name appended
 * with '/' replaced by '.'.
 */
package com.pelvonia.asteria.repository;

public class RepositoryConstant {
	public static final String MASTER_ROLE = "repository.master";
	public static final String CONNECT_ROLE_USER = "repository.connect.user";
	public static final String CONNECT_ROLE_SYSTEM = "repository.connect.workgroup";
	public static final String REPOSITORY_GROUP_ROLE = "repository.workgroup";
	public static final String REPOSITORY_MASTER_ATTRIBUTE = "repository.master";
}
