/*
 * Builds and holds an HTTP endpoint URL from a host, a port and an optional path. The host
 * defaults to "localhost" and the path defaults to "/". toString returns the stored text.
 */
package com.pelvonia.asteria.soap;

public class ServerURL {
    private String _url;

    public ServerURL(String url) { _url = url; }
    public ServerURL(int port) { _url = create(port); }
    public ServerURL(int port, String dir) { _url = create(port, dir); }
    public ServerURL(String hostname, int port, String dir) { _url = create(hostname, port, dir); }
    public ServerURL(String hostname, int port) { _url = create(hostname, port); }

    public static String create(int port) { return create("localhost", port); }
    public static String create(int port, String dir) { return create("localhost", port, dir); }
    public static String create(String hostname, int port) { return create(hostname, port, null); }

    public static String create(String hostname, int port, String dir) {
	StringBuilder buff = new StringBuilder(64);
	buff.append("http://").append(hostname).append(':').append(port);
	if (dir == null || dir.length() == 0) {
	    buff.append('/');
	} else {
	    buff.append(dir);
	}
	return buff.toString();
    }

    public String toString() { return _url; }
}
