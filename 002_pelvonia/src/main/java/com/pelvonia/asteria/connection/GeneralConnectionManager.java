/*
 * Holds the single process-wide manager that hands each user a connection manager. It returns the
 * user's own manager when a connection directory exists in the home directory, otherwise the
 * workgroup master's, otherwise the shared system manager. The constructor registers the instance
 * and builds the system and log managers, and init passes pool settings down before any user is
 * looked up. User managers are cached per canonical user name and share the system connection
 * pool. clearPool and clearAAC invalidate pooled connections for the system manager and for every
 * cached user manager.
 */
package com.pelvonia.asteria.connection;

import com.pelvonia.asteria.flowengine2.log.LogConnectionManager;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;
import com.pelvonia.asteria.repository.RepositoryUtil;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.aac.client.AACException;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * システムコネクション管理とユーザコネクション管理のためのユーティリティ
 */
public class GeneralConnectionManager {
	
	/**
	 * Set by the first constructor call; getInstance returns null until then.
	 */
	private static GeneralConnectionManager _instance = null;
	public static final String USER_CONNECTION_DIR = "_connections";

    private SystemConnectionManager _systemConnectionManager;
    private LogConnectionManager _logConectionManager;
    private ConnectionFactory _factory;
	
	public static synchronized GeneralConnectionManager getInstance() {
		return _instance;
	}
	//----------------------------------------------------------------
	// ユーザ名からコネクションマネージャーを取得するためのマップ
	//----------------------------------------------------------------
	private Map<String, Info> _map = new HashMap<String, Info>();
	/**
	 * Default pool lifetime of 2 * 60 * 60 = 7200 seconds, replaced by init.
	 */
	private int _poolLifeTime = 2 * 60 * 60; //sec
	private int _poolSize = 0; //個数。
	private int _poolObserve = 0;
	
	/**
	 * コンストラクタ
	 * デフォルトのConnectionFactoryを使用する。
	 */
	public GeneralConnectionManager() throws ResourceNotFoundException {
		this(ConnectionManager.getDefaultConnectionFactory());
	}
	
	public GeneralConnectionManager(ConnectionFactory factory) throws ResourceNotFoundException {
		this(factory, null);
	}
	
	public GeneralConnectionManager(ConnectionFactory factory, File dir) throws ResourceNotFoundException {
		// A second construction throws IllegalStateException, so at most one instance can be
		// created.
		synchronized(GeneralConnectionManager.class) {
			if (_instance != null) {
				throw new IllegalStateException();
			}
			_instance = this;
		}
		_factory = factory;
		_systemConnectionManager = new SystemConnectionManager(dir, factory);
		_logConectionManager = new LogConnectionManager(factory);
	}
	public synchronized void init(int poolLifeTime, int poolSize, int poolObserve) throws ResourceNotFoundException {
		// init is refused once any user entry has been cached in the map.
		if (_map.size() != 0) {
			throw new IllegalStateException();
		}
		_poolLifeTime = poolLifeTime;
		_poolSize = poolSize;
		_poolObserve = poolObserve;
		_systemConnectionManager.init(_poolLifeTime, _poolSize, _poolObserve);
		_logConectionManager.init();
	}
	
	public void setReuseCount(int value) {
		_systemConnectionManager.setReuseCount(value);
	}
	
	public int getReuseCount() {
		return _systemConnectionManager.getReuseCount();
	}
	
	
	public SystemConnectionManager getSystemConnectionManager() {
		return _systemConnectionManager;
	}
	
	public LogConnectionManager getLogConnectionManager() {
		return _logConectionManager;
	}
	
	public ConnectionFactory getConnectionFactory() {
		return _factory;
	}
	
	/**
	 * Same as getConnectionManager(user, false).
	 */
	public synchronized ConnectionManager getConnectionManager(User user) throws ResourceNotFoundException {
		return getConnectionManager(user, false);
	}

	/**
	 * Returns the user's connection manager, or the workgroup master's one,
	 * or the system connection manager.
	 */
	public synchronized ConnectionManager getConnectionManager(User user, boolean bCreate) throws ResourceNotFoundException {
		String key = user.getCanonicalName();
		//
		Info info = _map.get(key);
		if (info == null) {
			info = new Info();
			_map.put(key, info);
		}
		// A cached manager with no definition files is treated like a missing one and rebuilt.
		// Without bCreate the directory is re-examined only when more than 5000 ms have passed
		// since lastChecked; for example, lastChecked 10000 and now 14000 skip straight to the
		// master lookup.
		if (info.manager == null|| info.manager.getDefinitionFileCount() <= 0 ) {
			long now = System.currentTimeMillis();
			//5秒以上チェックしてなかったら再度チェックする。
			if (bCreate || (now - info.lastChecked) > (5 * 1000)) {
				File dir = new File(user.getHomeDirectory(), USER_CONNECTION_DIR);
				// Only bCreate makes the connections directory; otherwise a user without it falls
				// through to the master or system manager.
				if (bCreate) {
					if (!dir.exists()) {
						dir.mkdir();
					}
				}
				if (dir.exists()) {
					assert dir.isDirectory();
					//ここはスレッド安全のため手順を守る。
					ConnectionManager manager = new UserConnectionManager(this, user, dir);
					info.manager = manager; //まずこっちを入れる。
					info.manager.init();
					// User managers draw on the system manager's pool rather than one of their
					// own.
					info.manager.setConnectionPool(_systemConnectionManager.getConnectionPool());
					// info.lastChecked は触るべきではない
					return info.manager;
				}
			}
		} else {
			return info.manager;
		}
		try {
			// Falls back to the workgroup master, recursing with the same bCreate, so a master's
			// directory may be created; an AACException is ignored and the system manager is
			// returned.
			User master = RepositoryUtil.getWorkgroupRepositoryMaster(user);
			if(master != null)
				return getConnectionManager(master, bCreate);
		} catch (AACException e) {
		}
		//システムのものを返す
		return _systemConnectionManager;
	}

	public synchronized void clearPool() {
		_systemConnectionManager.clearPool();
		//ユーザ分も全部無効にする。
		Collection<Info> c = _map.values();
		for (Info info : c) {
			if (info.manager != null) {
				// Besides the system pool being cleared, each cached user manager gets
				// incTimestamp.
				info.manager.incTimestamp();
			}
		}
	}

	public synchronized ConnectionPool.PoolItem[] dumpPool(boolean bAll) {
		return _systemConnectionManager.dumpPool(bAll);
	}
	public synchronized void clearAAC() {
		// Dropping the map forces every user's manager to be rebuilt on its next lookup.
		_map.clear();
		//コネクションプールもリセットする。つまりclearPoolと同じ動作をする。
		clearPool();
	}

	public synchronized void term() {
		_systemConnectionManager.term();
	}

	private static class Info
	{
		public long lastChecked = 0;
		public ConnectionManager manager = null;
	}
}
