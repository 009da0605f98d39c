/*
 * Lists the access roles with their AAC role names and maps short role names such as
 * "administrator" to roles. Only three constants are entered in ROLE_MAP; ALL is not, so no lookup
 * by short name or by AAC name ever yields ALL.
 */
package com.pelvonia.asteria.mc.webapi.user;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum McAccessRole {
	ALL				("mcapi.role.*"),
	ADMINISTRATOR	("mcapi.role.adminstrator"),
	DEVELOPER		("mcapi.role.developer"),
	OPERATOR		("mcapi.role.operator");

	private String _aacRoleName;

	private static final Map<String, McAccessRole> ROLE_MAP;
	static {
		Map<String, McAccessRole> roleMap = new HashMap<String, McAccessRole>();
		roleMap.put("administrator",	ADMINISTRATOR);
		roleMap.put("developer",		DEVELOPER);
		roleMap.put("operator",			OPERATOR);

		ROLE_MAP = Collections.unmodifiableMap(roleMap);
	}

	private McAccessRole(String aacRoleName) {
		this._aacRoleName = aacRoleName;
	}

	public String getAacRoleName() {
		return _aacRoleName;
	}

	/**
	 * Matches the short name exactly and case-sensitively; null gives false.
	 */
	public static boolean isValidRole(String role) {
		return ROLE_MAP.get(role) != null;
	}

	public static boolean hasRole(String aacRoleName) {
		for (McAccessRole role : ROLE_MAP.values()) {
			if (role.getAacRoleName().equals(aacRoleName)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Looks up the short name for an AAC name, so "mcapi.role.developer" gives "developer"; an AAC
	 * name with no match gives "".
	 */
	public static String getRoleName(String aacRoleName) {
		for (Map.Entry<String, McAccessRole> entry : ROLE_MAP.entrySet()) {
			if (entry.getValue().getAacRoleName().equals(aacRoleName)) {
				return entry.getKey();
			}
		}

		return "";
	}

	/**
	 * Returns null for a name that is not in the map.
	 */
	public static McAccessRole getRole(String role) {
		return ROLE_MAP.get(role);
	}

	/**
	 * Returns "" for ALL, because ALL is not in the map.
	 */
	public String getRoleName() {
		for (String key : ROLE_MAP.keySet()) {
			if (ROLE_MAP.get(key).equals(this)) {
				return key;
			}
		}

		return "";
	}
}
