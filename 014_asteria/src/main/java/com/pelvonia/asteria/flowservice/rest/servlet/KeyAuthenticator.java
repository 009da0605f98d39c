/*
 * Issues and tracks keys under string names. login returns a key for a user, entries can be found
 * by name or by key, and isValid checks a value or a key. BaseFlowServiceModel uses getUser to
 * attach a user to a new session.
 */
package com.pelvonia.asteria.flowservice.rest.servlet;

import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.aac.client.AACException;

import java.util.Iterator;
import java.util.Map;

public interface KeyAuthenticator {
	public int getId();
	public void init();
	public void destroy();
	public int validate();

	public boolean isValid(String value);
	public boolean isValid(Key value);

	public Iterator<Map.Entry<String, Key>> entries();
	public void clearEntries();
	public Map.Entry<String, Key> findEntry(String key);
	public Map.Entry<String, Key> findEntry(Key key);
	public Map.Entry<String, Key> getEntry(String key);
	public boolean removeEntry(String key);
	public void putEntry(String key, Key table);
	public Key getKey(String key);

	public String keyString();
	public Key newKey();

	public Key login(ContentsContext context, String userName, String password);
	public Key login(ContentsContext context, String userName, String password, int timeout);
	public User authenticate(String userName, String password);

	public User getUser(String userName) throws AACException;
}
