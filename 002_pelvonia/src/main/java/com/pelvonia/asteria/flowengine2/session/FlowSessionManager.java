/*
 * Session manager that builds FlowSessions through FlowSessionFactory and logs events with
 * SessionManagerLog. When a session is removed, it clears it only if no caller has it checked out.
 */
package com.pelvonia.asteria.flowengine2.session;

import com.pelvonia.asteria.session.SessionManager;
import com.pelvonia.asteria.session.SessionManagerLog;
import com.pelvonia.asteria.util.cache.TimerCacheEntry;
import com.pelvonia.asteria.util.session.Session;

import java.util.Map;

/**
 * {@link FlowSession} を管理するクラスです。
 */
public class FlowSessionManager extends SessionManager {


    public FlowSessionManager(long observe) {
        super(new FlowSessionFactory(), observe);
        addListener(new SessionManagerLog());
    }

    @Override
    public synchronized Session removeSession(String sessionId) {
        FlowSession ret = (FlowSession)super.removeSession(sessionId);
        if(ret != null){
            // Holding the session's lock, which checkOut and checkIn also take, keeps the use
            // count from changing between the check and the clear; a session still in use is
            // returned without being cleared.
            synchronized(ret){
                if(ret.getUseCount()==0){
                    ret.clear();
                }
            }
        }
        return ret;
    }
    
    /**
     * 親クラスのセッションマップを public で公開します。
     */
    @Override
    public Map<String, TimerCacheEntry> getSessionMap() {
        return super.getSessionMap();
    }
}
