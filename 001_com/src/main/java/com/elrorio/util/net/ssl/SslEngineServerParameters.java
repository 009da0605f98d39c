/*
 * Holds server-side engine settings and applies them in setup: server mode, client authentication,
 * optional cipher suites and a required protocol list.
 */
package com.elrorio.util.net.ssl;

import com.elrorio.util.ArrayTools;
import com.elrorio.util.Parameters;

import javax.net.ssl.SSLEngine;

public class SslEngineServerParameters {

    public final boolean needClientAuth;
    public final boolean wantClientAuth;
    public final String[] enabledCipherSuites;
    public final String[] enabledProtocols;

    public SslEngineServerParameters(boolean needClientAuth,
            boolean wantClientAuth,
            String[] enabledCipherSuites,
            String[] enabledProtocols) {
        this.needClientAuth = needClientAuth;
        this.wantClientAuth = wantClientAuth;
        this.enabledCipherSuites = enabledCipherSuites;
        // Unlike the cipher suites, protocols must be given, and setup always applies them.
        Parameters.assertNotNull(enabledProtocols);
        this.enabledProtocols = enabledProtocols;
    }

    public void setup(SSLEngine engine) {
        engine.setUseClientMode(false);
        // Need takes priority over want. In the else branch, setWantClientAuth also clears any
        // earlier need setting on the engine, so need false with want true ends as requested but
        // optional authentication, and both false turns it off.
        if (needClientAuth) {
            engine.setNeedClientAuth(true);
        } else {
            engine.setWantClientAuth(wantClientAuth);
        }
        if (enabledCipherSuites != null && enabledCipherSuites.length > 0) {
            engine.setEnabledCipherSuites(enabledCipherSuites);
        }
        engine.setEnabledProtocols(enabledProtocols);
    }

    @Override
    public String toString() {
        return "SslEngineServerParameters {" +
                "needClientAuth=" + needClientAuth +
                ", wantClientAuth=" + wantClientAuth +
                ", enabledCipherSuites=" + ArrayTools.toString(enabledCipherSuites) +
                ", enabledProtocols=" + ArrayTools.toString(enabledProtocols) +
                '}';
    }

}
