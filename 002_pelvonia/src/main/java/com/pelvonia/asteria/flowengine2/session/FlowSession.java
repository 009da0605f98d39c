/*
 * Session for flow runs that counts active users, holds a pending TransactionManager and
 * per-connection transactions under reserved keys, and can create sub-sessions that share one web
 * login. Callers bracket use with checkOut and checkIn, and timeout refuses to expire while the
 * count is non-zero. On expiry or clear, pending transactions are rolled back and their
 * connections are ended and released. The getters for the transaction and the connection map
 * remove the stored value, so each value is handed out once and then belongs to the caller.
 */
package com.pelvonia.asteria.flowengine2.session;

import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.flowengine2.execute.ConnectionTransaction;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.RecoveryContext;
import com.pelvonia.asteria.flowengine2.execute.TransactionManager;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.control.WebLoginComponent;
import com.pelvonia.asteria.flowlibrary2.property.ConnectionProperty;
import com.pelvonia.asteria.session.AsteriaSession;
import com.pelvonia.asteria.session.SessionManagerLog;
import com.pelvonia.asteria.util.session.SessionTimeout;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FlowSession extends AsteriaSession {

    public FlowSession(String sessionId) {
        // Fixed lifetime of 60 and no timeout handler.
        super(sessionId, 60L, null);
    }
    
    public FlowSession(String sessionId, long lifeTime, SessionTimeout timeout) {
        super(sessionId, lifeTime, timeout);
    }

    @Override
    public synchronized boolean timeout() {
        // A checked-out session never expires, whatever its lifetime.
        if (_useCount != 0) {
            return false;
        }
        boolean ret = super.timeout();
        if (ret) {
            // Expiry goes through clear, so pending transactions are rolled back and any
            // sub-sessions are cleared too.
            clear();
        }
        return ret;
    }

    public synchronized void checkOut() {
        // Calls must pair with checkIn; an extra checkIn makes the count negative, and timeout
        // then keeps returning false.
        _useCount++;
    }

    public synchronized void checkIn() {
        _useCount--;
    }
    
    /*
     * getUseCount() is used by 2 reason.
     * 1.timeout() method can check whether the session is being used or not.
     * 2.FlowSessionManager#removeSession() can delete the session if the session is not used.
     */
    public int getUseCount(){
        return _useCount;
    }
    
    public Map<ConnectionProperty, ConnectionTransaction> getConnectionMap() {
        // Uses remove, not get, so a second call returns null until setConnectionMap stores a map
        // again.
        return (Map<ConnectionProperty, ConnectionTransaction>) remove(CONNECTION_MAP_KEY);
    }
    
    public void setConnectionMap(Map<ConnectionProperty, ConnectionTransaction> map) {
        put(CONNECTION_MAP_KEY, map);
    }
    
    
    /**
     * 一つのブラウザ上で複数のフローを動かしている場合に、login情報のセッションだけをそのまま使う
     * 残りのセッションをクローンのように複製して使う
     * これにより、複数のセッションを使って、ひとつのログイン情報を別々のタイミングで排他的に使うことができる
     */
    public void prepareSubSession(String username) {
        // Only the first call builds the shared map, registering this session under the user name
        // and recording its id as the base id; later calls do nothing.
        if(_subSessionMap == null) {
            _subSessionMap = new HashMap<String, FlowSession>();
            _subSessionMap.put(username, this);
            _baseSessionId = getSessionId();
        }
    }
    public FlowSession getSubSession(String username) {
        // Needs prepareSubSession first; otherwise the shared map is null and this throws
        // NullPointerException.
        FlowSession ret = _subSessionMap.get(username);
        if(ret == null) {
            StringBuilder buf = new StringBuilder(64);
            // The new id is the base id, a dash and the current map size; with base "abc" and one
            // entry this gives "abc-1", then "abc-2".
            buf.append(_baseSessionId).append('-').append(_subSessionMap.size());
            ret = new FlowSession(buf.toString(), getLifeTime(), null);
            // Every sub-session shares the same map object and base id, so a user name registered
            // from any of them is seen by all.
            ret._subSessionMap = _subSessionMap;
            ret._baseSessionId = _baseSessionId;
            // Only the web login entry is copied; the sub-session's other attributes start empty.
            Object loginInfo = this.get(WebLoginComponent.class.getName());
            if(loginInfo != null) {
                ret.put(WebLoginComponent.class.getName(), loginInfo);
            }
            SessionManagerLog.log.info(144, ret.getSessionId());
            _subSessionMap.put(username, ret);
        }
        return ret;
    }

    public TransactionManager getTransactionManager() {
        return (TransactionManager) remove(TRANSACTION_KEY);
    }

    public void setTransactionManager(TransactionManager tm) {
        put(TRANSACTION_KEY, tm);
    }
    
    public synchronized void clear() {
        // Only the base session, whose id equals the base id, clears the others, skipping itself
        // to avoid recursion; clearing a sub-session affects that sub-session alone.
        if(_subSessionMap != null && getSessionId().equals( _baseSessionId)) {
            Iterator<FlowSession> it = _subSessionMap.values().iterator();
            while(it.hasNext()) {
                FlowSession subSession = it.next();
                if(subSession != this) {
                    subSession.clear();
                }
            }
            _subSessionMap = null;
            _baseSessionId = null;
        }
        
        // A null context makes releaseTransaction use a RecoveryContext.
        releaseTransaction(null);
        super.clear();
    }
    
    public synchronized void releaseTransaction(ExecuteContext context) {
        // Both entries are removed before rollback, so a second call finds neither and returns
        // early.
        TransactionManager tm = (TransactionManager) remove(TRANSACTION_KEY);
        Map<ConnectionProperty, ConnectionTransaction> map = getConnectionMap();
        if (tm == null && map == null) {
            return;
        }
        if (context == null) {
            context = new RecoveryContext();
        }
        if (tm != null) {
            try {
                // Failures are printed and not rethrown, so the remaining connections are still
                // rolled back and released.
                tm.rollback(context);
            } catch (FlowException e) {
                e.printStackTrace();
            }
        }
        if (map != null) {
            Iterator<ConnectionTransaction> it = map.values().iterator();
            while (it.hasNext()) {
                ConnectionTransaction ct = it.next();
                try {
                    ct.rollback(context);
                } catch (FlowException e) {
                    e.printStackTrace();
                }
                try {
                    // After rollback each connection is ended and then released, and release runs
                    // even if ending it failed.
                    ct.getConnection().term(null);
                } catch (ConnectionException e) {
                    e.printStackTrace();
                }
                ct.getConnection().release();
            }
        }
    }
    
    /**
     * Changed only inside synchronized methods; FlowSessionManager reads it while holding this
     * session's lock.
     */
    private int _useCount = 0;

    private Map<String, FlowSession> _subSessionMap = null;
    private String _baseSessionId = null;
    
    private static final String CONNECTION_MAP_KEY = "##CONNECTION##";
    private static final String TRANSACTION_KEY = "##TRANSACTION##";
}
