/*
 * Holds idle connections for reuse, keyed by their ConnectionEntry, on top of a HashPool whose
 * overridden callbacks close a connection when it expires or when the pool overflows.
 * ConnectionManager takes a connection out with getConnection, which returns null when none is
 * idle, and returns it with putConnection once its use count is below getReuseCount. Both clear
 * methods empty the pool and hand the connections back unclosed, so the caller must close them.
 * dump and dumpAll copy the pool's contents into PoolItem records for display.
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
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 커넥션 풀<br>
 * <br>
 * 외부에서 접근하여 커넥션을 얻기 위해 필요한 함수를 제공. 
 */

public class ConnectionPool implements ConnectionInfo {

	/**
	 * 로그 모듈
	 */
	private ILogger log = NullLogger.getInstance();

	/**
	 * 커넥션 풀
	 */
	private HashPool _pool = null;
	
	/**
	 * 커넥션의 재사용횟수
	 */
	private int _reuseCount = 100;

	/**
	 * Defaults to an unused lifetime of 1800 and at most 20 connections; ConnectionManager itself
	 * passes 7200 and 20.
	 */
	public ConnectionPool() {
		this(1800, 20);
	}

	public ConnectionPool(int unusedLifetime) {
		this(unusedLifetime, 20);
	}

	public ConnectionPool(int unusedLifetime, int maxConnection) {
		// instantiate connection pool.
		_pool = new HashPool(unusedLifetime, maxConnection) {
			// Called when the HashPool releases an idle connection. A failed close is only logged
			// as a warning, so the release still goes ahead, and the type and name are logged
			// afterwards.
			protected void onRelease(Object value) {
				Connection con = (Connection) value;
				try {
					con.close();
				} catch (ConnectionException e) {
					ConnectionPool.this.log.warn(1001, e.getMessage());
					ConnectionPool.this.log.debug(e.getMessage(), e);
				}
				// log.
				ConnectionEntry entry = con.getEntry();
				Object[] args = { entry.getConnectionType(), entry.getName() };
                ConnectionPool.this.log.info(201, args);
			}
			// Closes a connection the HashPool would not keep because the maximum was reached;
			// unlike onRelease it writes no info log.
			protected void onOverflow(Object value) {
				Connection con = (Connection) value;
				try {
					con.close();
				} catch (ConnectionException e) {
					ConnectionPool.this.log.warn(1001, e.getMessage());
					ConnectionPool.this.log.debug(e.getMessage(), e);
				}
			}
		};
	}

	/**
	 * 로그모듈을 설정한다.
	 * 
	 * @param log 로그객체
	 */
	public void setLogger(ILogger log) {
		this.log = log;
	}

	/**
	 * 시스템 로그객체를 리턴한다.
	 * 
	 * @return 로그객체
	 */
	public ILogger getLogger() {
		return log;
	}

	/**
	 * 커넥션 하나를 재사용횟수를 설정한다. 0이하일 경우 재사용하지 않는다.
	 * 
	 * @param value 재사용 횟수
	 */
	public void setReuseCount(int value) {
		// The value is not checked. ConnectionManager.putConnection pools a connection only while
		// its incremented use count is below this value, so 0 or less means no connection is ever
		// reused.
		_reuseCount = value;
	}

	/**
	 * 재사용회수를 리턴한다.
	 * 
	 * @return 재사용 횟수
	 */
	public int getReuseCount() {
		return _reuseCount;
	}

	/**
	 * 커넥션풀의 커넥션을 모두 제거한다.
	 */
	public synchronized List<Connection> clear() {
		List<Connection> connections = new ArrayList<Connection>();

		// Each key is drained by calling get until it returns null; this loop depends on get
		// removing the connection it returns. Only after that are the keys cleared.
		Iterator<Object> it = _pool.keySet().iterator();
		Object obj = null;
		while (it.hasNext()) {
			obj = it.next();
			Connection con = (Connection) _pool.get(obj);
			while (con != null) {
				connections.add(con);
				con = (Connection) _pool.get(obj);
			}
		}
		_pool.clear();
		log.info(202);
		return connections;
	}

	/**
	 * 커넥션풀의 커넥션 중 전달된 커넥션 엔트리만을 제거한다.
	 * 
	 * @param target 제거할 커넥션 엔트리.
	 */
	public synchronized List<Connection> clear(ConnectionEntry target) {
		List<Connection> connections = new ArrayList<Connection>();
		// Only the first key equal to target is drained. Unlike clear(), this neither calls
		// _pool.clear() nor writes log 202.
		Iterator<Object> it = _pool.keySet().iterator();
		ConnectionEntry entry = null;
		while (it.hasNext()) {
			entry = (ConnectionEntry) it.next();
			if (entry.equals(target)) {
				Connection con = (Connection) _pool.get(entry);
				while (con != null) {
					connections.add(con);
					con = (Connection) _pool.get(entry);
				}
				break;
			}
		}
		return connections;
	}

	/**
	 * 자동 커넥션 정리를 활성화 한다.
	 * 
	 * @param time - 정리간격 (초)
	 */
	public void setAutoRelease(long time) {
		_pool.setAutoRelease(time);
	}

	/**
	 * 커넥션 정리를 중지한다.
	 */
	public synchronized void termAutoRelease() {
		_pool.termAutoRelease();
	}

	/**
	 * 지정한 커넥션 정의의 커넥션을 얻는다.
	 * 
	 * @param entry
	 * @return 풀에 없으면 null
	 */
	public Connection getConnection(ConnectionEntry entry) {
		// This method is not synchronized on this object, unlike putConnection and clear.
		return (Connection) _pool.get(entry);
	}

	/**
	 * 커넥션 풀에 커넥션을 추가한다.
	 * 
	 * @param con 커넥션
	 */
	public synchronized void putConnection(Connection con) {
		ConnectionEntry entry = con.getEntry();
		// The size that HashPool.put returns is only used in the debug log.
		int size = _pool.put(entry, con);
		Object[] args = { entry.getName(), Integer.toString(size) };
        log.debug(203, args);
	}

	/**
	 * 현재 풀에 표시되는 커넥션후보 객체를 리스트로 모두 반환.
	 */
	public PoolItem[] dump() {
		ArrayList<PoolItem> list = new ArrayList<PoolItem>();
		// Locks the HashPool object itself rather than this ConnectionPool.
		synchronized (_pool) {
			Iterator<Object> itr = _pool.keySet().iterator();
			while (itr.hasNext()) {
				ConnectionEntry ent = (ConnectionEntry)itr.next();
				list.add(new PoolItem(ent));
			}
		}
		return list.toArray(new PoolItem[list.size()]);
	}

	/**
	 * 풀상의 모든 connection 을 반환
	 */
	public PoolItem[] dumpAll() {
		ArrayList<PoolItem> list = new ArrayList<PoolItem>();
		synchronized (_pool) {
			Map<Object, LinkedList<Pair>> map = _pool.getPoolMap();
            Iterator<Map.Entry<Object, LinkedList<Pair>>> itr = map.entrySet().iterator();
			while (itr.hasNext()) {
                Map.Entry<Object, LinkedList<Pair>> mapEntry = itr.next();
				ConnectionEntry ent = (ConnectionEntry) mapEntry.getKey();
                List<Pair> items = mapEntry.getValue();
                Iterator<Pair> pairIterator = items.iterator();
				while (pairIterator.hasNext()) {
                    Pair pair = pairIterator.next();
                    Connection con = (Connection) pair.first;
                    Long time = (Long) pair.second;
				    // The HashPool stores the time in seconds, so it is multiplied by 1000 to get
				    // the milliseconds that Date expects.
				    list.add(new PoolItem(ent, new Date(time.longValue() * 1000), con.getUseCount()));
                }
            }
        }
        return list.toArray(new PoolItem[list.size()]);
    }

    /**
     * 커넥션 후보 객체
     */
	public static class PoolItem {
		/**
		 * Every field is set only by a constructor. The one-argument form leaves owner and
		 * lastUsed null and useCount at 0.
		 */
		private String name = null;
		private String type = null;
		private String owner = null;
        private java.util.Date lastUsed = null;
        private int useCount = 0;

		public PoolItem(ConnectionEntry ent) {
			this.name = ent.getName();
            this.type = ent.getConnectionType();
		}
        
        public PoolItem(ConnectionEntry ent, java.util.Date date, int useCnt) {
            this.name = ent.getName();
            this.type = ent.getConnectionType();
            // The owner name is filled in only for connections owned by a UserConnectionManager;
            // for any other owner it stays null.
            if (ent.getOwner() instanceof UserConnectionManager) {
                UserConnectionManager cm = (UserConnectionManager)ent.getOwner();
                this.owner = cm.getUser().getCanonicalName();
            }
            this.lastUsed = date;
            this.useCount = useCnt;
        }

		public String getName() {
			return this.name;
		}

		public String getType() {
			return this.type;
		}

		public String getOwner() {
			return this.owner;
		}

        public java.util.Date getLastUsed() {
            return this.lastUsed;
        }
        
        public int getUseCount() {
            return this.useCount;
        }
    }
}
