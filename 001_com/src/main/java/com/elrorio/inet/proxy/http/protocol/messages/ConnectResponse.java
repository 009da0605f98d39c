/*
 * Holds the status code and reason phrase of a proxy's reply to CONNECT. The phrase must not be
 * null, so a reply with no phrase is stored with an empty string.
 */
package com.elrorio.inet.proxy.http.protocol.messages;

import com.elrorio.util.Parameters;

public class ConnectResponse extends Message {
    public final int statusCode;
    public final String reasonPhrase;

    public ConnectResponse(int statusCode, String reasonPhrase) {
        this.statusCode = statusCode;
        Parameters.assertNotNull(reasonPhrase);
        this.reasonPhrase = reasonPhrase;
    }

    public String toString() {
        return "ConnectResponse {" +
                "statusCode=" + statusCode +
                ", reasonPhrase='" + reasonPhrase + '\'' +
                '}';
    }
}
