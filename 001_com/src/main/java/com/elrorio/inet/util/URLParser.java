package com.elrorio.inet.util;

import java.net.MalformedURLException;
import java.util.Properties;

/**
 * This URL class permits the specification of a URL upto the protocol,
 * host/authority, port, path, and filename components.  Standard URL classes have
 * differing support for non-standard DNS resolving constructs, file-path components,
 * and filenames that disallow parsing beyond the hostname and protocol.
 */
// Parses a URL into its components.
public class URLParser {


    // whole URL
    String whole = null;
    // server/host name
    String server = null;
    // port number (-1 if not specified)
    int port = -1;
    // URL path (/<parh>)
    String path = null;
    // URL file component (text after the last slash of the path)
    String file = null;
    // user information before the '@'
    String authority = null;
    // URL protocol (i.e., http, ftp, file, etc.)
    String protocol = null;
    // URL Query (?<query stiring>
    String query = null;
    // URL reference/fragment (#<reference string>
    String reference = null;
    // observed port for common protocols
    public static Properties protocols = new Properties();


    static {
        // Default ports used when the URL gives none. Keys must be lowercase because parse
        // lowercases the protocol, and "-1" maps to no port. The table is public and static, so
        // entries added by any caller apply to every parser.
        protocols.put("http",  "80");
        protocols.put("https", "443");
        protocols.put("ftp", "21");
        protocols.put("file", "-1");
    }


    /***************************************************************
    *                      Constructor(s)
    ***************************************************************/
    // Constructors
    /**
     * Creates an URLParser from the parsed URL
     * @param url the URL string
     * @exception MalformedURLException if the URL does not meet minimum format.
     */
    public URLParser(String url) throws MalformedURLException {
        parse(url);
    }

    /**
     * Parses the given URL into this URLParser.
     * <P>The URL string must follow the URL minimum format of:
     * <P><code><protocol>://[<authority>@]<server>[:<port>][[/<file>] | [/<path>] | [/<path>/<file>]]</code>
     * @param url the full URL string
     * @exception MalformedURLException if URL does not minimally conform to the above format.
     */
    public void parse(String url) throws MalformedURLException {

        // Reset first so a reused parser keeps nothing from a previous URL, even when parsing
        // fails part way.
        whole = null;
        server = null;
        port = -1;
        path = null;
        file = null;
        authority = null;
        protocol = null;
        query = null;
        reference = null;

        try {
            // A null url fails here and surfaces as the general MalformedURLException.
            whole = new String(url);

            String u = new String(url);
            int at = u.indexOf(":/");               // Find protocol

            if (at == -1) {
// This is thrown inside the try, so the catch below replaces it with the general format message.
throw new MalformedURLException("Missing protocol specification.\n"+
                                                "URL should be specified as :" +
                                                " <protocol>://<authority>" +
                                                "<server>[:<port>]" +
                                                "[ [/< file>] | [/<path>] |"+
                                                " [/<path>/< file>] ]");
}

            protocol = u.substring(0, at).toLowerCase();// anything before the :// is the protocol

            // Remove :// and any more on beginning
            for (u = u.substring(at+1); u.startsWith("/"); u = u.substring(1));

            boolean nopath = false; // marker for whether to check for additional path components

            at = u.indexOf("/");    // everything before the first slash is the server:port[/<file>|/[/<server>/<file>|/<server>]]]
            String tmp = new String(u);

            if (at > 0) {
                tmp = u.substring(0, at);  // everything before next / is the host:port
                u = u.substring(at);       // everything from first slash on
            } else {
                nopath = true;
            }
            at = tmp.lastIndexOf("@");

            // The last '@' splits, so an '@' inside the user part stays in authority. A leading
            // '@' is not a separator and stays in the server.
            if (at > 0) {                  // last @ is separator between authority and host:port
                authority = tmp.substring(0, at);
                tmp = tmp.substring(at+1); // everything after the @ is the host:port
            }

            // now parse the host:port
            at = tmp.indexOf(':');

            if (at > -1) {
                // host:port has port
                server = tmp.substring(0, at);
                // A non-numeric or empty port throws here and becomes a MalformedURLException.
                port = Integer.parseInt(tmp.substring(at+1));
} else {
                // host:port has no port
                server = tmp;
                Object p = protocols.get(protocol);

                if (p != null) {
                    port = Integer.parseInt((String) p);
                } else {
                    port = -1;
                }
            }

            // check for no remaining path
            if (nopath) {
                path = new String("/");
                return;
            }

            // Everything after the first slash is the path/file/path-file combination

            // parse for fragment
            at = u.indexOf('#');

            // The fragment is cut before the query, so "/a?x=1#s?t" gives reference "s?t" and
            // query "x=1".
            if (at > -1) {
                reference = u.substring(at+1);
                u = u.substring(0, at);
            }

            // parse for query
            at = u.indexOf('?');

            if (at > -1) {
                query = u.substring(at+1);
                u = u.substring(0, at);
            }

            // since there is no query/fragment, the last element is the file name
            at = u.lastIndexOf('/');

            // u always starts with '/' here. Path keeps the file name: "/dir/f.txt" gives path
            // "/dir/f.txt" and file "f.txt", while "/dir/" leaves file null.
            if (at == 0) {  // url begins with / so we have everything
                path = new String(u);
                u = u.substring(at+1);

                if (u.length() > 0) {
                    file = new String(u);
}
            } else if (at != -1) { // url has a slash on it somewhere
                path = new String(u);
                u = u.substring(at+1);

                if (u.length() > 0) {
                    file = new String(u);
}

            } else { // url has no slashes
                path = new String(u);
}

        } catch (Exception e) {
            // Any failure above ends here with one generic message. Fields set before the failure
            // keep their values.
            throw new MalformedURLException("URL should be specified as :" +
                                            " <protocol>://<authority>" +
                                            "<server>[:<port>]" +
                                            "[ [/< file>] | [/<path>] |"+
                                            " [/<path>/< file>] ]");
        }
    }


    /***************************************************************
    *                      Private Methods
    ***************************************************************/
    /**
     * Prints the parsed element to console.
     * @param p URLParser to print
     */
    private static void debug(URLParser p) {
        System.out.println("==========================================");
        System.out.println("Parsed URL       :  " + p.getURLString());
        System.out.println("Parsed Protocol  :  " + p.getProtocol());
        System.out.println("Parsed Server    :  " + p.getHost());
        System.out.println("Parsed Port      :  " + p.getPort());
        System.out.println("Parsed Authority :  " + p.getAuthority());
        System.out.println("Parsed Path      :  " + p.getPath());
        System.out.println("Parsed File      :  " + p.getFile());
        System.out.println("Parsed Query     :  " + p.getQuery());
        System.out.println("Parsed Reference :  " + p.getReference());
        System.out.println("==========================================");
}


    /***************************************************************
    *                      Public Methods
    ***************************************************************/
    /**
     * Returns the host (domain) component of the URL.
     * @return host name or IP Address
     */
    public String getHost() {
        return server;
    }

    /**
      * Returns the port number of the URL.
      * @return port number
      */
    public int getPort() {
        return port;
    }

    /**
     * Returns the path component of the URL. The path component is
     * considered everything after the host/port and before any
     * query or reference, including the file name
     * @return path string
     */
    public String getPath() {
        return path;
    }

    /**
     * Returns the file name component of the URL.  The file component
     * is considered everything after the last slash after the host/port
     * @return file name
     */
    public String getFile() {
        return file;
    }

    /**
     * Return the authority component of the URL.  The authority component
     * consists of the username and password portions
     * @return authority string
     */
    public String getAuthority() {
        return authority;
    }

    /**
     * Returns the protocol component of the URL
     * @return protocol string
     */
    public String getProtocol() {
        return protocol;
    }

    /**
     * Returns the query component of the URL.  The query component is any
     * querystring information following '?' and prior to '#' or the
     * end of the URL
     * @return query string
     */
    public String getQuery() {
        return query;
    }

    /**
     * Returns the reference (fragment) component of the URL.  The reference
     * consists of the characters following '#' and ending with the end of the
      * URL.
     * @return reference string
     */
    public String getReference() {
        return reference;
    }

    /**
     * Returns the whole (full) URL
     * @return URL string
     */
    public String getURLString() {
        return whole;
    }

} // URLParser
