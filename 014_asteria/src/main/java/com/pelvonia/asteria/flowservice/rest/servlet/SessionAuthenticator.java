/*
 * Tracks logins as keys held in the _keyMap inherited from AbstractAuthenticator. login
 * authenticates the user, builds a Key carrying the user name and an optional timeout, and
 * registers it under the key string; isValid and getKey read the map, and validate purges keys
 * that are no longer valid. Each access to the map in this class synchronizes on the map itself.
 */
package com.pelvonia.asteria.flowservice.rest.servlet;

import com.pelvonia.asteria.security.aac.User;

import java.util.ArrayList;
import java.util.Iterator;

public class SessionAuthenticator extends AbstractAuthenticator {

    @Override
    public int getId() {
        return 1;
    }

    @Override
    public void init() { };

    @Override
    public void destroy() { };

    @Override
    public int validate() {
        // Removing through the iterator while holding the map lock drops expired keys during
        // iteration; the result is how many keys were removed.
        int cnt = 0;
        synchronized(_keyMap) {
            Iterator<Key> itr = _keyMap.values().iterator();
            while (itr.hasNext()) {
                Key key = itr.next();
                if (!key.isValid()) {
                    itr.remove();
                    cnt++;
                }
            }
        }
        return cnt;
    }

    @Override
    public boolean isValid(String sessionKey) {
        synchronized(_keyMap) {
            Key key = _keyMap.get(sessionKey);
            // An unknown key string is treated as not valid.
            if (key != null) {
                return key.isValid();
            }
        }
        return false;
    }

    @Override
    public boolean isValid(Key sessionKey) {
        // Only the key's first string is checked.
        return isValid(sessionKey.first());
    }

    @Override
    public Key getKey(String username) {
        if (username == null) {
            return null;
        }
        synchronized(_keyMap) {
            // Collects the first string of every key owned by the user into one Key, so a user
            // logged in twice gets a Key holding both strings; a user with no keys gets null, not
            // an empty Key.
            ArrayList<String> list = new ArrayList<String>();
            for (Key key : _keyMap.values()) {
                if (username.equals(key.getUserName())) {
                    list.add(key.first());
                }
            }
            if (list.isEmpty()) {
                return null;
            }
            return new Key(list.toArray(new String[list.size()]));
        }
    }

    @Override
    public Key login(ContentsContext context, String user, String pass) {
        // -1 means the caller gives no timeout, so the init-parameter default decides.
        return login(context, user, pass, -1);
    }

    @Override
    public Key login(ContentsContext context, String user, String pass, int timeout) {

        User u = authenticate(user, pass);
        if (u != null) {
            //authenticateにより認証された場合
            int defaultTimeout =
                    context.getInitIntParameter("default.session.timeout", -1); //(min)

            if (timeout > 0) {
                //ユーザ指定のタイムアウトの使用を優先する。
                defaultTimeout = timeout;
            }

            String signature = keyString();
            Key key = new Key(signature);
            if (defaultTimeout > 0) {
                key.setTimeout(defaultTimeout * 60 * 1000); //msec
            }
            key.setUserName(user);
            putEntry(signature, key);

            return key;
        }
        // Failed authentication registers nothing and returns null.
        return null;
    }

    @Override
    public String keyString() {
        return createKey("");
    }

    @Override
    public Key newKey() {
        return new Key(keyString());
    }
}
