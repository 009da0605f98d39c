/*
 * Lets the session manager create FlowSession instances, passing the id, lifetime and timeout
 * handler through unchanged to the FlowSession constructor.
 */
package com.pelvonia.asteria.flowengine2.session;

import com.pelvonia.asteria.util.session.Session;
import com.pelvonia.asteria.util.session.SessionFactory;
import com.pelvonia.asteria.util.session.SessionTimeout;

/**
 * {@link FlowSession} を生成するクラスです。
 */
class FlowSessionFactory implements SessionFactory {

    /** {@link FlowSession} を生成します。 */
    public Session create(String sessionid, long lifetime, SessionTimeout timeout) {
        return new FlowSession(sessionid, lifetime, timeout);
    }
}
