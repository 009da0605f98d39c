package com.pelvonia.asteria.mc.webapi.util;

import com.pelvonia.asteria.connection.oauth.OAuthConnectionEntry;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the OAuth "state" values handed out with authorization requests. A state is a random,
 * unguessable string tied to the connection entry and redirect URL of its request; it can be
 * consumed once, and is dropped after STATE_LIFETIME_MILLIS if it never comes back.
 */
public class OauthStateManager {

    /**
     * What a state stands for: the entry being authorized and the redirect URL sent with the
     * authorization request.
     */
    public record OauthInfo(OAuthConnectionEntry entry, String redirectUrl) {
    }

    /** Ten minutes for the user to complete the consent. */
    private static final long STATE_LIFETIME_MILLIS = 10L * 60L * 1000L;

    private static final OauthStateManager INSTANCE = new OauthStateManager();

    private final SecureRandom _random = new SecureRandom();

    private final Map<String, Entry> _states = new ConcurrentHashMap<String, Entry>();

    private static final class Entry {
        final OauthInfo info;
        final long expiresAt;

        Entry(OauthInfo info, long expiresAt) {
            this.info = info;
            this.expiresAt = expiresAt;
        }
    }

    private OauthStateManager() {
    }

    public static OauthStateManager getInstance() {
        return INSTANCE;
    }

    /**
     * Registers a new state for the entry and redirect URL and returns it.
     */
    public String createState(OAuthConnectionEntry entry, String redirectUrl) {
        long now = System.currentTimeMillis();
        removeExpired(now);
        byte[] bytes = new byte[32];
        String state;
        do {
            _random.nextBytes(bytes);
            state = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        } while (_states.putIfAbsent(state, new Entry(new OauthInfo(entry, redirectUrl), now + STATE_LIFETIME_MILLIS)) != null);
        return state;
    }

    /**
     * Returns the info of the state and forgets it. An unknown, already used or expired state
     * gives null.
     */
    public OauthInfo consumeState(String state) {
        if (state == null) {
            return null;
        }
        Entry e = _states.remove(state);
        if (e == null || e.expiresAt < System.currentTimeMillis()) {
            return null;
        }
        return e.info;
    }

    private void removeExpired(long now) {
        for (Iterator<Entry> it = _states.values().iterator(); it.hasNext();) {
            if (it.next().expiresAt < now) {
                it.remove();
            }
        }
    }
}
