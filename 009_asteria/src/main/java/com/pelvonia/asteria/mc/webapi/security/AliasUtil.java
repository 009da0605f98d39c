package com.pelvonia.asteria.mc.webapi.security;

import com.pelvonia.asteria.communication.client.AsteriaClientCommunicationException;
import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import com.pelvonia.asteria.mc.webapi.user.McUser;
import com.pelvonia.asteria.security.aac.AACRestClient;
import com.pelvonia.asteria.security.aac.Group;
import com.pelvonia.asteria.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The Class AliasUtil.
 */
public class AliasUtil
{
	/**
	 * Instantiates a new alias util.
	 */
	private AliasUtil()
	{
	}

	/**
	 * Adds the alias to aac.
	 *
	 * @param client
	 *            the client
	 * @param user
	 *            the user
	 * @param key
	 *            the key
	 * @param alias
	 *            the alias
	 * @throws RestException
	 *             the rest exception
	 */
	public static void addAliasToAAC(AACRestClient client, McUser user, AliasKey key, String alias) throws RestException
	{
		// The alias list lives in an attribute of the root group "/". Communication failures
		// become RestException 5101 and other client failures become 5102. The two other public
		// methods follow the same rule.
		try
		{
			Group rootDomain = client.getGroup(user.getAacUser(), "/");
			addAliasToAAC(client, user, key, alias, rootDomain);
		}
		catch (AsteriaClientCommunicationException e)
		{
			throw new RestException(5101, e);
		}
		catch (AsteriaClientException e)
		{
			throw new RestException(5102, e);
		}
	}

	/**
	 * Removes the alias from aac.
	 *
	 * @param client
	 *            the client
	 * @param user
	 *            the user
	 * @param key
	 *            the key
	 * @param alias
	 *            the alias
	 * @throws RestException
	 *             the rest exception
	 */
	public static void removeAliasFromAAC(AACRestClient client, McUser user, AliasKey key, String alias) throws RestException
	{
		try
		{
			Group rootDomain = client.getGroup(user.getAacUser(), "/");
			List<String> aliasList = getAliasesFromAAC(client, user, key, rootDomain);
			// When the alias is not in the list, nothing is written back, so removing an absent
			// alias makes no call to setGroupAttribute.
			if (aliasList.contains(alias))
			{
				aliasList.remove(alias);
				// Removing the last alias writes an empty string, not a missing attribute.
				setAliasToAAC(client, user, key, aliasList);
			}
		}
		catch (AsteriaClientCommunicationException e)
		{
			throw new RestException(5101, e);
		}
		catch (AsteriaClientException e)
		{
			throw new RestException(5102, e);
		}
	}

	/**
	 * Gets the aliases from aac.
	 *
	 * @param client
	 *            the client
	 * @param user
	 *            the user
	 * @param key
	 *            the key
	 * @return the aliases from aac
	 * @throws RestException
	 *             the rest exception
	 */
	public static List<String> getAliasesFromAAC(AACRestClient client, McUser user, AliasKey key) throws RestException
	{
		try
		{
			Group rootDomain = client.getGroup(user.getAacUser(), "/");
			return getAliasesFromAAC(client, user, key, rootDomain);
		}
		catch (AsteriaClientCommunicationException e)
		{
			throw new RestException(5101, e);
		}
		catch (AsteriaClientException e)
		{
			throw new RestException(5102, e);
		}
	}

	/**
	 * Sets the alias to aac.
	 *
	 * @param client
	 *            the client
	 * @param user
	 *            the user
	 * @param key
	 *            the key
	 * @param aliases
	 *            the aliases
	 * @throws RestException
	 *             the rest exception
	 */
	private static void setAliasToAAC(AACRestClient client, McUser user, AliasKey key, Collection<String> aliases) throws RestException
	{
		try
		{
			StringBuilder buf = new StringBuilder();
			for (String tmp : aliases)
			{
				buf.append(tmp).append(',');
			}
			// Drops the trailing comma: ["a", "b"] is stored as "a,b". An empty collection is
			// stored as "".
			if (buf.length() > 0)
			{
				buf.setLength(buf.length() - 1);
			}
			client.setGroupAttribute(user.getAacUser(), "/", key.toString(), buf.toString());
		}
		catch (AsteriaClientCommunicationException e)
		{
			throw new RestException(5101, e);
		}
		catch (AsteriaClientException e)
		{
			throw new RestException(5102, e);
		}
	}

	/**
	 * Adds the alias to aac.
	 *
	 * @param client
	 *            the client
	 * @param user
	 *            the user
	 * @param key
	 *            the key
	 * @param alias
	 *            the alias
	 * @param rootDomain
	 *            the root domain
	 * @throws RestException
	 *             the rest exception
	 */
	private static void addAliasToAAC(AACRestClient client, McUser user, AliasKey key, String alias, Group rootDomain) throws RestException
	{
		// The TreeSet drops duplicates and sorts, so the stored value is always sorted. For
		// example, existing "b,a" plus new "a" is written as "a,b". Adding an alias that is
		// already present writes the same value again.
		Set<String> aliasSet = new TreeSet<>();
		aliasSet.add(alias);
		String value = (String) rootDomain.getAttribute(key.toString());
		if (!StringUtil.isEmpty(value))
		{
			for (String tmp : value.split(","))
			{
				aliasSet.add(tmp);
			}
		}
		// Set attributes to group.
		setAliasToAAC(client, user, key, aliasSet);
	}

	/**
	 * Gets the aliases from aac.
	 *
	 * @param client
	 *            the client
	 * @param user
	 *            the user
	 * @param key
	 *            the key
	 * @param rootDomain
	 *            the root domain
	 * @return the aliases from aac
	 */
	private static List<String> getAliasesFromAAC(AACRestClient client, McUser user, AliasKey key, Group rootDomain)
	{
		// Aliases are split on ',', so an alias must not itself contain a comma.
		// removeAliasFromAAC removes from this result, which is why the Arrays.asList view is
		// copied.
		String value = (String) rootDomain.getAttribute(key.toString());
		// Comma separated attribute value as a modifiable list.
		return (!StringUtil.isEmpty(value)) ? new LinkedList<>(Arrays.asList(value.split(","))) : new ArrayList<String>();
	}

	/**
	 * The Enum AliasKey.
	 */
	public static enum AliasKey
	{

		/** The server. */
		SERVER("server_aliases"),
		/** The client. */
		CLIENT("client_aliases");

		/** The key. */
		private String _key;

		/**
		 * Instantiates a new alias key.
		 *
		 * @param key
		 *            the key
		 */
		private AliasKey(String key)
		{
			_key = key;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString()
		{
			// This string is the attribute name in AAC. Changing it would leave aliases stored
			// under the old name unread.
			return _key;
		}
	}
}
