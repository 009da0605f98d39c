package com.elrorio.inet.http;

import com.elrorio.inet.https.Https;
import com.elrorio.inet.mime.MimeException;
import com.elrorio.inet.mime.MimeHeader;
import com.elrorio.inet.util.URLParser;

import java.io.PrintStream;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An HTTP session can be thought of as a
 * "general" HTTP cookie handler.
 * <br><br>
 * This cookie handling is invisible from the
 * HttpRequest.. each HTTP cookie should have
 * most likely been set from an HttpResponse
 * of the same or similar domain naming.
 * <br><br>
 * Note that only "set-cookies" are stored.
 *
 * @see Http
 * @see HttpRequest
 * @see HttpResponse
 **/

public class HttpSession {

    /**
     * Maps a domain or host string, stored as received, to a Vector of HttpCookie. Keys are
     * lowercased only when compared.
     */
    private Hashtable cookies = new Hashtable();
    private Http http;
    private boolean allowCookies = true;
    private boolean debug = false;
    private PrintStream debugStream = System.out;


    /**
     * Creates a new HttpSession and creates a new instance of the Http class
     */
    public HttpSession() {
        http = new Http();
    }

    /**
     * creates a new Http session with the specified Http object to use
     * when executing HTTP requests.
     *
     * @param http The to use when performing requests.
     */
    public HttpSession(Http http) {
        // The given Http is used until a request with the other scheme replaces it.
        this.http = http;
    }

    /**
     * getResponse is a high level call that internally refers to the Http.getResponse() method call.
     * If the URL passed in is an https URL, the session will automatically instantiate the Https class
     * to make the request.
     *
     * @param url    The url is of the form http://www.server.example:80/file
     * @param method The HTTP method to use
     */
    public HttpResponse getResponse(String url, String method) throws HttpException {
        // Java monitors are reentrant, so the nested getResponse(HttpRequest) call takes the same
        // lock without blocking.
        synchronized (this) {
            return (getResponse(new HttpRequest(url, method)));
        }

    }

    /**
     * getResponse is a high level call that internally refers to the Http.getResponse() method call.
     * If the URL passed in is an https URL, the session will automatically instantiate the Https class
     * to make the request.
     *
     * @param url The url is of the form http://www.server.example:80/file
     */
    public HttpResponse getResponse(String url) throws HttpException {
        synchronized (this) {
            debug("getting response for - " + url);
            return (getResponse(new HttpRequest(url)));
        }
    }

    /**
     * getResponse is a high level call that internally refers to the Http.getResponse() method call.
     * If the URL set in the request is an https URL, the session will automatically instantiate the Https class
     * to make the request.
     */
    public HttpResponse getResponse(HttpRequest request) throws HttpException {
        synchronized (this) {
            String url = request.getURL();
            // The scheme check ignores case. Switching scheme builds a fresh Http or Https, and
            // only the debug flag carries over from the old instance.
            if (url.toLowerCase().startsWith("https")) {
                if (!(http instanceof Https)) {
                    http = new Https();
                    http.setDebug(debug);
                }
            } else {
                // reset back to http
                if (http instanceof Https) {
                    http = new Http();
                    http.setDebug(debug);
                }
            }


            // Stored cookies are attached before sending. Cookies from the response are stored
            // only afterwards, so they first apply to the next hop.
            addCookiesForRequest(request);
            HttpResponse response = http.getResponse(request);
            if (allowCookies) {
                try {
                    handleCookies(request, response);
                } catch (MimeException me) {
                    throw new HttpException(me.getMessage(), me);
                }
            }

            // Only 302 is followed; any other status, including other redirects, is returned as
            // is. Each hop is a new request built from the URL alone, so the original body and
            // headers are not copied. At most 20 redirects are followed.
            int hops = 0;
            while (response.getResponseCode() == 302) {
                if (++hops > 20) throw new HttpException("too many redirects");

                // Got a redirect, follows it while the response code is a moved temp
                MimeHeader location = response.getHeader("Location");
                // When there is no Location header, location is null here.
                String redir = location.getValue();
                debug("got a redirect - " + redir);
                if (!redir.toLowerCase().startsWith("http://") &&
                        !redir.toLowerCase().startsWith("https://")) {
                    try {
                        //relative URL redirect
                        URLParser parser = new URLParser(url);
                        StringBuffer tmpURL = new StringBuffer();
                        tmpURL.append(parser.getProtocol());
                        tmpURL.append("://");
                        tmpURL.append(parser.getHost());
                        if (parser.getPort() != 80 && parser.getPort() != 443) {
                            tmpURL.append(":" + parser.getPort());
                        }
                        // rewriting URL
                        if (redir.startsWith("/")) {
                            tmpURL.append(redir);
                        } else {
                            // A location without a leading slash goes after getPath() and a slash.
                            // A path of /app with location "next" gives /app/next.
                            tmpURL.append(parser.getPath() + "/" + redir);
                        }

                        redir = tmpURL.toString();
                        debug("rewriting redirect header - " + redir);
                    } catch (MalformedURLException mfu) {
                        throw new HttpException(mfu.getMessage(), mfu);
                    }
                }

                // redirecting to a new location via the HTTP location header
                debug("redirecting to - " + redir);
                url = redir;
                HttpRequest redirect = new HttpRequest(redir);
                addCookiesForRequest(redirect);

                // Failures while writing debug output are printed and never stop the redirect.
                try {
                    debug("response before redirect - " + response.getBody());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    debug("--begin http request--");
                    debug(new String(redirect.getMessage(), StandardCharsets.UTF_8));
                    debug("--end http request--");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (url.toLowerCase().startsWith("https")) {
                    if (!(http instanceof Https)) {
                        http = new Https();
                        http.setDebug(debug);
                    }
                } else if (http instanceof Https) {
                    http = new Http();
                    http.setDebug(debug);
                }
                response = http.getResponse(redirect);
                try {
                    debug("response after redirect - " + response.getBody());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // handling cookies
                if (allowCookies) {
                    try {
                        debug("handling cookies for redirect - " + redirect.getURL());
                        handleCookies(redirect, response);
                    } catch (MimeException me) {
                        throw new HttpException(me.getMessage(), me);
                    }
                }
            }

            return response;
        }
    }

    /**
     * Host names are lowercased before matching. Any failure is printed and the request is sent
     * without cookies. A cookie name stored under two matching domains is added twice.
     */
    private void addCookiesForRequest(HttpRequest request) {
        // Adding all cookies for this domain
        try {
            URLParser parser = new URLParser(request.getURL());
            String host = parser.getHost().toLowerCase();
            Vector cookiesForHost = getCookiesForHost(host);
            HttpCookie cookie;
            for (int i = 0; i < cookiesForHost.size(); i++) {
                cookie = (HttpCookie) cookiesForHost.elementAt(i);
                request.addCookie(cookie.getCookieName(), cookie.getCookieValue());
                debug("adding cookie - " + cookie.getCookieName() + ":" + cookie.getCookieValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void handleCookies(HttpRequest request, HttpResponse response) throws MimeException {
        // Processing cookies
        Enumeration e = response.getCookies();
        String host;
        while (e.hasMoreElements()) {
            HttpCookie cookie = (HttpCookie) e.nextElement();
            debug("got cookie - " + cookie.getCookieName() + ":" + cookie.getCookieValue());
            host = cookie.getDomain();
            if (host == null) {
                try {
                    // setting host
                    URLParser parser = new URLParser(request.getURL());
                    host = parser.getHost();
                    debug("domain not found for cookie, setting host for cookie: " + host);
                } catch (Exception ep) {
                    ep.printStackTrace();
                }
            } else if (!domainMatchesRequest(request, host)) {
                debug("cookie domain does not match request host, ignoring cookie for domain: " + host);
                continue;
            }
            // Only the list stored under the key equal to host, ignoring case, is updated.
            String key = host;
            Vector cookiesForDomain = new Vector();
            for (Enumeration keys = cookies.keys(); keys.hasMoreElements(); ) {
                String k = (String) keys.nextElement();
                if (k.equalsIgnoreCase(host)) {
                    key = k;
                    cookiesForDomain = (Vector) cookies.get(k);
                }
            }
            boolean replaced = false;
            HttpCookie tmp;
            for (int i = 0; i < cookiesForDomain.size(); i++) {
                tmp = (HttpCookie) cookiesForDomain.get(i);
                // The loop does not stop at the first match, so every entry with the same name is
                // replaced by the new cookie.
                if (tmp.getCookieName().equals(cookie.getCookieName())) {
                    // replace
                    cookiesForDomain.set(i, cookie);
                    replaced = true;
                }
            }
            if (!replaced) {
                cookiesForDomain.add(cookie);
            }
            debug("adding cookies for domain: " + host + ":" + cookiesForDomain.size());
            cookies.put(key, cookiesForDomain);
        }
    }

    /**
     * returns all cookies stored in this session for the specified host.
     */
    public Vector getCookiesForHost(String host) {
        // Returns a new Vector on each call, but the cookie objects in it are shared with the
        // session. Host a.b.c matches stored keys b.c, .b.c and a.b.c.
        synchronized (this) {
            Vector cookiesForDomain = new Vector();
            Enumeration e = cookies.keys();
            String domain;
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                domain = key.toLowerCase();
                if (domainMatches(host, domain)) {
                    Vector values = (Vector) cookies.get(key);
                    for (int i = 0; i < values.size(); i++) {
                        cookiesForDomain.addElement(values.get(i));
                    }
                }
            }
            return cookiesForDomain;
        }
    }

    private boolean domainMatchesRequest(HttpRequest request, String domain) {
        try {
            URLParser parser = new URLParser(request.getURL());
            return domainMatches(parser.getHost(), domain);
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean domainMatches(String host, String domain) {
        if (host == null || domain == null) {
            return false;
        }
        String h = host.toLowerCase();
        String d = domain.toLowerCase();
        // A single leading dot is ignored, and an empty domain never matches.
        if (d.startsWith(".")) {
            d = d.substring(1);
        }
        if (d.length() == 0) {
            return false;
        }
        // A suffix match needs a dot boundary. Host a.b.c matches b.c, but host xb.c does not.
        return h.equals(d) || (d.indexOf('.') > 0 && h.endsWith("." + d));
    }

    /**
     * returns true if cookies are allowed
     */
    public boolean isAllowCookies() {
        return allowCookies;
    }

    /**
     * allows cookies to be set when making multiple HTTP requests
     */
    public void setAllowCookies(boolean allowCookies) {
        this.allowCookies = allowCookies;
    }

    private void debug(String msg) {
        if (debug) {
            debugStream.println(msg);
        }
    }

    /**
     * enables or disables debugging output for this session and its Http instance
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
        // Replacement Http instances created in getResponse also receive this flag.
        http.setDebug(debug);
    }

    /**
     * returns true if in debugging mode, otherwise returns false
     */
    public boolean isDebug() {
        return debug;
    }

    /**
     * sets the output stream to use when printing debug information
     * defaults to system.out
     */
    public void setDebugStream(PrintStream debugStream) {
        this.debugStream = debugStream;
    }

    /**
     * returns the debug stream
     * defaults to system.out
     */
    public PrintStream getDebugStream() {
        return debugStream;
    }
}
