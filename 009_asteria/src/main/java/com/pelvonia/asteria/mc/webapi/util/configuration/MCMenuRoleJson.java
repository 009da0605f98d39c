/*
 * Keeps the role configuration resource "MC_ROLE_JSON" in memory and edits it. The superclass
 * constructor parses the file into _jsonObject, and every method here reads or changes that
 * object's "role" array directly, so changes reach the file only when write() is called. Each role
 * object holds the meta keys id, name, description and inherit, and optionally override. Every
 * other key is a permission object with boolean "enable" and "view" flags. Roles are looked up by
 * name or by id; getMCRoleData resolves permissions through the inherit chain, and
 * getMCRole/getMCRoleById list permission keys by flag value.
 */
package com.pelvonia.asteria.mc.webapi.util.configuration;

import com.pelvonia.asteria.iframework.res.ResourceManager;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.user.McAccessRole;
import com.pelvonia.asteria.mc.webapi.writer.MCRoleConst;
import com.pelvonia.asteria.util.StringUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.pelvonia.asteria.util.uuid.UUID;
import com.pelvonia.asteria.version.ProductInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MCMenuRoleJson
	extends PropertiesJsonConfiguration
	implements MCRoleConst {
	/**
	 * Cached description. write() copies it into the JSON, so setDescription changes nothing in
	 * the file until write is called.
	 */
	private String _description = "";

	public MCMenuRoleJson() throws ConfigurationException {
		super("MC_ROLE_JSON");
		// The superclass has already parsed the file at this point, so the description key can be
		// read; a missing key gives "".
		setDescription(_jsonObject.has("description") ? _jsonObject.getString("description") : "");
	}

	public static String getFileName() {
		return ResourceManager.getInstance().getDeployFileNameForExceptionMessage("MC_ROLE_JSON");
	}

	/**
	 * Stamps the cached description and the major product version into the JSON before the
	 * superclass serializes the whole object.
	 */
	public void write() throws ConfigurationException {
		_jsonObject.put("description", getDescription());
		// The value from ProductInfo.getVersion(1) goes through Integer.parseInt, so a non-numeric
		// component throws NumberFormatException before anything is written.
		String majorVersion = ProductInfo.getVersion(1);
		_jsonObject.put("version", Integer.parseInt(majorVersion));
		super.write();
	}

	public void setDescription(String description) {
		_description = description;
	}

	private String getDescription() {
		return _description;
	}

	public JSONObject getContents() {
		return _jsonObject;
	}

	/**
	 * Matches by id with exact, case-sensitive equals and returns the inherit value of the first
	 * matching role that has one. If no role matches, or no matching role carries inherit,
	 * defaultRole is returned. A JSONException, such as a missing "role" array or a role without
	 * "id", also gives defaultRole after the stack trace is printed.
	 */
	public String getInheritRole(String id, String defaultRole) {
		try {
			List<String> oneOK = new ArrayList<String>();
			JSONArray rolesObject = _jsonObject.getJSONArray("role");
			int length = rolesObject.length();
			for (int i = 0; i < length; i++) {
				JSONObject roleObject = rolesObject.getJSONObject(i);
				String roleId = roleObject.getString("id");
				if (roleId.equals(id)) {
					if (roleObject.has("inherit")) {
						return roleObject.getString("inherit");
					}
				}
			}
			return defaultRole;
		}
		catch (JSONException e) {
			e.printStackTrace();
			return defaultRole;
		}
	}

	/**
	 * Unlike getInheritRole, JSON errors propagate here: a role missing id, name or description
	 * makes getString throw JSONException. Only inherit is optional, and it becomes "" when
	 * absent.
	 */
	public List<Map<String, String>> getAllRoleNames() {
		List<Map<String, String>> rolesList = new ArrayList<Map<String, String>>();
		JSONArray rolesObject = _jsonObject.getJSONArray("role");
		int length = rolesObject.length();
		for (int i = 0; i < length; i++) {
			Map<String, String> role = new HashMap<String, String>();

			final JSONObject roleObject = rolesObject.getJSONObject(i);
			role.put("id", roleObject.getString("id"));
			role.put("name", roleObject.getString("name"));
			role.put("description", roleObject.getString("description"));
			role.put("inherit", roleObject.has("inherit") ? roleObject.getString("inherit") : "");
			rolesList.add(role);
		}
		return rolesList;
	}

	/**
	 * Checks run in this order: the name must be non-empty and rejected by
	 * McAccessRole.isValidRole; the inherit must be accepted by it; and no stored role may have
	 * the same name, using getRole's exact match. Each failure throws ConfigurationException
	 * carrying the offending value. The new role gets a fresh UUID as its id.
	 */
	public void addRole(String name, String description, String inherit, DataMap permissionMap)
		throws ConfigurationException {
		if (StringUtil.isEmpty(name) || McAccessRole.isValidRole(name)) {
			throw new ConfigurationException(2431, name);
		}
		if (!McAccessRole.isValidRole(inherit)) {
			throw new ConfigurationException(2432, inherit);
		}
		JSONObject roleObject = getRole(name);
		if (roleObject != null) {
			throw new ConfigurationException(2434, name);
		}
		JSONArray rolesObject = _jsonObject.getJSONArray("role");
		JSONObject newObject = new JSONObject();
		newObject.put("id", new UUID().toString());
		newObject.put("name", name);
		newObject.put("description", StringUtil.isEmpty(description) ? "" : description);
		newObject.put("inherit", inherit);
		// Missing flags default to true, so {"menuA": {"view": false}} is stored as "menuA":
		// {"enable": true, "view": false}. Keys are visited in sortedKeyArray order.
		if (permissionMap != null) {
			for (String permissionName : permissionMap.sortedKeyArray()) {
				DataMap keyMap = (DataMap)permissionMap.get(permissionName);
				JSONObject permission = new JSONObject();
				permission.put(
					"enable",
					keyMap.get("enable") != null ? keyMap.getBoolean("enable").booleanValue() : true);
				permission.put(
					"view",
					keyMap.get("view") != null ? keyMap.getBoolean("view").booleanValue() : true);
				newObject.put(permissionName, permission);
			}

		}
		// Appended to the live array; only write() persists it.
		rolesObject.put(newObject);
	}

	/**
	 * Runs the same three checks as the other addRole, but the object is appended exactly as
	 * given. No id is generated and permission entries are not normalized, so later readers see
	 * what the caller passed.
	 */
	public void addRole(JSONObject json) throws ConfigurationException {
		String name = json.has("name") ? json.getString("name") : "";
		if (StringUtil.isEmpty(name) || McAccessRole.isValidRole(name)) {
			throw new ConfigurationException(2431, name);
		}
		String inherit = json.has("inherit") ? json.getString("inherit") : "";
		if (!McAccessRole.isValidRole(inherit)) {
			throw new ConfigurationException(2432, inherit);
		}
		JSONObject roleObject = getRole(name);
		if (roleObject != null) {
			throw new ConfigurationException(2434, name);
		}
		JSONArray rolesObject = _jsonObject.getJSONArray("role");
		rolesObject.put(json);
	}

	/**
	 * Names that McAccessRole.isValidRole accepts cannot be removed. Only the first exact name
	 * match is removed; when none matches, ConfigurationException is thrown after the full scan.
	 */
	public void removeRole(String name) throws ConfigurationException {
		if (StringUtil.isEmpty(name) || McAccessRole.isValidRole(name)) {
			throw new ConfigurationException(2431, name);
		}
		JSONArray rolesObject = _jsonObject.getJSONArray("role");
		int length = rolesObject.length();
		for (int i = 0; i < length; i++) {
			final JSONObject rObject = rolesObject.getJSONObject(i);
			String roleName = rObject.getString("name");
			if (name.equals(roleName)) {
				rolesObject.remove(i);
				return;
			}
		}
		throw new ConfigurationException(2433, name);
	}

	/**
	 * oldName locates the role by exact match. An empty name or description leaves that field
	 * unchanged. A non-null permissions map replaces all existing permission keys rather than
	 * merging with them: clearRoles drops them first, then each entry is written with missing
	 * flags defaulting to true.
	 */
	public void updateRole(String name, String oldName, String description, DataMap permissions)
		throws ConfigurationException {
		JSONObject roleObject = getRole(oldName);
		if (roleObject == null) {
			throw new ConfigurationException(2433, oldName);
		}
		if (!StringUtil.isEmpty(name)) {
			roleObject.put("name", name);
		}
		if (!StringUtil.isEmpty(description)) {
			roleObject.put("description", description);
		}
		if (permissions != null) {
			clearRoles(roleObject);
			for (String keyName : permissions.sortedKeyArray()) {
				DataMap keyMap = (DataMap)permissions.get(keyName);
				JSONObject permission = new JSONObject();
				permission.put(
					"enable",
					keyMap.get("enable") != null ? keyMap.getBoolean("enable").booleanValue() : true);
				permission.put(
					"view",
					keyMap.get("view") != null ? keyMap.getBoolean("view").booleanValue() : true);
				roleObject.put(keyName, permission);
			}

		}
	}

	/**
	 * Exact, case-sensitive name match that skips roles without a name; the add and update paths
	 * use it. getRoleJson, by contrast, ignores case.
	 */
	private JSONObject getRole(String name) {
		JSONArray rolesObject = _jsonObject.getJSONArray("role");
		JSONObject roleObject = null;
		int length = rolesObject.length();
		for (int i = 0; i < length; i++) {
			roleObject = rolesObject.getJSONObject(i);
			if (roleObject.has("name")) {
				String roleName = roleObject.getString("name");
				if (roleName.equals(name)) {
					return roleObject;
				}
			}
		}
		return null;
	}

	/**
	 * Uses the same matching as getRole but returns the id string; null when no role has that
	 * name.
	 */
	public String getRoleId(String name) {
		JSONArray rolesObject = _jsonObject.getJSONArray("role");
		JSONObject roleObject = null;
		int length = rolesObject.length();
		for (int i = 0; i < length; i++) {
			roleObject = rolesObject.getJSONObject(i);
			if (roleObject.has("name")) {
				String roleName = roleObject.getString("name");
				if (roleName.equals(name)) {
					return (String)roleObject.get("id");
				}
			}
		}

		return null;
	}

	/**
	 * Removes every key except the five meta keys, leaving the role with no permissions. Keys are
	 * collected first and removed afterwards, so the object is not changed while its key iterator
	 * is in use.
	 */
	private void clearRoles(JSONObject roleObject) {
		List<String> names = new ArrayList<String>();
		final Iterator ite = roleObject.keys();
		while (ite.hasNext()) {
			String key = (String)ite.next();
			if (key.equals("id") || key.equals("name") || key.equals("description")
				|| key.equals("inherit") || key.equals("override"))
				continue;
			names.add(key);
		}

		for (final String name : names) {
			roleObject.remove(name);
		}
	}

	/**
	 * Each of the three entries is read in its own try block, so a missing or mistyped version or
	 * description drops only that entry. Keys are upper-cased, giving "ASROLE", "ASVERSION" and
	 * "ASDESCRIPTION". The role list holds the stored objects themselves and leaves out roles
	 * whose names McAccessRole.isValidRole accepts.
	 */
	public Map<String, Object> getDataMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			List<JSONObject> nameList = new ArrayList<JSONObject>();
			JSONArray rolesObject = _jsonObject.getJSONArray("role");
			int length = rolesObject.length();
			for (int i = 0; i < length; i++) {
				final JSONObject roleObject = rolesObject.getJSONObject(i);
				String roleName = roleObject.getString("name");
				if (!McAccessRole.isValidRole(roleName)) {
					nameList.add(roleObject);
				}
			}

			map.put("asrole".toUpperCase(), nameList);
		}
		catch (JSONException e) {}
		try {
			int version = _jsonObject.getInt("version");
			map.put("asversion".toUpperCase(), String.valueOf(version));
		}
		catch (JSONException e) {}
		try {
			String description = _jsonObject.getString("description");
			map.put("asdescription".toUpperCase(), description);
		}
		catch (JSONException e) {}
		return map;
	}

	/**
	 * Only the presence of the override key counts and its value is not examined, so "override":
	 * false still returns true.
	 */
	public boolean isOverrideRole(String id) {
		JSONObject json = getRoleJsonById(id);
		if ((json != null) && json.has("override")) return true;
		return false;
	}

	public JSONObject getMCRoleJsonData(String name) {
		return getRoleJson(name);
	}

	/**
	 * Returns null when no role has that name, compared ignoring case. The result holds id, name,
	 * description and inherit as strings (empty when absent), plus a "permission" map in which
	 * missing flags default to true.
	 */
	public DataMap getMCRoleData(String name, boolean withInherit) {
		final JSONObject stored = getRoleJson(name);
		if (stored == null) return null;
		// Re-parsing the serialized text gives an independent copy, so the removals below leave
		// the stored role intact.
		final JSONObject json = new JSONObject(stored.toString());
		DataMap map = new DataMap();
		// These removals act on a copy of the stored role object. After them, every remaining key is read as
		// a permission object.
		String roleId = (String)json.remove("id");
		String roleName = (String)json.remove("name");
		String roleDescription = (String)json.remove("description");
		String roleInherit = (String)json.remove("inherit");
		Boolean roleOverride = Boolean.valueOf(json.has("override") ? ((Boolean)json.remove("override")).booleanValue() : false);
		map.putString("id", roleId != null ? roleId : "");
		map.putString("name", roleName != null ? roleName : "");
		map.putString("description", roleDescription != null ? roleDescription : "");
		map.putString("inherit", roleInherit != null ? roleInherit : "");
		DataMap permissionMap = new DataMap();
		Set<String> keys = json.keySet();
		for (String permissionKey : keys) {
			JSONObject roleJson = (JSONObject)json.get(permissionKey);
			DataMap onePermission = new DataMap();
			onePermission.putBoolean("enable", roleJson.has("enable") ? roleJson.getBoolean("enable") : true);
			onePermission.putBoolean("view", roleJson.has("view") ? roleJson.getBoolean("view") : true);
			permissionMap.putDataMap(permissionKey, onePermission);
		}

		// Inheritance only fills gaps: a key present on this role wins, and keys found only on the
		// inherited role are added. The inherited role is itself resolved with inheritance. For
		// example, role A holding menu1 that inherits B holding menu1 and menu2 yields A's own
		// menu1 plus B's menu2. An inherit name that matches no role adds nothing.
		if ((roleInherit != null) && withInherit) {
			DataMap inheritMap = getMCRoleData(roleInherit, true);
			if (inheritMap != null) {
				DataMap inheritRoleMap = inheritMap.getDataMap("permission");
				for (String inheritKey : inheritRoleMap.keySet()) {
					if (!keys.contains(inheritKey)) {
						permissionMap.putDataMap(inheritKey, inheritRoleMap.getDataMap(inheritKey));
					}
				}
			}
		}

		map.putDataMap("permission", permissionMap);
		return map;
	}

	/**
	 * Passes value false, so this lists the permission keys whose flag of the given type is stored
	 * as false; with type "view" it returns keys stored with "view": false.
	 */
	public List<String> getMCRole(String name, String type) {
		return getMCRole(name, type, false);
	}

	public List<String> getMCRoleById(String id, String type) {
		return getMCRoleById(id, type, false);
	}

	/**
	 * When no role matches the name, getAllOK supplies an empty list rather than null.
	 */
	public List<String> getMCRole(String name, String type, boolean value) {
		final JSONObject json = getRoleJson(name);
		if (json != null) {
			return getRole(json, type, value);
		}
		return getAllOK();
	}

	public List<String> getMCRoleById(String id, String type, boolean value) {
		final JSONObject json = getRoleJsonById(id);
		if (json != null) {
			return getRole(json, type, value);
		}
		return getAllOK();
	}

	/**
	 * The id is compared ignoring case, and the first match wins.
	 */
	private JSONObject getRoleJsonById(String id) {
		JSONArray rolesObject = _jsonObject.getJSONArray("role");
		int length = rolesObject.length();
		for (int i = 0; i < length; i++) {
			final JSONObject roleObject = rolesObject.getJSONObject(i);
			String roleId = roleObject.getString("id");
			if (id.equalsIgnoreCase(roleId)) {
				return roleObject;
			}
		}
		return null;
	}

	/**
	 * The name is compared ignoring case, unlike getRole, and the first match wins. Every role
	 * scanned before the match must have a name, or getString throws.
	 */
	private JSONObject getRoleJson(String name) {
		JSONArray rolesObject = _jsonObject.getJSONArray("role");
		int length = rolesObject.length();
		for (int i = 0; i < length; i++) {
			final JSONObject roleObject = rolesObject.getJSONObject(i);
			String roleName = roleObject.getString("name");
			if (name.equalsIgnoreCase(roleName)) {
				return roleObject;
			}
		}
		return null;
	}

	/**
	 * Returns a new, empty, mutable list on each call; getRole fills it.
	 */
	private List<String> getAllOK() {
		List<String> role = new ArrayList<String>();
		return role;
	}

	private boolean hasDetail(JSONObject json) {
		return json.has("hasdetail") ? json.getBoolean("hasdetail") : false;
	}

	/**
	 * Lists the permission keys whose type flag exists and equals value. A permission lacking the
	 * flag is left out, whereas getMCRoleData treats a missing flag as true. Every non-meta key
	 * must hold a JSON object, or getJSONObject throws.
	 */
	private List<String> getRole(JSONObject json, String type, boolean value) {
		List<String> role = getAllOK();
		for (final Iterator key = json.keys(); key.hasNext();) {
			String roleName = (String)key.next();
			if (roleName.equals("id") || roleName.equals("name") || roleName.equals("description")
				|| roleName.equals("inherit") || roleName.equals("override"))
				continue;
			JSONObject roleObject = json.getJSONObject(roleName);
			if (roleObject.has(type) && roleObject.getBoolean(type) == value) {
				role.add(roleName);
			}
		}
		return role;
	}
}
