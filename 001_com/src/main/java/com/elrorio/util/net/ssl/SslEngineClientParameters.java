/*
 * Holds an optional cipher suite list and applies it to an SSLEngine after putting the engine in
 * client mode. A null or empty list keeps the engine's default suites.
 */
package com.elrorio.util.net.ssl;

import com.elrorio.util.ArrayTools;

import javax.net.ssl.SSLEngine;

public class SslEngineClientParameters {

    public final String[] enabledCipherSuites;

    public SslEngineClientParameters(String... enabledCipherSuites) {
        this.enabledCipherSuites = enabledCipherSuites;
    }

    public void setup(SSLEngine engine) {
        engine.setUseClientMode(true);
        if (enabledCipherSuites != null && enabledCipherSuites.length > 0) {
            engine.setEnabledCipherSuites(enabledCipherSuites);
        }
    }

    @Override
    public String toString() {
        return "SslEngineClientParameters {" +
                "enabledCipherSuites=" + ArrayTools.toString(enabledCipherSuites) +
                '}';
    }

}
