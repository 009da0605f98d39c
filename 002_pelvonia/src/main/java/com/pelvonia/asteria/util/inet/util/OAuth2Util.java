package com.pelvonia.asteria.util.inet.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Helpers for OAuth 2.0 login to mail servers.
 */
public final class OAuth2Util {

    private OAuth2Util() {
    }

    /**
     * Builds the base64 initial client response of the SASL XOAUTH2 mechanism:
     * "user=" user ^A "auth=Bearer " token ^A ^A.
     */
    public static String formatSaslXoauth2(String user, String accessToken) {
        String response = "user=" + user + "\u0001auth=Bearer " + accessToken + "\u0001\u0001";
        return Base64.getEncoder().encodeToString(response.getBytes(StandardCharsets.UTF_8));
    }
}
