/*
 * String keys for role and authority data of the management console, grouped into one interface so
 * that implementers and callers share them. Two arrays collect subsets of the keys for iteration.
 */
package com.pelvonia.asteria.mc.webapi.writer;

public interface MCRoleConst {
	
	String MC_AUTHORITY_DEFINITION_JSON = "MC_AUTHORITY_DEFINITION_JSON";
	
	String AS_VERSION = "asversion";
	
	String AS_DATA = "asdata";
	
	String AS_NAME = "asname";
	
	String AS_DESCRIPTION = "asdescription";
	
	String AS_ROLE = "asrole";
		
	String MC_ROLE_JSON = "MC_ROLE_JSON";
	
	String VIEW = "view";
	
	String ENABLE = "enable";
	
	String VERSION = "version";
	
	String DESCRIPTION = "description";
	
	String CLOUD_DATA_HUB_DESCRIPTION = "Cloud Data Hub";
	
	String MC_ROLE_VIEW_PREFIX = "mcRoleView";

	String MC_ROLE_ENABLE_PREFIX = "mcRoleEnable";

	String MC_ROLE_SEPARATOR = "-";
	
	String ROLE = "role";
	
	String PERMISSION = "permission";
	
	String ID = "id";
	
	String INHERIT = "inherit";
	
	String OVERRIDE = "override";

	String NAME = "name";
	
	String HAS_DETAIL = "hasdetail";
	
	/**
	 * Seven keys: role, permission, id, inherit, override, name and description, in that order.
	 */
	String[] PROP_NAMES = { ROLE, PERMISSION, ID, INHERIT, OVERRIDE, NAME, DESCRIPTION };

	String AUTH_STATUS = "status";
	
	String AUTH_SETTING = "setting";
	
	String AUTH_TOOLS = "tools";
	
	String AUTH_SYSTEM = "system";
	
	/**
	 * The four authority group names: status, setting, tools and system.
	 */
	String[] AUTH_PREFIXES = { AUTH_STATUS, AUTH_SETTING, AUTH_TOOLS, AUTH_SYSTEM };
	
}
