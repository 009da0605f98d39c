/*
 * Keeps two comma-separated alias lists as attributes of the AAC root group "/", one attribute per
 * AliasKey. Each public method first fetches the root group with the caller's AAC user, then reads
 * the attribute value and splits it into a list. To change a list, it edits the list in memory and
 * writes the whole joined string back with setGroupAttribute. AAC client errors are turned into
 * RestException codes 5101 and 5102.
 */
package com.pelvonia.asteria.mc.webapi.security;

import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import com.pelvonia.asteria.mc.webapi.user.McUser;
import com.pelvonia.asteria.security.aac.AACRestClient;
import com.pelvonia.asteria.security.aac.Group;
import com.pelvonia.asteria.communication.client.AsteriaClientCommunicationException;
import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * 
 * 두 개의 alias를 /(기준)에 저장
 * 
 * 
 */
public class AliasUtil {

	/**
	 * Each constant's toString gives the attribute name that is read from and written to the root
	 * group, so changing a key string moves the lookup to another attribute.
	 */
	public static enum AliasKey {

		SERVER("server_aliases"), CLIENT("client_aliases");

		private String _key;

		private AliasKey(String key) {
			_key = key;
		}

		@Override
		public String toString() {
			return _key;
		}
	}

	private AliasUtil() {
	}

	/**
	 * Reads the root group "/" and then merges the alias in. Communication errors become 5101 and
	 * other client errors become 5102.
	 */
	public static void addAliasToAAC(AACRestClient client, McUser user, AliasKey key, String alias)
			throws RestException {
		try {
			Group rootDomain = client.getGroup(user.getAacUser(), "/");
			addAliasToAAC(client, user, key, alias, rootDomain);
		} catch (AsteriaClientCommunicationException e) {
			throw new RestException(5101, e);
		} catch (AsteriaClientException e) {
			throw new RestException(5102, e);
		}
	}

	/**
	 * Read-modify-write on a fresh copy of the root group. When the alias is absent, nothing is
	 * written. List.remove drops the first equal entry only.
	 */
	public static void removeAliasFromAAC(AACRestClient client, McUser user, AliasKey key, String alias)
			throws RestException {
		try {
			Group rootDomain = client.getGroup(user.getAacUser(), "/");
			List<String> aliasList = getAliasesFromAAC(client, user, key, rootDomain);
			if (aliasList.contains(alias)) {
				aliasList.remove(alias);
				setAliasToAAC(client, user, key, aliasList);
			}
		} catch (AsteriaClientCommunicationException e) {
			throw new RestException(5101, e);
		} catch (AsteriaClientException e) {
			throw new RestException(5102, e);
		}
	}

	/**
	 * Reads the root group again on every call, so the result shows the current attribute value
	 * and not a cached one.
	 */
	public static List<String> getAliasesFromAAC(AACRestClient client, McUser user, AliasKey key)
			throws RestException {
		try {
			Group rootDomain = client.getGroup(user.getAacUser(), "/");
			return getAliasesFromAAC(client, user, key, rootDomain);
		} catch (AsteriaClientCommunicationException e) {
			throw new RestException(5101, e);
		} catch (AsteriaClientException e) {
			throw new RestException(5102, e);
		}
	}

	/**
	 * Joins the aliases with commas and trims the trailing separator; for example ["api","web"]
	 * builds "api,web," and is stored as "api,web". An empty collection stores an empty string,
	 * which later reads back as an empty list.
	 */
	private static void setAliasToAAC(AACRestClient client, McUser user, AliasKey key, Collection<String> aliases)
			throws RestException {
		try {
			StringBuilder buf = new StringBuilder();
			for (String tmp : aliases)
				buf.append(tmp).append(',');
			if (buf.length() > 0)
				buf.setLength(buf.length() - 1);
			client.setGroupAttribute(user.getAacUser(), "/", key.toString(), buf.toString());
		} catch (AsteriaClientCommunicationException e) {
			throw new RestException(5101, e);
		} catch (AsteriaClientException e) {
			throw new RestException(5102, e);
		}
	}

	private static void addAliasToAAC(AACRestClient client, McUser user, AliasKey key, String alias, Group rootDomain)
			throws RestException {
		// A TreeSet sorts the aliases and drops duplicates. For example, stored "web,api" plus a
		// new "app" is written back as "api,app,web", and adding an alias already present rewrites
		// the same value.
		Set<String> aliasSet = new TreeSet<>();
		aliasSet.add(alias);

		String value = (String) rootDomain.getAttribute(key.toString());
		if (!StringUtil.isEmpty(value)) {
			for (String tmp : value.split(",")) {
				aliasSet.add(tmp);
			}
		}
		setAliasToAAC(client, user, key, aliasSet);
	}

	/**
	 * Arrays.asList is fixed-size, so it is copied into a LinkedList; removeAliasFromAAC needs to
	 * remove from the returned list. An empty or missing value yields a new empty ArrayList.
	 */
	private static List<String> getAliasesFromAAC(AACRestClient client, McUser user, AliasKey key, Group rootDomain) {
		String value = (String) rootDomain.getAttribute(key.toString());
		return !StringUtil.isEmpty(value) ? new LinkedList<String>(Arrays.asList(value.split(",")))
				: new ArrayList<String>();
	}
}
