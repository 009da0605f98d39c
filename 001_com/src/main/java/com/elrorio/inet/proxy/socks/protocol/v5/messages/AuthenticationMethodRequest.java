/*
 * Lists the authentication method codes a client offers in a SOCKS5 greeting, built either from
 * raw codes or from one or two AuthenticationMethodType values.
 */
package com.elrorio.inet.proxy.socks.protocol.v5.messages;

import com.elrorio.util.Parameters;

import java.util.Arrays;

public class AuthenticationMethodRequest extends Message {

    public final int[] methods;

    public AuthenticationMethodRequest(int... methods) {
        Parameters.assertNotNull(methods);

        // The array is stored as given, not copied; a call with no arguments yields an empty
        // array.
        this.methods = methods;
    }

    public AuthenticationMethodRequest(AuthenticationMethodType method1, AuthenticationMethodType method2) {
        // For example, GSSAPI and PASSWORD give methods {1, 2}.
        this(new int[]{method1.code, method2.code});
    }

    public AuthenticationMethodRequest(AuthenticationMethodType method) {
        this(new int[]{method.code});
    }

    @Override
    public String toString() {
        return "AuthenticationMethodRequest {methods=" + Arrays.toString(methods) + '}';
    }
}
