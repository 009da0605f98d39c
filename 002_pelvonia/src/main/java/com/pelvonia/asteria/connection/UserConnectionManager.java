/*
 * Per-user connection manager that puts a user's own entries over a parent manager. The parent is
 * the manager of the user's workgroup repository master, resolved anew on each use. When there is
 * no master or the lookup fails, the system manager is the parent. Lookups and lists prefer the
 * user's own entries, and connections are taken from and returned to the manager that owns their
 * entry.
 */
package com.pelvonia.asteria.connection;

import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;
import com.pelvonia.asteria.repository.RepositoryUtil;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.aac.client.AACException;

import java.io.File;
import java.util.ArrayList;

class UserConnectionManager extends ConnectionManager {
	public UserConnectionManager(GeneralConnectionManager owner, User user, File dir) throws ResourceNotFoundException {
		super(dir, owner.getConnectionFactory());
		_user = user;
		_owner = owner;
	}
	
	@Override
	public void init() throws ResourceNotFoundException {
		super.initializeConnections(_mutex);
	}
	
	@Override
	public void init(int poolLifeTime, int poolSize, int poolObserve) throws ResourceNotFoundException {
		// The pool arguments are dropped and init() runs as usual.
		init();
	}
	
	public User getUser() {
		return _user;
	}
	
	private ConnectionManager getParentManager() {
		try {
			// The two exception types are logged under different codes with the user's canonical
			// name, then fall through to the system manager, the same as a null master.
			User user = RepositoryUtil.getWorkgroupRepositoryMaster(_user);
			if (user != null) {
				return _owner.getConnectionManager(user);
			}
		} catch (ResourceNotFoundException e) {
			getLogger().error(2103, _user.getCanonicalName(), e);
		} catch (AACException e) {
			getLogger().error(2102, _user.getCanonicalName(), e);
		}
		return _owner.getSystemConnectionManager();
	}
	
	@Override
	public ConnectionEntry getEntry(String type, String name) {
		synchronized(getMutex()) {
			ConnectionEntry ret = super.getEntry(type, name);
			if (ret != null)
				return ret;
			return getParentManager().getEntry(type, name);
		}
	}
	
	@Override
	protected Connection getConnection(ConnectionEntry entry) throws ConnectionException {
		// The owner test compares identity: an entry from the parent is served by the parent's
		// pool, and putConnection uses the same test so the connection goes back where it came
		// from.
		if (entry.getOwner() == this)
			return super.getConnection(entry);
		return getParentManager().getConnection(entry);
	}
	
	@Override
	public void putConnection(Connection con) {
		synchronized(getMutex()) {
			if (con.getEntry().getOwner() == this)
				super.putConnection(con);
			else
				getParentManager().putConnection(con);
		}
	}
	
	@Override
	public ConnectionEntry[] getConnectionList(String type) {
		synchronized(getMutex()) {
			ConnectionEntry[] ownEntries = super.getConnectionList(type);
			ConnectionEntry[] parentEntries = getParentManager().getConnectionList(type);
			// Own entries come first, then parent entries whose name is not among them; for
			// example, own [A, B] and parent [B, C] give [A, B, C], with B taken from own.
			if (ownEntries.length == 0)
				return parentEntries;
			if (parentEntries.length == 0)
				return ownEntries;
			
			ArrayList<ConnectionEntry> list = new ArrayList<ConnectionEntry>(ownEntries.length + parentEntries.length);
			for (int i = 0; i < ownEntries.length; ++i) {
				list.add(ownEntries[i]);
			}
			for (int i = 0; i < parentEntries.length; ++i) {
				boolean bAdd = true;
				for (int j = 0; j < ownEntries.length; ++j) {
					if (parentEntries[i].getName().equals(ownEntries[j].getName())) {
						bAdd = false;
						break;
					}
				}
				if (bAdd)
					list.add(parentEntries[i]);
			}
			ConnectionEntry[] result = new ConnectionEntry[list.size()];
			return list.toArray(result);
		}
	}
	
	private GeneralConnectionManager _owner = null;
	private User _user;
	private final Object _mutex = new Object();
}
