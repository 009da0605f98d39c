package com.pelvonia.asteria.gui.profile;

import com.pelvonia.asteria.gui.login.ServerInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * User settings of a desktop program: named values (String, String[] or any object written with
 * toString) and the list of known servers. UserProfileParser reads it and UserProfileSerializer
 * writes it. Values read back from a file are text, so the typed getters parse text too.
 */
public class UserProfile {
	/** A key set to null stays here, so merge carries the removal; the serializer skips it. */
	private Map<String, Object> _map = new TreeMap<String, Object>();
	private List<ServerInfo> _servers = null;

	public UserProfile() {
	}

	/**
	 * A profile holding every entry of the properties as a text value.
	 */
	public UserProfile(Properties props) {
		for (String key : props.stringPropertyNames()) {
			_map.put(key, props.getProperty(key));
		}
	}

	public void set(String key, Object value) {
		_map.put(key, value);
	}

	public void set(String key, boolean value) {
		_map.put(key, Boolean.valueOf(value));
	}

	public void set(String key, int value) {
		_map.put(key, Integer.valueOf(value));
	}

	public void set(String key, long value) {
		_map.put(key, Long.valueOf(value));
	}

	public Object get(String key) {
		return _map.get(key);
	}

	public boolean contains(String key) {
		return _map.get(key) != null;
	}

	public String getString(String key) {
		return getString(key, null);
	}

	public String getString(String key, String def) {
		Object o = _map.get(key);
		if (o == null)
			return def;
		if (o instanceof String[]) {
			String[] a = (String[])o;
			return a.length > 0 ? a[0] : def;
		}
		return o.toString();
	}

	public String[] getArray(String key) {
		return getArray(key, null);
	}

	public String[] getArray(String key, String[] def) {
		Object o = _map.get(key);
		if (o == null)
			return def;
		if (o instanceof String[])
			return (String[])o;
		return new String[] { o.toString() };
	}

	public boolean getBoolean(String key) {
		return getBoolean(key, false);
	}

	public boolean getBoolean(String key, boolean def) {
		Object o = _map.get(key);
		if (o == null)
			return def;
		if (o instanceof Boolean)
			return ((Boolean)o).booleanValue();
		String s = getString(key, null);
		if (s == null || s.length() == 0)
			return def;
		return Boolean.valueOf(s.trim()).booleanValue();
	}

	public int getInt(String key) {
		return getInt(key, 0);
	}

	public int getInt(String key, int def) {
		Object o = _map.get(key);
		if (o == null)
			return def;
		if (o instanceof Number)
			return ((Number)o).intValue();
		String s = getString(key, null);
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	public long getLong(String key, long def) {
		Object o = _map.get(key);
		if (o == null)
			return def;
		if (o instanceof Number)
			return ((Number)o).longValue();
		try {
			return Long.parseLong(getString(key, null).trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	public void remove(String key) {
		_map.remove(key);
	}

	public Set<Map.Entry<String, Object>> entrySet() {
		return _map.entrySet();
	}

	public ServerInfo[] getServers() {
		if (_servers == null)
			return null;
		return _servers.toArray(new ServerInfo[_servers.size()]);
	}

	public void setServers(ServerInfo[] servers) {
		if (servers == null) {
			_servers = null;
			return;
		}
		_servers = new ArrayList<ServerInfo>();
		for (int i = 0; i < servers.length; i++)
			_servers.add(servers[i]);
	}

	public void addServerInfo(ServerInfo info) {
		if (_servers == null)
			_servers = new ArrayList<ServerInfo>();
		_servers.add(info);
	}

	/**
	 * Takes over every value of the other profile, replacing values of the same key. Its server
	 * list replaces this one when it has one.
	 */
	public void merge(UserProfile other) {
		if (other == null)
			return;
		_map.putAll(other._map);
		if (other._servers != null)
			_servers = new ArrayList<ServerInfo>(other._servers);
	}
}
