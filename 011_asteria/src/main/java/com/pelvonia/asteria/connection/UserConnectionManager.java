/*
 * Manages the connections defined for one user and falls back to a parent manager for anything not
 * defined locally. The parent is looked up again on every call. It is the manager of the user's
 * workgroup repository master, or the system manager when there is no master or the lookup fails.
 * Entry lookups, connection routing and listing all consult the local definitions first.
 */
package com.pelvonia.asteria.connection;

import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;
import com.pelvonia.asteria.repository.RepositoryUtil;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.aac.client.AACException;

import java.io.File;
import java.util.ArrayList;

/**
 * Userごとのコネクション管理クラス。
 */
class UserConnectionManager extends ConnectionManager {

	private GeneralConnectionManager _owner = null;
	private User _user;

	
	/**
	 * コンストラクタ
	 * @param owner 親のコネクション管理
	 * @param user ユーザ
	 * @param dir ディレクトリ（リポジトリパスがある場合）
	 */
	public UserConnectionManager(GeneralConnectionManager owner, User user, File dir) throws ResourceNotFoundException {
		super(dir, owner.getConnectionFactory());
		_user = user;
		_owner = owner;
	}

	private final Object _mutex = new Object();

	@Override
	public void init() throws ResourceNotFoundException {
		// Initializes the connections using this instance's own mutex.
		super.initializeConnections(_mutex);
	}

	@Override
	public void init(int poolLifeTime, int poolSize, int poolObserve) throws ResourceNotFoundException {
		// The pool parameters are ignored; a user manager initializes exactly as init() does.
		init();
	}


	/**
	 * ユーザを返す。
	 * @return ユーザ
	 */
	public User getUser() {
		return _user;
	}

	/**
	 * Lookup errors are logged with the user's canonical name and not propagated; the system
	 * manager is returned instead.
	 */
	private ConnectionManager getParentManager() {		
		try {
			User user = RepositoryUtil.getWorkgroupRepositoryMaster(_user);
			if( user != null ) return _owner.getConnectionManager(user);
			
		} catch (ResourceNotFoundException e) {
			getLogger().error( 2103, _user.getCanonicalName(), e);
		} catch (AACException e) {
			getLogger().error( 2102, _user.getCanonicalName(), e);
		}

		// リポジトリマスタなし時は、システムのコネクション管理を返す
		return _owner.getSystemConnectionManager();
	}

	/**
	 * コネクションエントリを取得する。（親の定義も対象）
	 * @param type コネクションタイプ
	 * @param name コネクション名
	 * @return コネクションエントリ。無ければnullを返す。
	 */
	synchronized 
	public ConnectionEntry getEntry(String type, String name) {
		ConnectionEntry ret = super.getEntry(type, name);
		if(ret != null ) return ret;
		
		return getParentManager().getEntry(type, name);
	}

	/**
	 * コネクションを取得する。<br>
	 * （未設定の場合プールから取得する）
	 * 親の定義のコネクションも対象。
	 * @param entry コネクションエントリ
	 * @return コネクション
	 * @throws ConnectionException
	 */
	protected Connection getConnection(ConnectionEntry entry) throws ConnectionException {
		// Connections are taken from and returned to the manager that owns the entry, so a
		// parent's pool is never mixed with this one.
		if( entry.getOwner() == this) {
			return super.getConnection(entry);
		} else {
			return getParentManager().getConnection(entry);
		}
	}

	/**
	 * コネクションを管理下に戻す。
	 * 親の定義のコネクションも対象。
	 * @param con コネクション
	 */
	synchronized 
	public void putConnection(Connection con) {
		if( con.getEntry().getOwner() == this ) {
			super.putConnection(con);
		} else {
			getParentManager().putConnection(con);
		}	
	}

	/* (非 Javadoc)
	 * @see com.pelvonia.asteria.connection.ConnectionManager#getConnectionList(java.lang.String)
	 */
	synchronized
	public ConnectionEntry[] getConnectionList(String type) {
		ConnectionEntry[] ret1 = super.getConnectionList(type);
		ConnectionEntry[] ret2 = getParentManager().getConnectionList(type);

		// Example: local [A, B] and parent [B, C] give [A, B, C], where B is the local entry;
		// local entries come first, in their own order.
		if(ret1.length == 0) return ret2;
		if(ret2.length == 0) return ret1;
		
		ArrayList list = new ArrayList(ret1.length + ret2.length);
		
		for( int i=0; i<ret1.length; i++ ) {
			list.add(ret1[i]);
		}
		// 同名のエントリは自身の定義を優先する
		for( int i=0; i<ret2.length; i++ ) {
			boolean bAdd = true;
			
			for( int j=0; j<ret1.length; j++ ) {				
				// Names are compared exactly and only against local entries, so duplicates within
				// the parent list itself are all kept.
				if(ret2[i].getName().equals(ret1[j].getName())) {
					bAdd = false;					
					break;
				}
			}
			
			if( bAdd ) {
				list.add(ret2[i]);
			}
		}
		
		ConnectionEntry[] ret = new ConnectionEntry[ list.size() ];
		return (ConnectionEntry[])list.toArray(ret);		
	}


}
