/*
 * Keeps one process-wide set of connection managers: a system manager over a fixed directory, and
 * per-user managers over each user's "_connections" home directory, keyed by canonical name.
 * Construction registers the object as the single instance and installs the system manager as
 * ConnectionManager's instance; a second construction throws IllegalStateException. init must run
 * before any user lookup. getConnectionManager picks the user's manager, else the workgroup
 * repository master's, else the system one, and user managers share the system connection pool.
 */
package com.pelvonia.asteria.connection;

import com.pelvonia.asteria.repository.RepositoryUtil;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.aac.client.AACException;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class GeneralConnectionManager {

	/**
	 * Set once by the constructor. Before that, getInstance fails its assertion, or returns null
	 * when assertions are disabled.
	 */
	private static GeneralConnectionManager	_instance = null;
	public static synchronized GeneralConnectionManager getInstance() {
		assert _instance != null;
		return _instance;
	}

	private ConnectionManager	_system;
	private ConnectionFactory	_factory;

	/**
	 * Maps a user's canonical name to an Info holding that user's manager and check time.
	 */
	private Map _map = new HashMap();
	/**
	 * Pool settings recorded by init and passed on to the system manager.
	 */
	private int _poolLifeTime = 7200;
	private int _poolSize = 0;
	private int _poolObserve = 0;

	public GeneralConnectionManager() {
		this(ConnectionManager.getDefaultConnectionFactory());
	}
	public GeneralConnectionManager(ConnectionFactory factory) {
		this(factory, new File(ConnectionManager.DIR_NAME));
	}
	public GeneralConnectionManager(ConnectionFactory factory, File dir) {
		// The check and the assignment share the class lock, so two concurrent constructions
		// cannot both register.
		synchronized (GeneralConnectionManager.class) {
			if (_instance != null) {
				throw new IllegalStateException();
			}
			_instance = this;
		}

		this._factory = factory;
		this._system = new ConnectionManager(dir, factory);
		ConnectionManager.setInstance(this._system);
	}

	/**
	 * プールの設定を保持し、システムディレクトリ用のConnectionManagerを初期化します。
	 * @param poolLifeTime プールの生存時間
	 * @param poolSize プールのサイズ
	 * @param poolObserve プールの監視設定
	 * @throws IllegalStateException すでにユーザ用のマネージャが登録されている場合
	 */
	public synchronized void init(int poolLifeTime, int poolSize, int poolObserve) {
		// Lookups add map entries, so init is refused once any user has been looked up, unless
		// clearAAC has emptied the map.
		if (this._map.size() != 0) {
			throw new IllegalStateException();
		}
		this._poolLifeTime = poolLifeTime;
		this._poolSize = poolSize;
		this._poolObserve = poolObserve;
		this._system.init(this._poolLifeTime, this._poolSize, this._poolObserve);
	}

	/**
	 * Connectionを最大で何回使いまわしするかを設定します.
	 * @param value 最大Connection使いまわし回数
	 */
	public void setReuseCount(int value) {
		this._system.setReuseCount(value);
	}
	/**
	 * Connectionを最大で何回使いまわしするかを取得します.
	 * @return 最大Connection使いまわし回数
	 */
	public int getReuseCount() {
		return this._system.getReuseCount();
	}
	/**
	 * システムディレクトリ用のConnectionManagerを返します．
	 * @return システムディレクトリ用のConnectionManager
	 */
	public ConnectionManager getSystemConnectionManager() {
		return this._system;
	}
	/**
	 * このGeneralConnectionManagerが利用しているファクトリクラスを返します．
	 * @return ファクトリクラス
	 */
	public ConnectionFactory getConnectionFactory() {
		return this._factory;
	}

	public synchronized ConnectionManager getConnectionManager(User user) {
		return this.getConnectionManager(user, false);
	}
	public synchronized ConnectionManager getConnectionManager(User user, boolean bCreate) {
		String key = user.getCanonicalName();
		Info info = (Info) _map.get(key);
		// An Info entry is kept even when the lookup ends at the master or system manager.
		if (info == null) {
			info = new Info();
			_map.put(key, info);
		}
		//個人のマネージャがあり、1つ以上定義ファイルを持っているなら、それを利用
		if (info.manager != null && info.manager.getDefinitionFileCount() > 0) {
			return info.manager;
		}

		long t = System.currentTimeMillis();
		//定義ファイルの有無チェックは断続的に実行する
		if (bCreate || t - info.lastChecked > 5000) {
			File dir = new File(user.getHomeDirectory(), "_connections");
			// With bCreate, a missing directory is created one level deep; if creation fails, the
			// lookup falls through to the master and then the system manager.
			if (bCreate && !dir.exists()) {
				dir.mkdir();
			}
			if (dir.exists()) {
				assert dir.isDirectory();
				//なければインスタンスを作る
				info.manager = new UserConnectionManager(this, user, dir);
				info.manager.setConnectionPool(this._system.getConnectionPool());
				return info.manager;
			}
		}

		//マスタのマネージャを試す
		try {
			// The fallback recurses with the same bCreate flag. An AACException is ignored, and
			// the lookup falls through to the system manager.
			User m = RepositoryUtil.getWorkgroupRepositoryMaster(user);
			if (m != null) {
				return this.getConnectionManager(m, bCreate);
			}
		} catch (AACException ex) {
			//NOP
		}
		return this._system;
	}

	/**
	 * システムディレクトリ用のDBプールをクリアします.<br>
	 * 個人DBプールは次回利用時に再利用するかクローズするか選択できるようにチェックしますので、ここでは変化しません.<br>
	 */
	public synchronized void clearPool() {
		this._system.clearPool();

		//他のディレクトリのプールは、ディレクティブの削除を掛けるが、このクラスでは何もしないので
		//ここでタイムスタンプだけ更新してあげる
		for (Iterator it = _map.values().iterator(); it.hasNext(); ) {
			Info info = (Info) it.next();
			if (info.manager != null) {
				info.manager.incTimestamp();
			}
		}
	}

	/**
	 * システムディレクトリ用のDBプールの中身をダンプします.
	 * 個人DBプールは次回利用時に選択できるようにチェックしますので、ここでは変化しません.<br>
	 * ダンプ中に追加、クローズ、削除、更新が発生する可能性があります.<br>
	 * @return プールされているDBプールのリスト
	 */
	public synchronized ConnectionPool.PoolItem[] dumpPool(boolean bAll) {
		return this._system.dumpPool(bAll);
	}

	/**
	 * すべてのプールをクリアし、すべてのAACテーブルをクリアします。
	 */
	public synchronized void clearAAC() {
		// Dropping the map discards every user manager, so the next lookup rebuilds them from
		// their directories.
		this._map.clear();
		this.clearPool();
	}

	/**
	 * すべてのプールをクリアします。
	 */
	public synchronized void term() {
		// Only the system manager's term is called here.
		this._system.term();
	}

	private static class Info {
		public long lastChecked = 0;
		public ConnectionManager manager = null;
	}
}
