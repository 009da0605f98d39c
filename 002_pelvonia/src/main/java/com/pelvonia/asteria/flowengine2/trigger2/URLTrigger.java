/*
 * Models a URL trigger tied to a TriggerObject and identified by a Key, which pairs the object's
 * owner name with the URL after a leading slash is added. The key is rebuilt whenever the URL or
 * the trigger object changes, so getKey always matches the current owner and path. HTTP and HTTPS
 * acceptance flags both start as true.
 */
package com.pelvonia.asteria.flowengine2.trigger2;

import java.io.Serializable;

/**
 * URL 트리거 클래스
 */
public class URLTrigger extends Trigger {
    public static final String TYPE = "url";
    private Key _key;
    private TriggerObject _object;
    private boolean _bHttp = true;
    private boolean _bHttps = true;
    static final long serialVersionUID = -5370957329607742486L;

    public URLTrigger(String url, TriggerObject obj) {
        super(TYPE);
        // The key takes its owner from obj, so obj must be non-null here.
        _key = new Key(obj.getOwnerName(), url);
        _object = obj;
    }

    public String getURL() {
        return _key.getURL();
    }

    public void setURL(String url) {
        // A new Key is built rather than the old one changed, because Key caches its hash in its
        // constructor; the owner comes from the current trigger object.
        _key = new Key(_object.getOwnerName(), url);
    }

    public Object getKey() {
        return _key;
    }

    public String[] getKeyStrings() {
        String[] ret = new String[1];
        ret[0] = getURL();
        return ret;
    }

    public TriggerObject getTriggerObject() {
        return _object;
    }

    public void setTriggerObject(TriggerObject obj) {
        // Keeps the URL already held in the old key, which is normalized, while switching to the
        // new object's owner.
        _key = new Key(obj.getOwnerName(), _key.getURL());
        _object = obj;
    }

    public Object getRelatedObject() {
        return _object;
    }

    public String getOwnerName() {
        return _object.getOwnerName();
    }

    public boolean isHttp() {
        return _bHttp;
    }

    public void setHttp(boolean b) {
        _bHttp = b;
    }

    public boolean isHttps() {
        return _bHttps;
    }

    public void setHttps(boolean b) {
        _bHttps = b;
    }

    /**
     * Lookup identity for a URL trigger: two keys are equal when both owner and normalized URL
     * match.
     */
    public static class Key implements Serializable {
        static final long serialVersionUID = 2558264366589718492L;

        private String _url;

        private String _owner;

        private int _hash;

        public Key(String owner, String url) {
            _owner = owner;
            // A leading slash is added only to non-empty URLs, so "orders/list" becomes
            // "/orders/list" while null or "" are kept as given.
            if (url != null && url.length() > 0) {
                if (url.charAt(0) != '/') {
                    url = "/" + url;
                }
            }
            _url = url;
            String s = owner + "." + url;
            // The hash is cached from "owner.url", e.g. owner "p1" and URL "/a" hash the string
            // "p1./a"; equal keys share both strings and so always share this hash.
            _hash = s.hashCode();
        }

        public String getURL() {
            return _url;
        }

        public String getOwnerName() {
            return _owner;
        }

        public int hashCode() {
            return _hash;
        }

        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o instanceof Key) {
                Key key = (Key) o;
                return (_owner.equals(key._owner) && _url.equals(key._url));
            }
            return false;
        }
    }

    public String getDetailString() {
        return _object.toString() + "=" + getURL();
    }

    public String toString() {
        // Shows the trigger's name when one is set, otherwise its URL.
        return getName() == null ? getURL() : getName();
    }
}
