/*
 * Wraps the REST-based user lookups in a cache so that repeated lookups of the same group and user
 * are served locally. Each lookup builds a group/user key. If a cached User exists, it is returned
 * after a local password or role check; otherwise the superclass is called and its result is
 * stored. The two-argument overloads split a combined name into group and user and delegate to the
 * three-argument ones. Lookups are synchronized, so cache reads and fills on one client do not
 * interleave.
 */
package com.pelvonia.asteria.security.aac;

import com.pelvonia.asteria.communication.client.AsteriaClientCommunicationException;
import com.pelvonia.asteria.communication.client.AsteriaClientException;

public class AACClient extends AACRestClient
{
	/**
	 * Cache lifetime used by the constructors that take none: 15 * 60 = 900, in the unit Cache
	 * takes.
	 */
	public static final long DEFAULTLIFETIME = 15L * 60L;
	private Cache _cache;
	
	public AACClient() throws IllegalStateException {
		_cache = new Cache(DEFAULTLIFETIME);
	}
	public AACClient(final long lifetime) {
		_cache = new Cache(lifetime);
	}
	public AACClient(final String url) {
		super(url);
		_cache = new Cache(DEFAULTLIFETIME);
	}
	public AACClient(final String url, long lifetime) {
		super(url);
		_cache = new Cache(lifetime);
	}
	public AACClient(final String url, final String username, final String password) {
		super(url, username, password);
		_cache = new Cache(DEFAULTLIFETIME);
	}
	/**
	 * Stops the cache and drops it; any later call on this client dereferences a null cache and
	 * throws NullPointerException.
	 */
	public void terminate() {
		_cache.terminate();
		_cache = null;
	}
	public void clear() {
		_cache.clear();
	}
	
	@Override
	public synchronized User getUser(
			final String groupname,final String username, final Password password)
					throws IllegalArgumentException, InvalidPasswordException, AsteriaClientCommunicationException, AsteriaClientException {
		
		if(groupname == null || username == null || password == null) {
			throw new IllegalArgumentException();
		}
		
		final String key = createUsernameKey(groupname, username);
		User user = (User)_cache.get(key);
		if(user == null) {
			user = super.getUser(groupname, username, password);
			_cache.put(key, user);
			
			return user;
		}
		// On a cache hit the server is not asked again, so the caller's password is compared here
		// with the one stored in the cached User.
		if(!user.getPassword().equals(password)) {
			throw new InvalidPasswordException();
		}
		
		return user;
	}
	@Override
	public synchronized User getUser(final String username, final Password password)
					throws IllegalArgumentException, InvalidPasswordException, AsteriaClientCommunicationException, AsteriaClientException {
		if(username == null) {
			throw new IllegalArgumentException();
		}
		
		final Pair p = AACService.splitUsername(username);
		return getUser((String)p.first, (String)p.second, password);
	}
	@Override
	public synchronized User getUser(final User master, final String groupname, final String username)
					throws IllegalArgumentException, RoleException, AsteriaClientCommunicationException, AsteriaClientException {
		if(master == null || groupname == null || username == null) {
			throw new IllegalArgumentException();
		}
		
		final String key = createUsernameKey(groupname, username);
		User user = (User)_cache.get(key);
		if(user == null) {
			user = super.getUser(master, groupname, username);
			_cache.put(key, user);
			
			return user;
		}
		// A master looking up itself gets the user back without a role check. For other masters,
		// the role check here runs only on cache hits.
		if(master.getName().equals(username) &&
		   master.getGroup().getCanonicalName().equals(groupname)) {
			return user;
		}
		
		final String validGroupname = Group.getValidName(groupname);
		final String groupRole = AACService.getRoleString(validGroupname, "getUser");
		if(!master.hasRole(groupRole)) {
			throw new RoleException(master.getName(), groupRole);
		}
		
		return user;
	}
	@Override
	public synchronized User getUser(final User master, final String username)
					throws IllegalArgumentException, RoleException, AsteriaClientCommunicationException, AsteriaClientException {
		if(username == null) {
			throw new IllegalArgumentException();
		}
		
		final Pair p = AACService.splitUsername(username);
		return getUser(master, (String)p.first, (String)p.second);
	}
	
	/**
	 * Builds the cache key as group, slash, user; for example, "staff" and "bob" give "staff/bob".
	 * The builder is sized to fit exactly.
	 */
	private static String createUsernameKey(final String groupname, final String username) {
		return new StringBuilder(groupname.length() + username.length() + 1)
						.append(groupname)
						.append('/')
						.append(username)
						.toString();
	}
}
