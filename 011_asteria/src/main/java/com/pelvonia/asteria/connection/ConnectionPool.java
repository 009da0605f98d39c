/*
 * Wraps a HashPool keyed by ConnectionEntry to hold idle connections, closing each connection the
 * HashPool releases or rejects through its onRelease and onOverflow callbacks. ConnectionManager
 * takes connections with getConnection, returns them with putConnection and reads the reuse count
 * to decide whether a connection may go back. dump and dumpAll build PoolItem snapshots of the
 * pool for display.
 */
package com.pelvonia.asteria.connection;

import com.pelvonia.asteria.connection.resource.ConnectionInfo;
import com.pelvonia.asteria.log.ILogger;
import com.pelvonia.asteria.log.NullLogger;
import com.pelvonia.asteria.util.cache.HashPool;
import com.pelvonia.ipex.util.Pair;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * コネクションプール
 */
public class ConnectionPool implements ConnectionInfo {
    private ILogger log = NullLogger.getInstance();
    private HashPool _pool = null;
    /**
     * Default 100; ConnectionManager closes a connection instead of pooling it once its use count
     * reaches this value.
     */
    private int _reuseCount = 100;

    /**
     * A read-only snapshot of one pool key or one pooled connection; the short constructor leaves
     * owner, last-used time and use count unset.
     */
    public static class PoolItem {
        private String name = null;
        private String type = null;
        private String owner = null;

        private Date lastUsed = null;
        private int useCount = 0;

        public PoolItem(ConnectionEntry entry) {
            name = entry.getName();
            type = entry.getConnectionType();
        }

        public PoolItem(ConnectionEntry entry, Date lastUsed, int useCount) {
            name = entry.getName();
            type = entry.getConnectionType();
            // The owner is filled only for entries that belong to a UserConnectionManager, with
            // that user's canonical name; otherwise it stays null.
            if(entry.getOwner() instanceof UserConnectionManager) {
                owner = ((UserConnectionManager)entry.getOwner()).getUser().getCanonicalName();
            }
            this.lastUsed = lastUsed;
            this.useCount = useCount;
        }

        public String getName() { return name; }
        public String getType() { return type; }
        public String getOwner() { return owner; }

        public Date getLastUsed() { return lastUsed; }
        public int getUseCount() { return useCount; }
    }

    public ConnectionPool() {
        // Defaults: lifetime 1800 and size 20.
        this(1800, 20);
    }

    public ConnectionPool(int lifetime) {
        this(lifetime, 20);
    }

    public ConnectionPool(int lifetime, int size) {
        // Lifetime and size go straight to HashPool, which decides when to release or overflow;
        // both callbacks close the connection, but only a release is logged at info level.
        _pool = new HashPool(lifetime, size) {
            protected void onRelease(Object value) {
                Connection con = (Connection)value;
                try {
                    con.close();
                } catch(ConnectionException e) {
                    // これ以上のエラーが発生しても処理の進めようがないため
                    // 無視する。
                    log.warn(1001, e.getMessage());
                    log.debug(e.getMessage(), e);
                }
                ConnectionEntry entry = con.getEntry();
                Object[] args = {entry.getConnectionType(), entry.getName()};
                log.info(201, args);
            }
            protected void onOverflow(Object value) {
                Connection con = (Connection)value;
                try {
                    con.close();
                } catch(ConnectionException e) {
                    // ログを出力して無視する。
                    log.warn(1001, e.getMessage());
                    log.debug(e.getMessage(), e);
                }
            }
        };
    }

    /**
     * ログ出力用のロガーを設定する。
     */
    public void setLogger(ILogger log) {
        this.log = log;
    }

    /**
     * ログ出力用のロガーを返す。
     */
    public ILogger getLogger() {
        return log;
    }

    /**
     * Connection の再利用回数を設定する。
     * <p>
     * 設定回数以上連続して利用された Connection はプールに保存されない。
     * 
     * @param value 最大再利用回数
     */
    public void setReuseCount(int value) {
        _reuseCount = value;
    }

    /**
     * 再利用回数を得る。
     */
    public int getReuseCount() {
        return _reuseCount;
    }

    /**
     * ハッシュプールを空にする。
     * 
     * @see HashPool#clear() clear
     */
    public synchronized void clear() {
        // For each key, connections are taken with get and closed until get returns null; the
        // HashPool is then cleared of whatever remains.
        Iterator it = _pool.keySet().iterator();
        while(it.hasNext()) {
            ConnectionEntry key = (ConnectionEntry)it.next();
            Connection con = (Connection)_pool.get(key);
            while(con != null) {
                try {
                    con.close();
                } catch(ConnectionException e) {
                    log.warn(1001, e.getMessage());
                    log.debug(e.getMessage(), e);
                }
                con = (Connection)_pool.get(key);
            }
        }
        _pool.clear();
        log.info(202);
    }

    /**
     * 自動消去間隔を設定する。
     * 
     * @param observe 監視間隔(1秒)
     * 
     * @see HashPool#setAutoRelease(long) setAutoRelease
     */
    public void setAutoRelease(long observe) {
        _pool.setAutoRelease(observe);
    }

    /**
     * 自動解放処理を中止する。
     * 
     * @see HashPool#termAutoRelease() termAutoRelease
     */
    public synchronized void termAutoRelease() {
        _pool.termAutoRelease();
    }

    /**
     * コネクションプールからコネクションを取得する。
     * 
     * @param entry  取得するコネクションの定義
     * @return 取得したコネクション
     */
    public Connection getConnection(ConnectionEntry entry) {
        // Returns null when nothing is pooled for the entry, which makes ConnectionManager fall
        // back to its factory.
        return (Connection)_pool.get(entry);
    }

    /**
     * コネクションをプールに戻す。
     * 
     * @param con    プールに戻すコネクション
     */
    public synchronized void putConnection(Connection con) {
        ConnectionEntry entry = con.getEntry();
        // The size that put returns is logged together with the entry name.
        int size = _pool.put(entry, con);
        Object[] args = {entry.getName(), Integer.toString(size)};
        log.debug(203, args);
    }

    /**
     * プール内のコネクションをダンプする。
     * 
     * @return PoolItem の配列
     */
    public PoolItem[] dump() {
        ArrayList list = new ArrayList();
        // Synchronizes on the HashPool itself rather than on this object, which clear and
        // putConnection lock.
        synchronized(_pool) {
            Iterator itr = _pool.keySet().iterator();
            while(itr.hasNext()) {
                ConnectionEntry ent = (ConnectionEntry)itr.next();
                list.add(new PoolItem(ent));
            }
        }
        return (PoolItem[])list.toArray(new PoolItem[list.size()]);
    }

    /**
     * プール内のコネクションをダンプする。
     * 
     * @return PoolItem の配列
     */
    public PoolItem[] dumpAll() {
        ArrayList list = new ArrayList();
        synchronized(_pool) {
            // Each map value is a list of pairs holding a connection and a time in seconds;
            // multiplying by 1000 gives the milliseconds Date expects, so 60 becomes 60000.
            Map map = _pool.getPoolMap();
            Iterator itr = map.entrySet().iterator();
            while(itr.hasNext()) {
                Map.Entry o = (Map.Entry)itr.next();
                ConnectionEntry ent = (ConnectionEntry)o.getKey();
                List items = (List)o.getValue();
                Iterator it2 = items.iterator();
                while(it2.hasNext()) {
                    Pair pair = (Pair)it2.next();
                    Connection con = (Connection)pair.first;
                    Long time = (Long)pair.second;
                    list.add(new PoolItem(ent, new Date(time.longValue() * 1000), con.getUseCount()));
                }
            }
        }
        return (PoolItem[])list.toArray(new PoolItem[list.size()]);
    }
}
